/*
 * Holds one specialty's settings, which XStream maps under the element name specialty. It adds a
 * split view of the code prefixes and orders specialties by numeric id, so sorted collections list
 * them by id.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** Quota specialty (专业) that a quota library provides. */
@XStreamAlias("specialty")
public class AvailableQuotaSpecialty implements Comparable<AvailableQuotaSpecialty> {
	private int id;
	private String spec;
	private String description;
	private String shortName;
	private String codePrefix;
	private boolean canUse;
	private String remark;

	/**
	 * Builds a new list on each call by splitting codePrefix on a literal pipe: "A|B" gives [A,
	 * B], and null or an empty string gives an empty list, never null. Trailing empty pieces are
	 * dropped by split, so "A|" gives [A]. Changing the returned list does not change codePrefix.
	 */
	public List<String> getCodePrefixs() {
		List<String> prefixs = new ArrayList<String>();
		if (codePrefix != null && codePrefix.length() > 0) {
			prefixs.addAll(Arrays.asList(codePrefix.split("\\|")));
		}
		return prefixs;
	}

	/**
	 * Compares ids directly instead of subtracting them, so extreme values cannot overflow. Equal
	 * ids give 0 even when the other fields differ, and other must not be null.
	 */
	public int compareTo(AvailableQuotaSpecialty other) {
		return id < other.id ? -1 : (id == other.id ? 0 : 1);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getCodePrefix() {
		return codePrefix;
	}

	public void setCodePrefix(String codePrefix) {
		this.codePrefix = codePrefix;
	}

	public boolean isCanUse() {
		return canUse;
	}

	public void setCanUse(boolean canUse) {
		this.canUse = canUse;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
