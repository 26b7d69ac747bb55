/*
 * Hides listing rows whose data fully matches the ZB panel, so the grid keeps only mismatching
 * listings and every non-listing element. The filter owns its own ListingCompareCtrl, which is fed
 * by setProject and setKwDialogCenterComposite. setSelCostem must be called before the viewer
 * refreshes. compare looks up both the ZB rows and the current listings by that selected item, not
 * by the parent element passed to select.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * @ClassName: KWListingGridViewerFilter
 * @Description: 造价面板清单树表的过滤器
 */
public class KWListingGridViewerFilter extends ViewerFilter {

	/**
	 * 工程造价清单比对控制
	 */
	private ListingCompareCtrl listingCompareCtrl = new ListingCompareCtrl();
	
	/**
	 * ZB中间数据List面板
	 */
	private KWDialogCenterListingGridComposite kwDialogCenterComposite;

	/**
	 * 当前选择的元素
	 */
	private CostItem selCostem;

	
	/**
	 * @Title: setProject 
	 * @Description: 设置造价对象，以供构造对比控制类使用
	 * @param project
	 */
	public void setProject(Project project) {
		listingCompareCtrl.setProject(project);
	}
	
	/**
	 * @Title: setKwDialogCenterComposite 
	 * @Description: 设置ZB中间数据List面板，以供构造对比控制类使用
	 * @param kwDialogCenterComposite
	 */
	public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {
		listingCompareCtrl.setKwDialogCenterComposite(kwDialogCenterComposite);
		// The panel is kept here as well because compare reads ZB rows from it directly, not only
		// through the control.
		this.kwDialogCenterComposite = kwDialogCenterComposite;
	}
	
	/**
	 * @Title: select 
	 * @Description: 过滤，如果为true显示，如果为false不显示
	 * @param viewer
	 * @param parentElement
	 * @param element
	 * @return
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Inverting the match result keeps mismatching rows visible; the cast means every element
		// in the viewer must be a CostItem.
		return !compare((CostItem) element);
	}

	/**
	 * @Title: compare 
	 * @Description: 判断两个清单是否完成完全一致
	 * @param costItem
	 * @return
	 */
	private boolean compare(CostItem costItem) {
		if (!(costItem instanceof Listing)) {
			return false;
		}
		Listing listing = (Listing) costItem;
		List<CheckZBListingData> zbListingDatas = kwDialogCenterComposite.getZBListingData(selCostem);
		if (CollectionUtil.isEmpty(zbListingDatas)) {
			return false;
		}
		List<Listing> listings = listingCompareCtrl.getCurrentListing(selCostem);
		// Listings and ZB rows are paired by position: the listing at index 2 of the selected
		// item's listings is compared with ZB row 2. A listing not in that list, or past the end
		// of the ZB rows, counts as not matching and stays visible.
		int index = listings.indexOf(listing);
		if (index < 0 || index >= zbListingDatas.size()) {
			return false;
		}
		CheckZBListingData checkZBListingData = zbListingDatas.get(index);
		List<String> compareListing = listingCompareCtrl.compareListing(listing, checkZBListingData);
		// An empty difference list means every checked field matched, so the row is hidden.
		return CollectionUtil.isEmpty(compareListing);
	}

	/**
	 * @Title: setSelCostem 
	 * @Description: 调用者在刷新前调用对该参数进行设置然后调用刷新
	 * @param selCostem
	 */
	public void setSelCostem(CostItem selCostem) {
		this.selCostem = selCostem;
	}

}
