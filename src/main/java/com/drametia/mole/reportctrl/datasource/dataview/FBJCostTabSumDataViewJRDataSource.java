/*
 * Lists a unit project's FBJCostTabSum items as report rows, after passing them through
 * SortSnoUtil.sortSno. Any other owner leaves the data unset, so the report gets no rows.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.SortSnoUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 分部小节汇总<br>
 * </p>
 */
public class FBJCostTabSumDataViewJRDataSource extends DataViewJRDataSource {

	public FBJCostTabSumDataViewJRDataSource(Object owner) {
		super(owner);

		// This runs after the base constructor has built the rows; setFiledNameMap then applies
		// costTabDataDict to every registered viewer, this one included.
		this.registDataViewer(FBJCostTabSum.class, new EasyDataViewer());

		this.setFiledNameMap("costTabDataDict");
	}

	@Override
	public void buildDatas(Object owner) {
		if (!(owner instanceof UnitProject)) {
			return;
		}

		UnitProject curOwner = (UnitProject) owner;
		List<BaseItem> items = curOwner.getUnitFBJCostTabSum();
		SortSnoUtil.sortSno(items);
		this.datas = items;

	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}

}
