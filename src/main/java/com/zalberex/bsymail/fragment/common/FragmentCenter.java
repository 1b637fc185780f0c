/*
 * Maps a Tag to a new fragment and attaches the given bundle as its arguments; only the MailDetail
 * tag creates a fragment here.
 */
package com.zalberex.bsymail.fragment.common;

import android.os.Bundle;

import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.fragment.MailDetailFragment;

/**
 * 创建Fragment的工具类
 */
public class FragmentCenter {

	/**
	 * 获得要创建的对象
	 * 
	 * @param ftag
	 * @param bundle
	 * @return
	 */
	public static BaseFragment getInstance(Tag ftag, Bundle bundle) {
		BaseFragment baseFragment = null;
		switch (ftag) {
	
		case MailDetail:
			baseFragment = new MailDetailFragment();
			break;

		default:
			break;
		}
		baseFragment.setArguments(bundle);
		return baseFragment;
	}

}
