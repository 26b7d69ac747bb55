/*
 * Decides whether the listings under a tree item match the ZB rows shown for it in the center
 * panel. The field-by-field check is done by its CheckZBDataCtrl. setProject writes true for every
 * entry of optionTexts into the map returned by that control's getListingOptions. It adds one
 * extra option when CostQuotaUtil.is17CostQuota accepts the project. The label provider and the
 * grid filter each create their own instance and call compare, compareListing and
 * getCurrentListing.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: ListingCompareCtrl
 * @Description: 工程造价清单比对控制
 */
public class ListingCompareCtrl {

	/**
	 * ZB检验数据控制
	 */
	private CheckZBDataCtrl checkZBDataCtrl;

	/**
	 * 默认清单面板上的清单比对options
	 */
	List<String> optionTexts = CollectionUtil.createList(new String[] {"编码", "名称(含特征)", "单位", "工程量", "单价为0", "多项", "缺项"});
	
	/**
	 * ZB中间数据List面板
	 */
	private KWDialogCenterListingGridComposite kwDialogCenterComposite;
	
	/**
	 * 构造函数
	 */
	public ListingCompareCtrl() {
		this.checkZBDataCtrl = new CheckZBDataCtrl();
	}

	/**
	 * @Title: setProject 
	 * @Description: 设置造价对象
	 * @param project
	 */
	public void setProject(Project project) {
		if (CostQuotaUtil.is17CostQuota(project)) {
			optionTexts.add("主要");
		}
		setCheckOptions(checkZBDataCtrl.getListingOptions());
	}

	/**
	 * @Title: setCheckOptions 
	 * @Description: 设置对比水平时的选项
	 * @param options
	 */
	private void setCheckOptions(Map<String, Boolean> options) {
		for (String text : optionTexts) {
			options.put(text, true);
		}
	}
	
	/**
	 * @Title: compare 
	 * @Description: 比对List面板，判断清单是否与ZB数据一致
	 * @param costItem
	 * @return
	 */
	public boolean compare(CostItem costItem) {
		// Without a panel there is nothing to compare against, so every item counts as matching.
		if (kwDialogCenterComposite==null) {
			return true;
		}
		
		//获取ZB面板数据
		List<CheckZBListingData> zbListingDatas  = kwDialogCenterComposite.getZBListingData(costItem);
		List<Listing> listings = getCurrentListing(costItem);
		
		// Both sides empty is a match; exactly one side empty, or lists of different lengths, is a
		// mismatch.
		if (CollectionUtil.isEmpty(zbListingDatas) && CollectionUtil.isEmpty(listings)) {
			return true;
		}
		if ((CollectionUtil.isEmpty(listings) && !CollectionUtil.isEmpty(zbListingDatas))
				||(!CollectionUtil.isEmpty(listings) && CollectionUtil.isEmpty(zbListingDatas))) {
			return false;
		}
		if (listings.size() != zbListingDatas.size()) {
			return false;
		}
		int size = listings.size();
		// Rows are paired by index, so the same listings in a different order do not match. The
		// first pair with any difference ends the loop with false.
		for (int index = 0;index < size; index++) {
			Listing listing = listings.get(index);
			CheckZBListingData checkZBListingData = zbListingDatas.get(index);
			List<String> result = compareListing(listing, checkZBListingData);
			if (!CollectionUtil.isEmpty(result)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @Title: compareListing 
	 * @Description: 对比清单条目：比较名称加特征
	 * @param listing
	 * @param checkZBListingData
	 * @return
	 */
	public List<String> compareListing(Listing listing, CheckZBListingData checkZBListingData) {
		return checkZBDataCtrl.compareListing(listing, checkZBListingData, true);
	}

	/**
	 * @Title: setKwDialogCenterComposite 
	 * @Description: 设置ZB中间数据List面板
	 * @param kwDialogCenterComposite
	 */
	public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {
		this.kwDialogCenterComposite = kwDialogCenterComposite;
	}

	public List<Listing> getCurrentListing(CostItem costItem) {
		List<Listing> listings = new ArrayList<Listing>();
		// For a Caption the listings come from its related children, keeping their order and
		// skipping children that are not listings. Any other item returns its children of type
		// Listing.
		if (costItem instanceof Caption) {
			Caption caption = (Caption) costItem;
			List<BaseItem> children = caption.getRelatedChildren();
			for (BaseItem child: children) {
				if (!(child instanceof Listing)) {
					continue;
				}
				Listing listing = (Listing)child;
				listings.add(listing);
			}
			return listings;
		}
		return costItem.getChildrenByClass(Listing.class);
	}
}
