/*
 * Holder linking a quota, by its qno text and spec, to an adjustment through the int id; nothing
 * here checks the link.
 */
package com.drametia.atom.transfer.adjust.model;

/** Link of a quota to an adjustment. */
public class QAdjustDataModel {
	private int id;
	private String qno;
	private String spec;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getQno() {
		return qno;
	}

	public void setQno(String qno) {
		this.qno = qno;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

}
