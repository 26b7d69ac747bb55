/*
 * Listing report fed by the children of each spec listing's "FX" item. Numbering, field values and
 * owner handling come from AbstractListingDataViewJRDataSource.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 分部工程清单数据<br>
 * </p>
 */
public class FBListingDataViewJRDataSource extends AbstractListingDataViewJRDataSource {

	public FBListingDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}

	@Override
	protected List<?> getSpecProjectListing(SpecListing spec) {
		CostItem item = (CostItem) spec.getObjectByName("FX");
		return item.getChildren();
	}

	@Override
	public void buildDatas(Object owner) {
		super.buildDatas(owner);
		// Returns once the base class has assigned rows. datas stays null for a null owner, an
		// owner of none of its types, or an item with no spec listings.
		if (this.datas != null) {
			return;
		}

		BaseItem bOwner = (BaseItem) owner;
		bOwner.getChildrenByClass(SpecListing.class);

	}
}
