/*
 * Supplies report fields for FullCostItem rows. It first resolves the underlying cost item through
 * DataSouceHelper; if that yields nothing, every field, known or not, is null. Names, codes and
 * units come from that item, and totals come from the full item. Price divides the total by the
 * item's quantity at project precision. Each cost component is turned into a per-unit value by
 * dividing its named total by the quantity. Objects that are not FullCostItem go straight to the
 * base lookup.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.reportctrl.datasource.dataview.DataSouceHelper;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class FullCostItemGetterDataViewer  extends EasyDataViewer {

	/**
	 * Field names match exactly. Fields that cast to Quota (unit, qty and every per-unit
	 * component) assume the resolved item is a Listing or a Quota, and throw ClassCastException
	 * otherwise.
	 */
	public Object getFieldValue(Object obj, String fieldName) {
		
		if(obj instanceof FullCostItem) {
			
			FullCostItem fullCostItem = (FullCostItem)obj;
			
			CostItem costItem = DataSouceHelper.getCostItem(fullCostItem);
			if(costItem == null) {
				return null;
			}
			
			// A Listing uses its display serial, and a Quota gets a line number from
			// DataSourceDataViewerUtil; any other item type falls through to the base lookup.
			if("sno".equals(fieldName)) { // 序号
				if(costItem instanceof Listing) {
					return ((Listing)costItem).getDispSNo();
				}
				else if(costItem instanceof Quota) {
					return DataSourceDataViewerUtil.getLineNum((Quota)costItem);
				}
			}
			else if("bh".equals(fieldName)) { // 编号
				return costItem.getDispCode();
			}
			else if("unit".equals(fieldName)) { // 单位
				return costItem instanceof Listing ? 
					((Listing)costItem).getCalcUnit() : ((Quota)costItem).getCalcUnit();
			}
			else if("name".equals(fieldName)) { // 项目名称
				return getReportName(costItem);
			}
			else if("isListing".equals(fieldName)) { // 是否清单
				return costItem instanceof Listing;
			}
			else if("qty".equals(fieldName)) { // 工程量
				return getQty(costItem);
			}
			else if("price".equals(fieldName)) { // 单价
				// Unit price is derived from the full item's total, not read from the cost item.
				return calcCostPrice(costItem, fullCostItem.getTotal());
			}
			else if("total".equals(fieldName)) { // 合价
				return fullCostItem.getTotal();
			}
			else if("rgf".equals(fieldName)) { // 人工费
				// Component columns are per unit of quantity, e.g. RGFHJ 500 over quantity 4 gives
				// 125.
				return getValueByName(fullCostItem,"RGFHJ",getQty(costItem));
			}
			else if("clf".equals(fieldName)) { // 材料费
				return getValueByName(fullCostItem,"CLFHJ",getQty(costItem));
			}
			else if("ygsbf".equals(fieldName)) { // 主材费
				return getValueByName(fullCostItem,"YGSBF",getQty(costItem));
			}
			else if("jjf".equals(fieldName)) { // 机械费
				return getValueByName(fullCostItem,"JXFHJ",getQty(costItem));
			}
			else if("qgf".equals(fieldName)) { // 管理费
				return getValueByName(fullCostItem,"QGF",getQty(costItem));
			}
			else if("fxf".equals(fieldName)) { // 风险费
				return getValueByName(fullCostItem,"FXF",getQty(costItem));
			}
			else if("lr".equals(fieldName)) { // 利润
				return getValueByName(fullCostItem,"LR",getQty(costItem));
			}
			else if("gf".equals(fieldName)) { // 规费
				return getValueByName(fullCostItem,"GF",getQty(costItem));
			}
			else if("sj".equals(fieldName)) { // 税金
				return getValueByName(fullCostItem,"SJ",getQty(costItem));
			}
			else if("csxmf".equals(fieldName)) { // 措施项目费
				return getValueByName(fullCostItem,"CSHJ",getQty(costItem));
			}
			else if("qtxmf".equals(fieldName)) { // 其他项目费
				return getValueByName(fullCostItem,"QTHJ",getQty(costItem));
			}
			
			return super.getFieldValue(obj, fieldName);
		}
		else {
			return super.getFieldValue(obj, fieldName);
		}
	}
	
	/**
	 * Returns null when the name has no value. At zero quantity it returns the raw total rather
	 * than dividing; otherwise it returns value/qty passed through FuncMath.roundFloatTo with -2.
	 */
	private static Double getValueByName(FullCostItem fullCostItem,String name,double qty) {
		Double value = fullCostItem.getValueByName(name);
		if(value == null) {
			return null;
		}
		else if(NumberUtil.doubleIsZero(qty)) {
			return value;
		}
		else {
			return FuncMath.roundFloatTo(value / qty, -2);
		}
	}
	
	/**
	 * Anything that is not a Listing is cast to Quota.
	 */
	private double getQty(CostItem costItem) {
		return costItem instanceof Listing ? ((Listing)costItem).getQty() : ((Quota)costItem).getQty();
	}
	
	/**
	 * Returns 0 when quantity is zero or the root is not a Project. Rounding precision is the
	 * project's "Total" precision for the owner, replaced by "StepCostListing.Total" when the
	 * owner is a StepCost. e.g. total 1000 and quantity 4 give 250.
	 */
	private Object calcCostPrice(CostItem costItem,double total) {
		
		double qty = getQty(costItem);
		if(NumberUtil.doubleIsZero(qty)) {
			return 0d;
		}
		
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)) {
			return 0d;
		}
		
		Project prj = (Project)root;
		IProjectParam projectParam = prj.getProjectParam();
		
		IBaseItem owner = costItem.getOwner();
		int totalDec = projectParam.getPrecision(owner, "Total");
		
		if(owner instanceof StepCost) {
			totalDec = projectParam.getPrecision("StepCostListing.Total");
		}
		
		return FuncMath.roundFloatTo(total/qty, totalDec);
	}
	
	/**
	 * A Listing with a non-empty feature gets it on a new line after CRLF, e.g. name "Wall" and
	 * feature "C30" give "Wall\r\nC30"; quotas give the bare name.
	 */
	private Object getReportName(CostItem costItem) {
		
		if(costItem instanceof Listing) {
			
			String featureStr = ((Listing)costItem).getFeature();
			
			return costItem.getName() + (StringUtil.isEmpty(featureStr) ? 
					"" : "\r\n" + featureStr);
		}
		else {
			return costItem.getName();
		}
	}
}
