/*
 * Makes the GDTZGLSB report list a listing's quotas as numbered child rows. Only quotas that
 * ReportFilterUtil includes are emitted.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.mole.reportctrl.model.GDTZGLDataModel;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class GDTZGLSBWithStepQuotaDataSource extends GDTZGLSBDataSource {

	@Override
	protected List<GDTZGLDataModel> createZYCSQuotas(Listing listing, String listingSno) {
		List<GDTZGLDataModel> models = new ArrayList<>();
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return models;
		}
		int quotaIndex = 1;
		for (Quota quota : quotas) {
			if (! ReportFilterUtil.isAddItem(quota)) {
				continue;
			}
			// The index grows only for included quotas. With listingSno "3" and quotas kept,
			// skipped, kept, the numbers are "3.1" and "3.2".
			String quotaSno = String.format("%s.%d", listingSno, quotaIndex++);
			models.add(createModelByQuota(quota, quotaSno));
		}
		return models;
	}
}
