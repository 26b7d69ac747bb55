/*
 * Plain bean for one feature item. Its clone copies the options list, so a clone can change its
 * choices apart from the original.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import java.util.ArrayList;
import java.util.List;

/** One project feature item (特征项目): its name, content and the offered choices. */
public class TZXM implements Cloneable {

	private String tzmc;

	private String tznr;

	private long tzsy;

	private String expr;

	private GCTZSecondProjectType secType;

	private List<String> options;

	public String getTzmc() {
		return tzmc;
	}

	public void setTzmc(String tzmc) {
		this.tzmc = tzmc;
	}

	public String getTznr() {
		return tznr;
	}

	public void setTznr(String tznr) {
		this.tznr = tznr;
	}

	public long getTzsy() {
		return tzsy;
	}

	public void setTzsy(long tzsy) {
		this.tzsy = tzsy;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public GCTZSecondProjectType getSecType() {
		return secType;
	}

	public void setSecType(GCTZSecondProjectType secType) {
		this.secType = secType;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	/**
	 * super.clone copies fields shallowly, and only options is replaced by a new list of the same
	 * strings. Adding or removing choices on the clone leaves this item's list alone. A null
	 * options stays null.
	 */
	@Override
	public TZXM clone() throws CloneNotSupportedException {
		TZXM tzxm = (TZXM) super.clone();
		if (options != null) {
			tzxm.options = new ArrayList<String>(options);
		}
		return tzxm;
	}
}
