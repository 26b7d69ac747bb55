/*
 * Maps a cost quota name to a listing library: a 16 or 17 quota gets GBLISTING13, a 13 quota
 * LISTING13, and any other name LISTING08. A project with the S-listing calc type gets SLLISTING20
 * whatever its quota. A cost item is resolved through its root Project, and null or rootless
 * inputs fall back to LISTING08.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;

/** Picks the listing library (清单库) a project, a cost quota or a listing works with. */
public class ListingDBCodeUtil {

	public static ListingDBDef getListingDBDef(String costQuotaName) {
		if (CostQuotaUtil.is16Or17CostQuota(costQuotaName)) {
			return ListingDBDef.GBLISTING13;
		}
		if (CostQuotaUtil.is13CostQuota(costQuotaName)) {
			return ListingDBDef.LISTING13;
		}
		return ListingDBDef.LISTING08;
	}

	public static ListingDBDef getListingDBDef(Project project) {
		if (project == null) {
			return ListingDBDef.LISTING08;
		}
		// The calc type takes precedence over the quota name.
		if (project.isSListingCalcType()) {
			return ListingDBDef.SLLISTING20;
		}
		return getListingDBDef(project.getCostQuotaName());
	}

	public static ListingDBDef getListingDBDef(CostItem costItem) {
		if (costItem == null) {
			return ListingDBDef.LISTING08;
		}
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			return getListingDBDef((Project) root);
		}
		return ListingDBDef.LISTING08;
	}
}
