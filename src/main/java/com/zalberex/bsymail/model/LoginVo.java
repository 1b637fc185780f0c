package com.zalberex.bsymail.model;

/**
 * 登入結果: result is the server key on success, description the reason on failure.
 */
public class LoginVo {

	String result;
	boolean success;
	String description;

	public LoginVo(String result, boolean success, String description) {
		this.result = result;
		this.success = success;
		this.description = description;
	}

	public String getResult() {
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getDescription() {
		return description;
	}
}
