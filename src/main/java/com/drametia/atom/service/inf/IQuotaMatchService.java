/*
 * Match queries: key-word lists (plain, the 17 form, or per specialty), one quota by qname and
 * lno, and new or old quotas found by name across a list of specialty codes.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.QuotaMatchModel;

import java.util.List;

/** Quotas for automatic quota matching (by key words, by same name, old to new). */
public interface IQuotaMatchService {

	List<QuotaMatchModel> queryByKeyMatch();

	List<QuotaMatchModel> queryByKeyMatch17();

	List<QuotaMatchModel> queryByKeyMatch17(String spec);

	QuotaMatchModel queryBySameName(String qname, String lno);

	List<QuotaMatchModel> queryNewQuotas17(List<String> specCodes, String qname);

	List<QuotaMatchModel> queryOldQuotas(List<String> specCodes, String qname);

	List<QuotaMatchModel> queryNewQuotas(List<String> specCodes, String qname);
}
