/*
 * A single operation that takes the quota, origName and the content type rcjType.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Quota;

/** Carries a quota's name over to its content of a type (for quotas that stand for one material). */
public interface ISyncQuotaNameProc {

	public void useQuotaNameToContent(Quota quota, String origName, String rcjType);
}
