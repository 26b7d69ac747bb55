/*
 * Walks every quota of the project that has adjustments. For each non-standard adjustment with an
 * expression, it fetches the quota library's standard adjustments through IQuotaService and gives
 * the adjustment the name of a standard one whose expression matches. Nothing happens when no
 * service is available.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;

import java.util.List;

/** Quota adjustment helpers over a project. */
public class QuotaAdjustUtil {

	/** Names the adjustments of the project's quotas that are standard adjustments of their library. */
	public static void initHasStdAdjust(Project project) {
		IQuotaService service = ServiceFactory.createService(IQuotaService.class);
		if (service == null) {
			return;
		}
		for (Quota quota : project.getChildrenByClass(Quota.class)) {
			if (!quota.hasAdjusts()) {
				continue;
			}
			List<StdAdjustDataModel> stdAdjusts = null;
			for (QuotaAdjust adjust : quota.getQuotaAdjustList().getAdjList()) {
				if (adjust.isStdAdjust() || adjust.getAdjExpr() == null) {
					continue;
				}
				// The standard list is fetched once per quota, and only when needed; a null answer
				// ends that quota's loop.
				if (stdAdjusts == null) {
					stdAdjusts = service.getAdjust(quota.getQuotaDef(), quota.getCode());
					if (stdAdjusts == null) {
						break;
					}
				}
				for (StdAdjustDataModel std : stdAdjusts) {
					// Standard expressions use '/' where adjustments use ';', so "a/b" matches
					// "a;b"; the first match gives the name.
					if (std.getExpr() != null && std.getExpr().replace('/', ';').equals(adjust.getAdjExpr())) {
						adjust.setStdAdjName(std.getName());
						break;
					}
				}
			}
		}
	}
}
