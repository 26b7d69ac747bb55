/*
 * Holds an audit mark's name and remark.
 */
package com.drametia.atom.cost.business.audit;

/** An audit mark (审核标记) a reviewer puts on items: its name and a remark. */
public class AuditTag {

	private String name;

	private String remark;

	public AuditTag() {
	}

	public AuditTag(String name, String remark) {
		this.name = name;
		this.remark = remark;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Equality and hash use only the name, so tags that differ only in remark are equal and a hash
	 * set keeps just one of them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AuditTag)) {
			return false;
		}
		String other = ((AuditTag) obj).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
