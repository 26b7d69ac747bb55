/*
 * Picks the query service used for base-library material lookups. A service registered with
 * ServiceFactory wins and is looked up on every call. Otherwise a shared fallback asks the
 * material service for the code across all sources of the current material destination. The
 * fallback always returns a list, which is empty when no material service is registered or nothing
 * is found.
 */
package com.drametia.atom.cost.business.query.service;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;

import java.util.ArrayList;
import java.util.List;

/** Gives the registered query service, or one that looks in the material library in use (all its sources). */
public class QueryServiceManager {

	private static final IQueryService DEFAULT_SERVICE = new IQueryService() {
		public List<MaterialDataModel> getMaterial(String code) {
			IMaterialService service = ServiceFactory.createService(IMaterialService.class);
			List<MaterialDataModel> result = service == null ? null
					: service.queryMaterialsByCode(code, MateDestUtil.current(MateDest.ALL_SOURCE));
			return result == null ? new ArrayList<MaterialDataModel>() : result;
		}
	};

	public static IQueryService getQueryService() {
		IQueryService service = ServiceFactory.createService(IQueryService.class);
		return service == null ? DEFAULT_SERVICE : service;
	}
}
