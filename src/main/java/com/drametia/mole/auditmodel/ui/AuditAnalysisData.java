/*
 * Holds two lists of top-level audit models for one cost item, one for listings and one for cost
 * tables, and looks up value sets by name, ID path or code. Both lists are created on first add.
 * Each lookup returns null when its list is empty or nothing matches, and compares strings through
 * StringUtil.sameStr.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AuditAnalysisData
{
	//清单数据
	private List<AuditAnalysisModel> listingModels;

	//费用表数据
	private List<AuditAnalysisModel> costTabModels;

	public void setListingModels(List<AuditAnalysisModel> listingModels)
	{
		this.listingModels = listingModels;
	}

	public List<AuditAnalysisModel> getListingModels()
	{
		return listingModels;
	}

	public void setCostTabModels(List<AuditAnalysisModel> costTabModels)
	{
		this.costTabModels = costTabModels;
	}

	public List<AuditAnalysisModel> getCostTabModels()
	{
		return costTabModels;
	}

	public void addListingModel(AuditAnalysisModel model) {
		if(listingModels==null) {
			listingModels=new ArrayList<AuditAnalysisModel>();
		}
		listingModels.add(model);
	}

	public void addCostTabModels(AuditAnalysisModel model) {
		if(costTabModels==null) {
			costTabModels=new ArrayList<AuditAnalysisModel>();
		}
		costTabModels.add(model);
	}

	/**
	 * Returns the first model whose name matches.
	 */
	public AuditAnalysisModel findModelByName(List<AuditAnalysisModel> models, String name) {
		if( CollectionUtil.isEmpty(models) ) {
			return null;
		}
		AuditAnalysisModel result=null;
		for (AuditAnalysisModel model : models) {
			if( StringUtil.sameStr(model.getName(),name) ) {
				result=model;
				break;
			}
		}
		return result;
	}

	/**
	 * Searches the children of every listing model for a matching ID path. The inner break leaves
	 * only the inner loop, so the scan goes on through later models, and the last match found
	 * wins.
	 */
	public ValueSet getListingAuditValueSet(String listingIDPath) {
		if( CollectionUtil.isEmpty(listingModels) ) {
			return null;
		}
		ValueSet result=null;
		for (AuditAnalysisModel model : listingModels) {
			List<AuditAnalysisModel> children=model.getChildrenByClass(AuditAnalysisModel.class);
			if(CollectionUtil.isEmpty(children)) {
				continue;
			}
			for (AuditAnalysisModel child : children) {
				String idPath = child.getAnalysisItem().getIDPath();
				if(StringUtil.sameStr(idPath, listingIDPath)) {
					result=child.getValueSet();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the value set of the first cost-table model whose name equals costTabCode.
	 */
	public ValueSet getCostTabAuditValueSet(String costTabCode) {
		if( CollectionUtil.isEmpty(costTabModels) ) {
			return null;
		}
		ValueSet result=null;
		for (AuditAnalysisModel model : costTabModels) {
			if( StringUtil.sameStr(model.getName(), costTabCode) ) {
				result=model.getValueSet();
				break;
			}
		}
		return result;
	}

	/**
	 * Only the first model named costTabCode is searched for a child whose item code matches. The
	 * outer loop stops after that model even when no child matched, and it also stops when that
	 * model has no children.
	 */
	public ValueSet getCostTabItemAuditValueSet(String costTabCode, String costTabItemCode) {
		if( CollectionUtil.isEmpty(costTabModels) ) {
			return null;
		}
		ValueSet result=null;
		for (AuditAnalysisModel model : costTabModels) {
			if( !StringUtil.sameStr(model.getName(), costTabCode) ) {
				continue;
			}
			List<AuditAnalysisModel> children=model.getChildrenByClass(AuditAnalysisModel.class);
			if(CollectionUtil.isEmpty(children)) {
				break;
			}
			for (AuditAnalysisModel child : children) {
				String code = child.getAnalysisItem().getCode();
				if(StringUtil.sameStr(code, costTabItemCode)) {
					result=child.getValueSet();
					break;
				}
			}
			break;
		}
		return result;
	}



}
