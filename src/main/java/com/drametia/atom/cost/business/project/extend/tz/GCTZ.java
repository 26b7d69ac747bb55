/*
 * Groups a node's feature items under a name, fee project type and version. It finds an item by
 * its tzmc through an exact, prefix or substring match, each returning the first match in list
 * order, or null. clone gives a copy with cloned items, so editing the copy's items leaves the
 * original's alone.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import java.util.ArrayList;
import java.util.List;

/** The project features (工程特征) of one tree node: a named list of feature items. */
public class GCTZ implements Cloneable {

	private String name;

	private String feeProjectType;

	private String version;

	private long tzsy;

	private List<TZXM> tzxms = new ArrayList<TZXM>();

	public GCTZ() {
	}

	public GCTZ(String feeProjectType) {
		this.feeProjectType = feeProjectType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeeProjectType() {
		return feeProjectType;
	}

	public void setFeeProjectType(String feeProjectType) {
		this.feeProjectType = feeProjectType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getTzsy() {
		return tzsy;
	}

	public void setTzsy(long tzsy) {
		this.tzsy = tzsy;
	}

	public List<TZXM> getTzxms() {
		if (tzxms == null) {
			tzxms = new ArrayList<TZXM>();
		}
		return tzxms;
	}

	public void setTzxms(List<TZXM> tzxms) {
		this.tzxms = tzxms;
	}

	public TZXM getTZXMByName(String tzmc) {
		for (TZXM tzxm : getTzxms()) {
			if (tzmc != null && tzmc.equals(tzxm.getTzmc())) {
				return tzxm;
			}
		}
		return null;
	}

	public TZXM getTZXMByPrefixName(String prefix) {
		for (TZXM tzxm : getTzxms()) {
			// A prefix such as "结构" matches "结构类型" unless an earlier item also matches; a null
			// prefix, or an item with a null tzmc, never matches.
			if (prefix != null && tzxm.getTzmc() != null && tzxm.getTzmc().startsWith(prefix)) {
				return tzxm;
			}
		}
		return null;
	}

	public TZXM getTZXMByMatchName(String part) {
		for (TZXM tzxm : getTzxms()) {
			// This is a substring match, so a short part can hit an earlier, unrelated item; list
			// order decides which item is returned.
			if (part != null && tzxm.getTzmc() != null && tzxm.getTzmc().contains(part)) {
				return tzxm;
			}
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the item list is replaced with a new one holding
		// cloned items.
		GCTZ gctz = (GCTZ) super.clone();
		List<TZXM> items = new ArrayList<TZXM>();
		for (TZXM tzxm : getTzxms()) {
			items.add(tzxm.clone());
		}
		gctz.tzxms = items;
		return gctz;
	}
}
