/*
 * Picks which of QuotaEffect's paired fields to read by listing database: LISTING08 yields the
 * plain fields, and any other value, null included, yields the "13" fields. Callers outside the
 * package reach the package-private getters this way.
 */
package com.drametia.mole.commonservice.falleffect.model;

import com.drametia.atom.service.inf.IListingService;

public class QuotaEffectUtil {

	public static String getSpecEngLoc(QuotaEffect quotaEffect, IListingService.ListingDBDef listingDB){
		return (listingDB == IListingService.ListingDBDef.LISTING08) ? quotaEffect.getSpecEngLoc() : quotaEffect.getSpecEngLoc13();
	}
	public static String getLno(QuotaEffect quotaEffect, IListingService.ListingDBDef listingDB){
		return (listingDB == IListingService.ListingDBDef.LISTING08) ? quotaEffect.getLno() : quotaEffect.getLno13();
	}
	public static String getSpecEng(QuotaEffect quotaEffect, IListingService.ListingDBDef listingDB){
		return (listingDB == IListingService.ListingDBDef.LISTING08) ? quotaEffect.getSpecEng() : quotaEffect.getSpecEng13();
	}
}
