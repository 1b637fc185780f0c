/*
 * Implements Bind for MainActivity, keeping the host activity and its support FragmentManager,
 * taken once at construction; notifyDataChanged has an empty body.
 */
package com.zalberex.bsymail.fragment.common.bind;

import android.support.v4.app.FragmentManager;

import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.activity.common.BaseActivity;
import com.zalberex.bsymail.fragment.common.BaseFragment;

/**
 * Bind接口的实现类，用于在Activity中与Fragment进行绑定
 * 
 * Activity可创建此对象，并传成员变量传递给其所关联的Fragment
 */
public class BindBoard implements Bind {

	private FragmentManager fm = null;
	private MainActivity acty;

	/**
	 * 构造函数，参数Activity为Fragment的上下文
	 * 
	 * @param acty
	 */
	public BindBoard(BaseActivity acty) {
		// The cast requires the argument to be a MainActivity; any other BaseActivity throws
		// ClassCastException here.
		this.acty = (MainActivity)acty;
		this.fm = acty.getSupportFragmentManager();
	}

	@Override
	public void notifyDataChanged(BaseFragment base, Object... parms) {
	}

	

}
