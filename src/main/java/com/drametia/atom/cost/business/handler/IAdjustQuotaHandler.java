/*
 * A handler changes a quota's contents in place, given the quota and an adjustment expression.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.cost.business.listing.Quota;

/** Applies one part of a quota adjustment expression to the quota's contents. */
public interface IAdjustQuotaHandler {

	public void adjust(Quota quota, String expr);
}
