/*
 * Provides an IProgressSettlementService whose every method does nothing: numeric getters return
 * 0, boolean checks return false, object getters return null, and setters and calc methods leave
 * their arguments untouched. It lets code that needs a progress settlement service run without any
 * settlement data. Callers must handle null from the List, String, Boolean and Double getters,
 * since unboxing such a null throws NullPointerException.
 */
package com.drametia.mole.molemanager;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;

import java.util.List;

public class DefaultPSServiceImpl implements IProgressSettlementService {

	public void trans2Audit(BaseItem baseItem, String auditKey) {

	}

	public void trans2Constract(BaseItem baseItem) {

	}

	public double summaryFinishQty(BaseItem baseItem) {
		return 0;
	}

	public double summaryFinishTotal(BaseItem baseItem) {
		return 0;
	}

	public double getFinishRatio(BaseItem item) {
		return 0;
	}

	/**
	 * Returns null, not an empty list, so iterating the result without a check throws
	 * NullPointerException.
	 */
	public List<String> getAuditNames(BaseItem baseItem) {
		return null;
	}

	@Override
	public boolean hasContract(BaseItem item) {
		// Reporting no contract tells callers there is no contract data to read for any item.
		return false;
	}

	public double getContractDoubleProp(BaseItem item, String prop) {
		return 0;
	}

	public boolean addAuditKey(BaseItem baseItem, String auditKey) {
		return false;
	}

	public double getAuditRatio(BaseItem item, String auditKey) {
		return 0;
	}

	public double getPSDoubleProp(BaseItem item, String prop) {
		return 0;
	}

	public double getCurrentRatio(BaseItem item) {
		return 0;
	}

	/**
	 * Leaves costItem and sumPriceValueSet unchanged, so any totals the caller expected to be
	 * filled stay as they were.
	 */
	public void calcTJJC(CostItem costItem, ValueSet sumPriceValueSet,
			String type, CostTab srcCostTab, IProjectParam projParam) {

	}

	public String getCurAuditName(BaseItem baseItem) {
		return null;
	}

	public Boolean isListingLockConstract(Listing listing) {
		return null;
	}

	public void setListingLockConstract(BaseItem item,
			Boolean isListingLockConstract) {

	}

	public Double getTJPrice(BaseItem item) {
		return null;
	}

	public void setTJPrice(BaseItem item, Double tjPrice) {

	}

	public Double getJSPrice(BaseItem item) {
		return null;
	}

	public void setJSPrice(BaseItem item, Double jsPrice) {

	}

	public Boolean isAdjustPrice(BaseItem item) {
		return null;
	}

	public void setAdjustPrice(BaseItem item, Boolean isAdjustPrice) {

	}

	public Double calcTJ(Material mate) {
		return null;
	}

	public void calcCLJC(CostItem costItem, boolean calSJ) {

	}

	public Double getCLJC(Material material, long id, double sj) {
		return null;
	}

	public void cleanAudit(BaseItem baseItem, String auditKey) {

	}

	/**
	 * Unlike the other Double getters, this one returns 0.0, so the coefficient can be unboxed
	 * without a null check.
	 */
	public Double getZdCoef(BaseItem item) {
		return 0.0;
	}

	public void setZdCoef(BaseItem item, Double zdCoef) {

	}

	public Double calcZdcoef(Material material) {
		return null;
	}

	public String getJsSource(Material material) {
		return null;
	}

	public void setJsSource(Material material, String jsSource) {

	}

}
