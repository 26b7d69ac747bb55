/*
 * Maps each table type to the cost table name that one unit project category uses. Its flags let
 * CostQuota choose among the schemes of a category.
 */
package com.drametia.atom.cost.business.project;

import java.util.LinkedHashMap;
import java.util.Map;

/** A cost table scheme of a cost quota: for one unit project category, which table each level uses. */
public class CostTabScheme {

	private String name;

	private String spec;

	private boolean includeJG;

	/**
	 * Marks the scheme that CostQuota.getDefaultCostTabScheme prefers among those of one category.
	 */
	private boolean defaultScheme;

	private Map<String, String> scheme = new LinkedHashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The unit project category (单位工程类别) the scheme is for. */
	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	/** Whether the scheme takes fees on employer-supplied materials (含甲供). */
	public boolean isIncludeJG() {
		return includeJG;
	}

	public void setIncludeJG(boolean includeJG) {
		this.includeJG = includeJG;
	}

	public boolean isDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(boolean defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	/** Table names by table type (SpecListing, StepCost, GF, ComponentQuota ...). */
	public Map<String, String> getScheme() {
		// Re-created when null so callers can always put entries into it.
		if (scheme == null) {
			scheme = new LinkedHashMap<String, String>();
		}
		return scheme;
	}
}
