/*
 * Cuts preview data down to one row when it holds project-level objects. Only the first element's
 * type is checked; if it is one of the five listed types, a new list containing just that element
 * is returned, and otherwise the input passes through.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.reportctrl.model.SpecListingReportModel;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 选套报表用于预览报表的数据源过滤实例
 * <p>
 * 工程类数据只保留第一个数据
 */
public class SelectRptPreviewDSFilter implements ICustomedDSFilter {

	@Override
    public Collection<?> filterDataSource(Collection<?> datas) {
		// Null or empty input is returned as is.
		if (CollectionUtil.isEmpty(datas)) {
			return datas;
		}
		Iterator<?> iterator = datas.iterator();
		Object next = iterator.next();
		if (!(next instanceof Project) && !(next instanceof SubProject)
				&& !(next instanceof UnitProject)
				&& !(next instanceof SpecListing)
				&& !(next instanceof SpecListingReportModel)) {
			return datas;
		}
		List result = new ArrayList();
		result.add(next);
		return result;
	}

}
