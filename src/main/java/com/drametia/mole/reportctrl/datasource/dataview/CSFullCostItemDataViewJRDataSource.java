/*
 * Builds full cost item rows from the children of a spec listing's "CS" item, passing the spec
 * listing along to genFullCostItems.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;

import java.util.List;

/**
 * <p>
 * Description:  措施完整费用项的数据表 <br>
 * </p>
 */
public class CSFullCostItemDataViewJRDataSource extends AbstractFullCostItemDataViewJRDataSource {

	public CSFullCostItemDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	protected List<?> getSpecProjectListing(SpecListing spec) {
		CostItem item = (CostItem) spec.getObjectByName("CS");
		return genFullCostItems(spec, item.getChildren());

	}
}
