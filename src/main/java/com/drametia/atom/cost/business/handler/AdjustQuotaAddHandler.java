/*
 * Holds a list of content mementos with an operator and a coefficient, and on adjust applies each
 * memento's quantity to the matching content of a quota. Contents are matched by code and
 * sub-code; a match has its base quantity changed, and a missing content is created only when the
 * change is positive.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

/** Adds (or takes off) the contents of another quota, times a coefficient, to the adjusted quota. */
public class AdjustQuotaAddHandler implements IAdjustQuotaHandler {

	private String code;

	private String spec;

	/**
	 * Only "-" subtracts; any other value, including null, adds.
	 */
	private String operator = "+";

	private double coef = 1d;

	private List<ContentMemento> mementos = new ArrayList<ContentMemento>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public double getCoef() {
		return coef;
	}

	public void setCoef(Double coef) {
		this.coef = coef == null ? 1d : coef.doubleValue();
	}

	public List<ContentMemento> getMementos() {
		return mementos;
	}

	public void setMementos(List<ContentMemento> mementos) {
		this.mementos = mementos;
	}

	public void adjust(Quota quota, String expr) {
		// A null memento list makes adjust do nothing.
		if (mementos == null) {
			return;
		}
		double sign = "-".equals(operator) ? -1d : 1d;
		for (ContentMemento memento : mementos) {
			// Example: operator "-", memento quantity 2 and coefficient 1.5 give -3, so a matching
			// content with base 5 drops to 2.
			double delta = sign * memento.getQty() * coef;
			Content content = findContent(quota, memento);
			if (content != null) {
				content.setBaseQty(content.getBaseQty() + delta);
			} else if (delta > 0) {
				// Reached only for a positive change; a zero or negative change for a content the
				// quota lacks adds nothing.
				content = new Content();
				content.setCode(memento.getCode());
				content.setSubCode(memento.getSubCode());
				content.setName(memento.getName());
				content.setCalcPercent(memento.isCalcPercent());
				quota.add(content);
				// The base quantity is set only after the content joins the quota, since
				// setBaseQty recalculates the counted quantity through getOwnerQty, which reads
				// the owner.
				content.setBaseQty(delta);
			}
		}
	}

	private static Content findContent(Quota quota, ContentMemento memento) {
		for (BaseItem item : quota.getChildren()) {
			if (!(item instanceof Content)) {
				continue;
			}
			Content content = (Content) item;
			if (same(content.getCode(), memento.getCode()) && same(content.getSubCode(), memento.getSubCode())) {
				return content;
			}
		}
		return null;
	}

	private static boolean same(String a, String b) {
		// Null and empty compare equal; otherwise the match is exact and case-sensitive.
		if (a == null || a.length() == 0) {
			return b == null || b.length() == 0;
		}
		return a.equals(b);
	}
}
