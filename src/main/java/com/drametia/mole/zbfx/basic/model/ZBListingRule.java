/*
 * Holds a named set of listing rules, looks one up by ZBMB code, isCs flag and optional quantity
 * unit, and records which ZBMB codes appear with several units. buildRules must run before
 * getMultiUnits returns anything but null.
 */
package com.drametia.mole.zbfx.basic.model;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZBListingRule {
	private String name;
	private List<ListingRule> listingRules;
	private Tuples<String, String> multiUnits;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * ZBMB 和 工程量单位
	 * 
	 * @param zbmb
	 */
	public ListingRule getRuleByZBMB(String zbmb, String zbUnit, boolean isCS) {
		// With no rules there is nothing to match, so the lookup yields null.
		if (CollectionUtil.isEmpty(this.listingRules)) {
			return null;
		}

		for (ListingRule rule : this.listingRules) {
			// zbmb must not be null, or equals throws; the first rule in list order that matches
			// wins.
			if (zbmb.equals(rule.getZbmb()) && rule.isCs() == isCS) {
				// An empty unit accepts any unit, so it returns the first rule with that code and
				// flag.
				if (StringUtil.isStringEmptyOrNull(zbUnit)) {
					return rule;
				} else {
					if (zbUnit.equals(rule.getQtyUnit())) {
						return rule;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds every rule and keeps the ZBMB entries that have more than one
	 * quantity unit.
	 */
	public void buildRules() {
		// Maps each ZBMB code to its units joined by commas; equal units are not merged, so two
		// rules with code A and unit m give "m,m".
		Map<String, String> units = new HashMap<>();

		// Returning here leaves multiUnits at its earlier value.
		if (CollectionUtil.isEmpty(this.listingRules)) {
			return;
		}

		for (ListingRule rule : this.listingRules) {
			rule.buidRules();
			if (units.containsKey(rule.getZbmb())) {
				units.put(rule.getZbmb(),
						units.get(rule.getZbmb()) + "," + rule.getQtyUnit());
			} else {
				units.put(rule.getZbmb(), rule.getQtyUnit());
			}
		}

		if (!units.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = units.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// No comma means only one rule had that code, so the entry is dropped.
				if (!entry.getValue().contains(",")) {
					it.remove();
				}
			}
		}

		this.multiUnits = Tuples.transform(units);
	}

	public Tuples<String, String> getMultiUnits() {
		return this.multiUnits;
	}

}
