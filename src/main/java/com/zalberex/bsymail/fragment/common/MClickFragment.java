/*
 * Forwards every View click to the abstract mOnClick, so subclasses implement mOnClick instead of
 * onClick.
 */
package com.zalberex.bsymail.fragment.common;

import android.view.View;

/**
 * 点击事件抽象类，封装了OnClick接口
 * 使用此类时，重载mOnClick即可获得点击事件处理函数
 */
public abstract class MClickFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {

			mOnClick(v);

	}

	protected abstract void mOnClick(View v);

}
