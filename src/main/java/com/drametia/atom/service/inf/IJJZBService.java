/*
 * Reads indicator sheets by modelID: a sheet's features, its groupings for listings, step costs
 * and materials, and the calculation item for one code.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBFeatureModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;
import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;
import com.drametia.mole.query.h2.impl.CalcGrpType;

import java.util.List;

/** Economic indicator sheets (经济指标) and the groups listings, quotas and materials count in. */
public interface IJJZBService {

	List<JJZBModel> getJJZBModels();

	List<JJZBFeatureModel> getJJZBFeatures(String modelID);

	List<JJZBGrpModel> getJJZBListingGrpModels(String modelID);

	List<JJZBGrpModel> getJJZBStepCostGrpModels(String modelID);

	List<JJZBGrpModel> getJJZBMateGrpModels(String modelID);

	/**
	 * Unlike getMateCalcItemMode, the listing and quota variants also take a library identifier
	 * and a CalcGrpType to pick the item.
	 */
	JJZBCalcItemModel getListingCalcItemMode(String modelID, String lisitngDB, String code, CalcGrpType grpType);

	JJZBCalcItemModel getQuotaCalcItemMode(String modelID, String quotaDB, String code, CalcGrpType grpType);

	JJZBCalcItemModel getMateCalcItemMode(String modelID, String code);

	/**
	 * Keyed by a group ID rather than by a modelID.
	 */
	List<String> getGrpCalcCode(String grpID);

	/**
	 * Gives the sheet's summary cost table for the named cost quota.
	 */
	List<JJZBSumCostTabItemModel> getSumCostTab(String modelID, String costQuota);
}
