/*
 * Builds contractor fee summary rows: createRow turns a calc line into a row with no owner or
 * code, and addFrom folds further lines into it, summing the served works' value alongside the
 * base fields.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;

/** The contractor service fees (总承包服务费, ZCBFWF) of a unit project's spec listings. */
public class ContractorCostTabSum extends CostTabSum {

	private double baseValue;

	private String serviceInfo;

	public ContractorCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	/** The value of the works served (项目价值). */
	public double getBaseValue() {
		return baseValue;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		ContractorCostTabSum row = new ContractorCostTabSum(null, null);
		row.fillFrom(line);
		if (line instanceof ContractorCostItem) {
			ContractorCostItem item = (ContractorCostItem) line;
			// A ContractorCostItem supplies its own value and service text; any other line falls
			// back to its base value.
			row.baseValue = item.getValue();
			row.serviceInfo = item.getServiceInfo();
		} else {
			row.baseValue = line.getBaseValue();
		}
		return row;
	}

	@Override
	protected void addFrom(CalcCostItem line) {
		super.addFrom(line);
		// Adds by the same rule as createRow, e.g. lines of 1000 and 500 give 1500; serviceInfo
		// keeps the first line's text.
		baseValue += line instanceof ContractorCostItem ? ((ContractorCostItem) line).getValue() : line.getBaseValue();
	}
}
