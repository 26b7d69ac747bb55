/*
 * Keeps the project's audit marks in a list whose names stay unique when added through addTag, and
 * returns them as rows of name and remark.
 */
package com.drametia.atom.cost.business.audit;

import java.util.ArrayList;
import java.util.List;

/** The audit marks defined in a project. */
public class AuditTagManager {

	private List<AuditTag> auditTags = new ArrayList<AuditTag>();

	public List<AuditTag> getAuditTags() {
		return auditTags;
	}

	public void setAuditTags(List<AuditTag> auditTags) {
		this.auditTags = auditTags;
	}

	public AuditTag find(String name) {
		if (name == null) {
			return null;
		}
		for (AuditTag tag : auditTags) {
			if (name.equals(tag.getName())) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * An existing name returns its current index and keeps its old remark; a new one is appended
	 * and its index returned.
	 */
	public int addTag(String name, String remark) {
		AuditTag exist = find(name);
		if (exist != null) {
			return auditTags.indexOf(exist);
		}
		auditTags.add(new AuditTag(name, remark));
		return auditTags.size() - 1;
	}

	public String[][] getAuditTagInfo() {
		String[][] result = new String[auditTags.size()][];
		for (int i = 0; i < auditTags.size(); i++) {
			AuditTag tag = auditTags.get(i);
			// A null remark is shown as an empty string.
			result[i] = new String[] { tag.getName(), tag.getRemark() == null ? "" : tag.getRemark() };
		}
		return result;
	}
}
