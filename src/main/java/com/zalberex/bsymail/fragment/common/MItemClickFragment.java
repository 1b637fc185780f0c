/*
 * Adds list item clicks to AsyncFragment behaviour. Each item click reaches the abstract
 * mOnItemClick only when the app's network check passes.
 */
package com.zalberex.bsymail.fragment.common;

import android.view.View;
import android.widget.AdapterView;

import com.zalberex.bsymail.R;

/**
 * 对OnItemClickListener进行了封装，其原理和MClickFragment类似，并在回调mOnItemClick前加入网络验证
 */
public abstract class MItemClickFragment extends AsyncFragment implements
		AdapterView.OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The click is dropped when checkNetwork returns false. mApp comes from init, so init must
		// have run first.
		if (mApp.checkNetwork(getActivity(), getString(R.string.net_weak_check))) {
			mOnItemClick(parent, view, position, id);
		}

	}

	protected abstract void mOnItemClick(AdapterView<?> parent, View view,
			int position, long id);

}
