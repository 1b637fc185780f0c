package com.zalberex.bsymail.model;

/**
 * One row of the compose screen's attachment list.
 */
public class SenderVo {

	String name;

	public SenderVo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
