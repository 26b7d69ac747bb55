/*
 * Declares the progress settlement operations used on items and materials. It covers copying
 * figures into audit or contract form, totals and ratios, settlement prices and coefficients, and
 * price difference calculations. Implementations are obtained through ServiceFactory, as
 * PSConstantUtil.getZdCoef does.
 */
package com.drametia.atom.cost.business.ps.service;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;

import java.util.List;

/** Progress settlement (进度结算): contract figures, finished ratios per period, and settlement prices of items. */
public interface IProgressSettlementService {

	public void trans2Audit(BaseItem baseItem, String auditKey);

	public void trans2Constract(BaseItem baseItem);

	public double summaryFinishQty(BaseItem baseItem);

	public double summaryFinishTotal(BaseItem baseItem);

	public double getFinishRatio(BaseItem item);

	public List<String> getAuditNames(BaseItem baseItem);

	public boolean hasContract(BaseItem item);

	public double getContractDoubleProp(BaseItem item, String prop);

	public boolean addAuditKey(BaseItem baseItem, String auditKey);

	public double getAuditRatio(BaseItem item, String auditKey);

	public double getPSDoubleProp(BaseItem item, String prop);

	public double getCurrentRatio(BaseItem item);

	public void calcTJJC(CostItem costItem, ValueSet sumPriceValueSet, String type, CostTab srcCostTab,
			IProjectParam projParam);

	public String getCurAuditName(BaseItem baseItem);

	public Boolean isListingLockConstract(Listing listing);

	public void setListingLockConstract(BaseItem item, Boolean isListingLockConstract);

	public Double getTJPrice(BaseItem item);

	public void setTJPrice(BaseItem item, Double tjPrice);

	public Double getJSPrice(BaseItem item);

	public void setJSPrice(BaseItem item, Double jsPrice);

	public Boolean isAdjustPrice(BaseItem item);

	public void setAdjustPrice(BaseItem item, Boolean isAdjustPrice);

	public Double calcTJ(Material mate);

	public void calcCLJC(CostItem costItem, boolean calSJ);

	public Double getCLJC(Material material, long id, double sj);

	public void cleanAudit(BaseItem baseItem, String auditKey);

	/**
	 * PSConstantUtil.getZdCoef treats a null result as no value and falls back to the material's
	 * ZD_COEF property.
	 */
	public Double getZdCoef(BaseItem item);

	public void setZdCoef(BaseItem item, Double zdCoef);

	public Double calcZdcoef(Material material);

	public String getJsSource(Material material);

	public void setJsSource(Material material, String jsSource);
}
