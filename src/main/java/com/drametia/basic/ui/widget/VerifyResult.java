/*
 * Mutable pair of a complete flag and a message; it starts complete with an empty message, so an
 * unchecked input counts as passing.
 */
package com.drametia.basic.ui.widget;

/** Outcome of checking an input: complete or not, with the message to show. */
public class VerifyResult {

	private boolean complete = true;
	private String msg = "";

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
