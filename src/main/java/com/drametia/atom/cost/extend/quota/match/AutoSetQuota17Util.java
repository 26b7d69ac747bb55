/*
 * Looks up each quota that still needs a code through the quota-match service. Key-word models
 * come first, narrowed by the quota's definition text when it has one; failing that, the first
 * quota found by spec codes and name is used. Whatever the lookups return is applied, and nothing
 * happens when the service or the list is missing.
 */
package com.drametia.atom.cost.extend.quota.match;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;

import java.util.List;

/** Gives imported quotas without a code one from the 2017 quota library, by key words or by name. */
public class AutoSetQuota17Util {

	public static void autoSetQuota17(List<Quota> quotas) {
		IQuotaMatchService service = ServiceFactory.createService(IQuotaMatchService.class);
		if (service == null || quotas == null) {
			return;
		}
		List<QuotaMatchModel> allKeyModels = null;
		for (Quota quota : quotas) {
			if (!AutoSetQuotaUtil.needsCode(quota)) {
				continue;
			}
			List<QuotaMatchModel> keyModels;
			if (quota.getQuotaDef() != null && quota.getQuotaDef().length() > 0) {
				keyModels = service.queryByKeyMatch17(quota.getQuotaDef());
			} else {
				// The unfiltered key list is fetched at most once per call and reused for every
				// quota without a definition.
				if (allKeyModels == null) {
					allKeyModels = service.queryByKeyMatch17();
				}
				keyModels = allKeyModels;
			}
			QuotaMatchModel match = AutoSetQuotaUtil.matchByKey(quota.getName(), keyModels);
			if (match == null) {
				match = AutoSetQuotaUtil.first(service.queryNewQuotas17(AutoSetQuotaUtil.getSpecCodes(quota), quota.getName()));
			}
			// Called even when both lookups find nothing, so apply also receives a null match.
			AutoSetQuotaUtil.apply(quota, match);
		}
	}
}
