/*
 * Builds full cost item rows from the children of a spec listing's "FX" item, passing the spec
 * listing along to genFullCostItems.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;

import java.util.List;

/**
 * <p>
 * Description:  分部完整费用项的数据表 <br>
 * </p>
 */
public class FBFullCostItemDataViewJRDataSource extends AbstractFullCostItemDataViewJRDataSource {

	public FBFullCostItemDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	protected List<?> getSpecProjectListing(SpecListing spec) {
		CostItem item = (CostItem) spec.getObjectByName("FX");
		return genFullCostItems(spec, item.getChildren());
	}
}
