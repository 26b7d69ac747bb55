/*
 * Plain bean of a String no, an int code and an int sequence; unset ints stay 0 and the String
 * stays null.
 */
package com.drametia.atom.service.pojo;

/** Row of the ListWork table (listing to work content link). */
public class ListWork {
	private String no;
	private int code;
	private int sequence;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
