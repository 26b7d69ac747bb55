/*
 * Links are keyed by specialty code, listing library def, listing code and wNo; the query pages by
 * page number and row count, and each edit adds or drops one quota number.
 */
package com.drametia.atom.service.inf;

import com.drametia.hyplat.model.IResponseDataNPage;

/** Links between listings and quotas (清单指引). */
public interface IListingQuotaService {

	IResponseDataNPage queryQuotaListing(String specCode, String def, String listCode, int wNo, int page, int rowCount);

	void removeListingQuota(String specCode, String def, String listingCode, String qno, int wNo);

	void createListingQuota(String specCode, String def, String listingCode, String qno, int wNo);
}
