/*
 * Adds to a base audit parameter a de-duplicated list of fee-line remarks and a fourth field,
 * REMARK_FIELD, which getParamValue answers with the joined remarks.
 */
package com.drametia.atom.cost.business.project.audit;

import java.util.ArrayList;
import java.util.List;

/** An audit parameter over fee lines of cost tables, which also collects the lines' audit remarks. */
public class CostTabItemAuditParam extends BaseAuditParam {

	public static final String REMARK_FIELD = "审核说明";

	private List<String> remarks = new ArrayList<String>();

	public CostTabItemAuditParam() {
	}

	public CostTabItemAuditParam(String name, String ownerIDPath) {
		super(name, ownerIDPath);
	}

	public List<String> getRemarks() {
		if (remarks == null) {
			remarks = new ArrayList<String>();
		}
		return remarks;
	}

	public void addRemark(String remark) {
		// The contains check keeps the first occurrence and the insertion order.
		if (remark != null && !getRemarks().contains(remark)) {
			getRemarks().add(remark);
		}
	}

	/** The remarks joined by "；". */
	public String getRemarkText() {
		// Remarks "a" and "b" give "a；b", and no remarks give an empty string.
		StringBuilder sb = new StringBuilder();
		for (String remark : getRemarks()) {
			if (sb.length() > 0) {
				sb.append("；");
			}
			sb.append(remark);
		}
		return sb.toString();
	}

	@Override
	public String[] getFields() {
		String[] base = super.getFields();
		// Copies rather than edits the base array, giving the three base fields followed by
		// "审核说明".
		String[] fields = new String[base.length + 1];
		System.arraycopy(base, 0, fields, 0, base.length);
		fields[base.length] = REMARK_FIELD;
		return fields;
	}
}
