package com.zalberex.bsymail.fragment.common.bind;

import com.zalberex.bsymail.fragment.common.BaseFragment;

/**
 * Bind接口，用于Activity与Fragment之间进行通信，
 * 业务流程：Fragment对数据作出改变时，通过Bind对象回调Activity和各个Fragment
 * 体现流程：Fragment Idea通知Activity---->Activity通知该Fragment和其它Fragment
 * 
 */
public interface Bind {
	/**
	 * Activity根据需要回调所有Fragment的通知方法
	 * 
	 * @param base
	 *            Idea发出者
	 * @param parms
	 *            可变参数
	 */
	public void notifyDataChanged(BaseFragment base, Object... parms);
}
