package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.summary.ValueSet;

import java.util.LinkedHashMap;
import java.util.Map;

/** The audited fees of a unit project or specialty: calculated values plus fixed values (such as SBF) kept as entered. */
public class FeeHolderAudit extends BaseAudit {

	private Map<String, Double> unchangeableValues = new LinkedHashMap<String, Double>();

	public Map<String, Double> getUnchangeableValues() {
		return unchangeableValues;
	}

	public void setUnchangeableValue(String name, double value) {
		unchangeableValues.put(name, Double.valueOf(value));
		getResultValueSet().setValue(name, value);
	}

	public void setUnchangeableValue(String name, Double value) {
		setUnchangeableValue(name, value == null ? 0 : value.doubleValue());
	}

	/** Writes the fixed values back over the calculated ones. */
	public void syncFee() {
		ValueSet vs = getResultValueSet();
		for (Map.Entry<String, Double> entry : unchangeableValues.entrySet()) {
			vs.setValue(entry.getKey(), entry.getValue().doubleValue());
		}
	}

	@Override
	public FeeHolderAudit clone() {
		FeeHolderAudit copy = (FeeHolderAudit) super.clone();
		copy.unchangeableValues = new LinkedHashMap<String, Double>(unchangeableValues);
		return copy;
	}
}
