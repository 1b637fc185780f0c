/*
 * Makes subclasses receive only non-null async results: handleData drops null values and forwards
 * everything else, with its Api tag, to the abstract ResponseVo.
 */
package com.zalberex.bsymail.fragment.common;

import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.enumerate.Api;

/**
 * 异步任务抽象类，对ApiCallback接口进行了封装，派生类重载ResponseVo即可处理非空的异步返回
 */
public abstract class AsyncFragment extends MClickFragment implements Async.ApiCallback {

	@Override
	public void handleData(Object vo, Api api) {

		// A null vo is ignored silently, so ResponseVo implementations never see null.
		if (vo != null) {
			ResponseVo(vo, api);
		}

	}
	
	/**
	 * 派生类重载此方法，即可处理异步返回
	 * 
	 * @param vo
	 * @param api
	 */
	protected abstract void ResponseVo(Object vo, Api api);

}
