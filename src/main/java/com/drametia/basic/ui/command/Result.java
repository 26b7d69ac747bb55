/*
 * Carries a success flag, a message and an optional data object. ok() carries no message, and
 * fail(message) sets success to false.
 */
package com.drametia.basic.ui.command;

/** Outcome of executing, undoing or redoing a command. */
public class Result {

	private boolean success;
	private String message;
	private Object data;

	/**
	 * Leaves success false, with no message and no data.
	 */
	public Result() {
	}

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static Result ok() {
		return new Result(true, null);
	}

	public static Result fail(String message) {
		return new Result(false, message);
	}

	/**
	 * Reads the same field as isSuccess.
	 */
	public boolean success() {
		return success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
