/*
 * Copies fee levels from the cost quota's "造价汇总(结算)" template tab onto the same-named tab of every
 * spec listing in a project. It applies to projects on the 17 quota that are not on the 17XM
 * quota, and only when the stored quota version is below 2.1. Items are paired by code and name,
 * ignoring case.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CostQuota17V2_1Updater extends AbstractCostQuotaUpdater {

	/**
	 * Threshold for compareVersion: a stored quota version numerically below this one needs the
	 * update.
	 */
	private static String COSTQUOTA_VERSION = "2.1";
	/**
	 * Passed to the base constructor, which parses it into main version 8 and sub version 7.
	 */
	private static String VERSION = "8.7";
	
	public CostQuota17V2_1Updater() {
		super(VERSION);
	}

	@Override
	public void updateCostQuota(Project project) {
		if(project == null)
		return;
		   		
		updateZJHZLevel(project);
	}
	
	private void updateZJHZLevel(Project project) {
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings))
			return;
		
		CostQuota costQuota = project.getCostQuota();
		String costTabName = "造价汇总(结算)";
		// The template is looked up under the "SpecListing" key; without it nothing can be copied,
		// so no listing is touched.
		CostTab sCostTab = costQuota.getCostTabByName("SpecListing", costTabName);
		if(sCostTab == null)
			return;
		
		for(SpecListing specListing:speclistings) {
			CostTab costTab = specListing.getCostTabByName(costTabName);
			if(costTab == null)
				continue;

			updateFeeLevel(sCostTab, costTab);
		}
	}
	
	private void updateFeeLevel(CostTab sCostTab,CostTab costTab) {
		List<BaseItem> srcChildren = sCostTab.getChildren();
		List<BaseItem> tgtChildren = costTab.getChildren();
		
		if(CollectionUtil.isEmpty(srcChildren) || CollectionUtil.isEmpty(tgtChildren))
			return;
		
		// Every source item is checked against every target item, so if two source items share a
		// code and name, the later one's level wins.
		for(BaseItem srcBaseItem:srcChildren)
		{
			for(BaseItem tgtBaseItem:tgtChildren)
			{
				if(srcBaseItem instanceof FlatCalcCostItem
						&& tgtBaseItem instanceof FlatCalcCostItem)
				{
					FlatCalcCostItem srcItem = (FlatCalcCostItem)srcBaseItem;
					FlatCalcCostItem tgtItem = (FlatCalcCostItem)tgtBaseItem;
					
					if(StringUtil.sameStrIgnoreCase(srcItem.getCode(), tgtItem.getCode())
							&& StringUtil.sameStrIgnoreCase(srcItem.getName(), tgtItem.getName()))
					{
						tgtItem.setLevel(srcItem.getLevel());
					}
				}
			}
		}
	}

	@Override
	public boolean rightCostQuota(Project project) {
		//17定额，非17XM定额
		if(project.is17CostQuota() && !project.is17XMCostQuota())
			return true;
		
		return false;		
	}

	@Override
	public boolean compareVersion(String version) {
		// True for "2.0" (2.0 < 2.1); false for "2.1" and for "2.10", which parses to the same
		// double.
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}
	
}
