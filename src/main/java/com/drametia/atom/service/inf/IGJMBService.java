/*
 * Lookups of component templates: the batch methods take a list of template codes and the single
 * ones take one code, and some are scoped to a specialty.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.gjmb.model.GJMBListingModel;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;

import java.util.List;

/** Component and template (构件/模板) lookups of the quota libraries. */
public interface IGJMBService {

	List<GJMBQuotaModel> getGJMBGSModels(List<String> gjmbs, String spec);

	List<GJMBModel> getGJMBModels(List<String> gjmbs);

	GJMBQuotaGSModel getGJMBQuotaGSModel(String code, String spec);

	/**
	 * Single-category form of getGJMBListingModels, selecting by the lb value.
	 */
	GJMBListingModel getGJMBListingModel(String lb);

	List<GJMBListingModel> getGJMBListingModels();
}
