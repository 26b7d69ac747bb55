/*
 * Supplies StepCost as the type the inherited remark data source filters by.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.StepCost;

/**
 * 阶梯单价的数据源
 */
public class StepCostDataSource extends AbstractRemarkDataSource {

	@Override
	protected Class<?> getFilterType() {
		return StepCost.class;
	}

}
