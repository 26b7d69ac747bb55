/*
 * Holds one audit parameter: its place keys, its owning id path and a ValueSet that each place's
 * values are added into. reset clears the set before an analysis, add sums into it, and getValue
 * reads a field, giving 0 for a missing one.
 */
package com.drametia.atom.cost.business.project.audit;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.summary.ValueSet;

/**
 * A user audit parameter: a name, the places it sums (the id path of the item and, within it, the keys of
 * listings, cost tables or fee lines) and the audit values summed from them.
 */
public class BaseAuditParam {

	private String name;

	private String ownerIDPath;

	/**
	 * Listing id paths, cost table codes or "table code.line code" strings, depending on which
	 * AuditAnalizer method made the parameter.
	 */
	private List<String> keys = new ArrayList<String>();

	private ValueSet valueSet = new ValueSet();

	/**
	 * Transient and false after reset; any add call sets it to true, even one with null values.
	 */
	private transient boolean calced;

	public BaseAuditParam() {
	}

	public BaseAuditParam(String name, String ownerIDPath) {
		this.name = name;
		this.ownerIDPath = ownerIDPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The id path the analysis keys the parameter under; for listings, the listing's own path. */
	public String getOwnerIDPath() {
		return ownerIDPath;
	}

	public void setOwnerIDPath(String ownerIDPath) {
		this.ownerIDPath = ownerIDPath;
	}

	public List<String> getKeys() {
		if (keys == null) {
			keys = new ArrayList<String>();
		}
		return keys;
	}

	public ValueSet getValueSet() {
		if (valueSet == null) {
			valueSet = new ValueSet();
		}
		return valueSet;
	}

	/** Adds the values of one place into the parameter. */
	public void add(ValueSet values) {
		if (values != null) {
			// The incoming set is added into this parameter's set, so the values of several places
			// sum up.
			values.addTo(getValueSet());
		}
		calced = true;
	}

	/** Clears the values before a new analysis. */
	public void reset() {
		getValueSet().clear();
		calced = false;
	}

	public boolean isCalced() {
		return calced;
	}

	public double getValue(String field) {
		Double value = getValueSet().getValue(field);
		return value == null ? 0 : value.doubleValue();
	}

	/** The fields the parameter offers. */
	public String[] getFields() {
		// Returns the shared constant array itself, which is why the override in
		// CostTabItemAuditParam copies it before extending.
		return AuditAnalizerConstant.AUDITPARAMFIELDS;
	}
}
