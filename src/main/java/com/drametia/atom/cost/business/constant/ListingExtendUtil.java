/*
 * Static helpers that read and write a listing's extension properties and its sub-code through the
 * listing's own accessors.
 */
package com.drametia.atom.cost.business.constant;

import com.drametia.atom.cost.business.listing.Listing;

/** Extension properties of listings (such as the BIM summary id BIMSID) and sub-code changes by name. */
public class ListingExtendUtil {

	public static String getListingExtendProp(Listing listing, String key) {
		// Missing properties or a missing key give null rather than an error.
		if (listing.getExtendProps() == null || !listing.getExtendProps().containsKey(key)) {
			return null;
		}
		return listing.getExtendProps().getString(key);
	}

	public static void setListingExtendProp(Listing listing, String key, String value) {
		listing.setExtendProp(key, value);
	}

	public static void setSubCode(Listing listing, String subCode) {
		listing.setSubCode(subCode);
	}
}
