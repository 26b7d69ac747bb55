/*
 * Listing report whose rows are the children of each spec listing's "CS" item. The inherited build
 * joins them and numbers their captions, and no report parameters are supplied.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 措施别清单数据构建<br>
 * </p>
 */
public class CSListingDataViewJRDataSource extends AbstractListingDataViewJRDataSource {

	public CSListingDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}

	@Override
	protected List<?> getSpecProjectListing(SpecListing spec) {
		CostItem item = (CostItem) spec.getObjectByName("CS");
		return item.getChildren();
	}
}
