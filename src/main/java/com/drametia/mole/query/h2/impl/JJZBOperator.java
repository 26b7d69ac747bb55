/*
 * Reads sheet definitions, their features, group memberships, per-item calculation coefficients,
 * cost codes and summary cost rows through CommonOperator's query helpers, with modelID bound as
 * the sheet id. The calculation-item lookups join a sheet's groups against per-group listing,
 * quota or material rows. This finds the group an item code belongs to, together with its IfAddQty
 * flag and QtySumCoef ratio. Group kinds are told apart by the GrpType column: null for the
 * listing groups and CS_MARK for those returned by getJJZBStepCostGrpModels.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBFeatureModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;
import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;

import java.util.List;

public class JJZBOperator extends CommonOperator implements IJJZBService {

	
	/**
	 * Bound as the GrpType parameter in getJJZBStepCostGrpModels.
	 */
	private static final String CS_MARK = "cs";

	@Override
	public List<JJZBModel> getJJZBModels() {
		return queryList(JJZBModel.class, 
				"select sheetId as id,sheetName as name  from sheet order by sno asc");
	}

	@Override
	public List<JJZBFeatureModel> getJJZBFeatures(String modelID) {
		return queryList(JJZBFeatureModel.class, 
				"select ProjCha as name,param as synParam ,CharType as featureType,DataType as type  from SheetProjCha  where sheetId=? order by sno asc",modelID); 
	}

	@Override
	public List<JJZBGrpModel> getJJZBListingGrpModels(String modelID) {
		// Only groups whose GrpType is null are returned, the counterpart of the CS_MARK filter in
		// the next method.
		return queryList(JJZBGrpModel.class,
				"select g.GrpNo as id ,g.GrpName as name,g.unit as unit from SheetGrp s,grp g where s.grpno=g.grpno and g.GrpType is null  and s.sheetId=?" ,modelID);
	}

	@Override
	public List<JJZBGrpModel> getJJZBStepCostGrpModels(String modelID) {
		return queryList(JJZBGrpModel.class, 
				"select g.GrpNo as id ,g.GrpName as name,g.unit as unit from SheetGrp s,grp g where s.grpno=g.grpno and g.GrpType=?  and s.sheetId=?",
				CS_MARK,modelID);
	}

	@Override
	public List<JJZBGrpModel> getJJZBMateGrpModels(String modelID) {
		return queryList(JJZBGrpModel.class,
				"select m.MatGrpNo as id ,m.MatGrpName as name,m.unit as unit from SheetMatGrp s,MatGrp m where s.MatGrpNo=m.MatGrpNo and s.sheetId=?",
				modelID);
	}

	@Override
	public JJZBCalcItemModel getListingCalcItemMode(String modelID,
			String lisitngDB, String code,CalcGrpType grpType) {
		// GRPLISTING skips the GrpType filter and matches the item against every group of the
		// sheet; other types bind grpType.getTag() as GrpType. The left join leaves p columns null
		// for sheet groups without a grp row, so only the GRPLISTING branch can match those
		// groups.
		if (grpType == CalcGrpType.GRPLISTING) {
			return query(JJZBCalcItemModel.class, 
					"select g.GrpNo as grpID,g.IfAddQty as addQty ,g.QtySumCoef as ratio from (select s.* from sheetGrp s left join grp p on s.grpno = p.grpno  where s.sheetid= ? ) t,  (select * from grplisting where listingdef=? and LstNo = ?) g where t.grpno = g.grpno",
					modelID,lisitngDB,code);
		} else {
			return query(JJZBCalcItemModel.class, 
					"select g.GrpNo as grpID,g.IfAddQty as addQty ,g.QtySumCoef as ratio from (select s.* from sheetGrp s left join grp p on s.grpno = p.grpno  where s.sheetid= ? and p.GrpType= ?) t,  (select * from grplisting where listingdef=? and LstNo = ?) g where t.grpno = g.grpno",
					modelID,grpType.getTag(),lisitngDB,code);
		}
		 
	}

	@Override
	public JJZBCalcItemModel getQuotaCalcItemMode(String modelID,
			String quotaDB, String code,CalcGrpType grpType) {
		// This is the same two-branch query as getListingCalcItemMode, but it runs against
		// GrpQuato keyed by QuotaID and QNo.
		if (grpType == CalcGrpType.GRPLISTING) {
			return query(JJZBCalcItemModel.class, 
					"select q.GrpNo as grpID,q.IfAddQty as addQty ,q.QtySumCoef as ratio from (select s.* from sheetGrp s left join grp p on s.grpno = p.grpno  where s.sheetid= ?) t,  (select * from GrpQuato where QuotaID=? and QNo = ?) q where t.grpno = q.grpno",
					modelID,quotaDB,code);
		} else {
			return query(JJZBCalcItemModel.class, 
					"select q.GrpNo as grpID,q.IfAddQty as addQty ,q.QtySumCoef as ratio from (select s.* from sheetGrp s left join grp p on s.grpno = p.grpno  where s.sheetid= ? and p.GrpType= ?) t,  (select * from GrpQuato where QuotaID=? and QNo = ?) q where t.grpno = q.grpno",
					modelID,grpType.getTag(),quotaDB,code);
		}
	}

	@Override
	public JJZBCalcItemModel getMateCalcItemMode(String modelID, String code) {
		// Here the join goes straight to material groups with no group-type choice, and the where
		// clause on m.mno drops unmatched rows, so the left join acts as an inner join.
		return query(JJZBCalcItemModel.class, 
				"select m.MatGrpNo as grpID,m.IfAddQty as addQty ,m.QtySumCoef as ratio from sheetMatGrp s left join MatGrpMat m on s.MatGrpNo = m.MatGrpNo  where s.sheetID = ? and m.mno=?",
				modelID,code);
	}

	@Override
	public List<String> getGrpCalcCode(String grpID) {
		// Only the costid column is read for the group, so querySimpleTypeList gives back plain
		// strings.
		return querySimpleTypeList(String.class, 
				"select costid from costitem where grpno=?",
				grpID);
	}

	@Override
	public List<JJZBSumCostTabItemModel> getSumCostTab(String modelID,String costQuota) {
		// The bind order is costQuota first, then modelID, following the placeholders.
		return queryList(JJZBSumCostTabItemModel.class, 
				"select FeeCode as code,FeeName as name,CalcRCJ as calcRCJ from SumCostTab where CostQuota=? and SheetID=?",
				costQuota,modelID);
		
	}

}
