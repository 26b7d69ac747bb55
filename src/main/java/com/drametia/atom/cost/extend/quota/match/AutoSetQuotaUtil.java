/*
 * Fills in library codes for quotas that have none. Each quota with a blank code is first matched
 * against the key-word models by a substring of its name. If that fails and byOld is set, it is
 * matched by querying new quotas and then old quotas with its specialty codes and its name. A
 * match overwrites the code, and the specialty when one is given, then replaces the quota's
 * Content children with freshly generated ones and marks the quota as not calculated. Quotas that
 * already have a non-blank code are never touched, and quotas that find no match are left as they
 * were.
 */
package com.drametia.atom.cost.extend.quota.match;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;

import java.util.ArrayList;
import java.util.List;

/** Gives imported quotas without a code one from the quota library: by the key words of used quotas, or by the old-to-new quota names. */
public class AutoSetQuotaUtil {

	public static void autoSetQuota(List<Quota> quotas, boolean byKey, boolean byOld) {
		IQuotaMatchService service = ServiceFactory.createService(IQuotaMatchService.class);
		if (service == null || quotas == null) {
			return;
		}
		// The key models are fetched once for the whole list, not once per quota. When byKey is
		// false they stay null, so matchByKey returns null for every quota.
		List<QuotaMatchModel> keyModels = byKey ? service.queryByKeyMatch() : null;
		for (Quota quota : quotas) {
			if (!needsCode(quota)) {
				continue;
			}
			QuotaMatchModel match = matchByKey(quota.getName(), keyModels);
			if (match == null && byOld) {
				List<String> specs = getSpecCodes(quota);
				// New quotas take precedence over old ones, and only the first result of each
				// query is used.
				match = first(service.queryNewQuotas(specs, quota.getName()));
				if (match == null) {
					match = first(service.queryOldQuotas(specs, quota.getName()));
				}
			}
			apply(quota, match);
		}
	}

	static boolean needsCode(Quota quota) {
		return quota.getCode() == null || quota.getCode().trim().length() == 0;
	}

	static QuotaMatchModel first(List<QuotaMatchModel> models) {
		return models == null || models.isEmpty() ? null : models.get(0);
	}

	static QuotaMatchModel matchByKey(String name, List<QuotaMatchModel> models) {
		if (name == null || models == null) {
			return null;
		}
		for (QuotaMatchModel model : models) {
			String key = model.getKey();
			// The first model whose trimmed key occurs in the name wins, so list order decides
			// overlaps: with keys "wall" and then "brick wall", the name "brick wall 240" takes
			// the "wall" model. Blank keys are skipped because an empty key would match every
			// name.
			if (key != null && key.trim().length() > 0 && name.contains(key.trim())) {
				return model;
			}
		}
		return null;
	}

	static List<String> getSpecCodes(Quota quota) {
		List<String> specs = new ArrayList<String>();
		// A quota's own definition alone narrows the query. Otherwise every available specialty
		// short name is passed, and the list is empty if the service gives none.
		if (quota.getQuotaDef() != null && quota.getQuotaDef().length() > 0) {
			specs.add(quota.getQuotaDef());
			return specs;
		}
		IQuotaSpecialtyService service = ServiceFactory.createService(IQuotaSpecialtyService.class);
		if (service != null && service.getQuotaSpecList() != null) {
			for (AvailableQuotaSpecialty specialty : service.getQuotaSpecList()) {
				specs.add(specialty.getShortName());
			}
		}
		return specs;
	}

	static void apply(Quota quota, QuotaMatchModel match) {
		if (match == null) {
			return;
		}
		quota.setCode(match.getCode());
		// A null spec keeps the quota's existing definition.
		if (match.getSpec() != null) {
			quota.setQuotaDef(match.getSpec());
		}
		// Iterates over a copy because deleting from the live child list while looping over it
		// would disturb the iteration.
		for (BaseItem item : new ArrayList<BaseItem>(quota.getChildren())) {
			if (item instanceof Content) {
				quota.delete(item);
			}
		}
		// Content is regenerated only after the old Content is removed, so the quota never holds
		// both sets. The cleared calculated flag makes its values be worked out again.
		QuotaContentGenerator.generateQuotaContent(quota, false);
		quota.setCalced(false);
	}
}
