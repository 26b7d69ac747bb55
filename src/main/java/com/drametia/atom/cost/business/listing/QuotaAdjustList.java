/*
 * An ordered list of QuotaAdjust entries with a number; addAdjust builds an entry, sets its name
 * conversion and appends it.
 */
package com.drametia.atom.cost.business.listing;

import java.util.ArrayList;
import java.util.List;

/** The adjustments applied to one quota, in order, and the adjustment number (换算号) it got. */
public class QuotaAdjustList {

	/**
	 * The setter may replace this list with null, which hasAdjusts treats as having no
	 * adjustments.
	 */
	private List<QuotaAdjust> adjList = new ArrayList<QuotaAdjust>();

	private int adjustNo;

	public List<QuotaAdjust> getAdjList() {
		return adjList;
	}

	public void setAdjList(List<QuotaAdjust> adjList) {
		this.adjList = adjList;
	}

	public int getAdjustNo() {
		return adjustNo;
	}

	public void setAdjustNo(int adjustNo) {
		this.adjustNo = adjustNo;
	}

	public boolean hasAdjusts() {
		return adjList != null && !adjList.isEmpty();
	}

	/**
	 * The new entry goes last and is returned, so the caller can still change it or attach
	 * handlers.
	 */
	public QuotaAdjust addAdjust(String adjExpr, String stdAdjName, String quotaNameConv) {
		QuotaAdjust adjust = new QuotaAdjust(adjExpr, stdAdjName);
		adjust.setQuotaNameConv(quotaNameConv);
		adjList.add(adjust);
		return adjust;
	}
}
