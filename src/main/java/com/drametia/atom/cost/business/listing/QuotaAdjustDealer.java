/*
 * Static helpers: the material number format that the percent parts of QuotaAdjust match against,
 * a null-tolerant check for library quotas, and rewriting a quota name from a conversion string.
 */
package com.drametia.atom.cost.business.listing;

/** Quota adjustment helpers: material numbers in expressions, library quotas, and name changes (前|后). */
public class QuotaAdjustDealer {

	/** The number of a material as adjustment expressions write it: code, or code_subCode. */
	public static String getAdjustMateriaNo(String code, String subCode) {
		String c = code == null ? "" : code;
		// Code "0401" with sub code "2" gives "0401_2"; a null code with sub code "2" gives "_2".
		return subCode == null || subCode.length() == 0 ? c : c + "_" + subCode;
	}

	public static boolean isSysQuota(Quota quota) {
		return quota != null && quota.isSysQuota();
	}

	/** Changes the quota name by a conversion "前|后" (replace) or "@后" (append). */
	public static void convertQuotaName(Quota quota, String conv) {
		if (conv == null || conv.length() == 0) {
			return;
		}
		String name = quota.getName() == null ? "" : quota.getName();
		// Appends everything after the "@"; name "A" with "@B" becomes "AB".
		if (conv.startsWith("@")) {
			quota.setName(name + conv.substring(1));
			return;
		}
		// Splits at the first '|', so "a|b|c" replaces "a" with "b|c". Text without a '|' or with
		// an empty part before it leaves the name unchanged, and an empty part after it removes
		// every occurrence.
		int pos = conv.indexOf('|');
		if (pos < 0) {
			return;
		}
		String before = conv.substring(0, pos);
		String after = conv.substring(pos + 1);
		if (before.length() > 0) {
			quota.setName(name.replace(before, after));
		}
	}
}
