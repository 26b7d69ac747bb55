/*
 * qtyRule is the stored keyword list, and rules is its split form, built on demand by buidRules or
 * on the first matchName call. Matching is a plain substring test on the listing name, so the
 * range forms of Rule are not evaluated here. zbmb, qtyUnit, cs and qtyRule are written as XML
 * attributes.
 */
package com.drametia.mole.zbfx.basic.model;

import com.drametia.atom.cost.business.listing.Listing;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The quantity rule of one bid-index template (ZBMB): listings whose name holds one of the
 * comma-separated keywords of qtyRule are priced by quantity and price (量价), the others by price.
 */
@XStreamAlias("ListingRule")
public class ListingRule {
	@XStreamAsAttribute
	private String zbmb;
	@XStreamAsAttribute
	private String qtyUnit;
	@XStreamAsAttribute
	private boolean cs;
	@XStreamAsAttribute
	private String qtyRule;
	/**
	 * Transient, so XStream neither writes nor reads it, and it is null after loading until first
	 * built. A later setQtyRule does not rebuild it, so buidRules has to be called again.
	 */
	private transient List<Rule> rules;

	public String getZbmb() {
		return zbmb;
	}

	public void setZbmb(String zbmb) {
		this.zbmb = zbmb;
	}

	public String getQtyUnit() {
		return qtyUnit;
	}

	public void setQtyUnit(String qtyUnit) {
		this.qtyUnit = qtyUnit;
	}

	public boolean isCs() {
		return cs;
	}

	public void setCs(boolean cs) {
		this.cs = cs;
	}

	public String getQtyRule() {
		return qtyRule;
	}

	public void setQtyRule(String qtyRule) {
		this.qtyRule = qtyRule;
	}

	public List<Rule> getRules() {
		return rules;
	}

	/** Splits qtyRule into its keyword rules. */
	public void buidRules() {
		rules = new ArrayList<Rule>();
		// A null or blank qtyRule leaves an empty list, so matchName then returns false for every
		// name.
		if (qtyRule == null || qtyRule.trim().length() == 0) {
			return;
		}
		// Keywords are trimmed and empty pieces dropped, so "管道, ,阀门" yields 管道 and 阀门.
		String[] names = qtyRule.split(",");
		for (String name : names) {
			if (name.trim().length() > 0) {
				rules.add(new Rule(name.trim()));
			}
		}
	}

	/** Whether the listing is priced by quantity and price: its name holds one of the keywords. */
	public boolean matchQtyRules(Listing listing) {
		return listing != null && matchName(listing.getName());
	}

	/** Whether the listing name holds one of the keywords. */
	public boolean matchName(String listingName) {
		if (rules == null) {
			buidRules();
		}
		if (listingName == null) {
			return false;
		}
		// A case-sensitive substring test where the first hit wins; with the keyword 管道, the name
		// 钢管道安装 matches.
		for (Rule rule : rules) {
			if (listingName.contains(rule.getName())) {
				return true;
			}
		}
		return false;
	}
}
