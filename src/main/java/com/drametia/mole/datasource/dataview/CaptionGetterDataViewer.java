/*
 * Maps grid column names to values of a Caption row. It reads audit difference, remark, unit
 * price, fee totals, a tag-prefixed name, quantity and level label directly from the caption. Any
 * other field goes first to PSBaseItemGetterHelper and then to DispatchCommandDataViwer. Fee
 * totals go through the overridable getTotalValue, which rounds each value to the project's Total
 * precision.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.grid.dataviewer.DispatchCommandDataViwer;
import com.drametia.support.tools.NumberUtil;

public class CaptionGetterDataViewer extends DispatchCommandDataViwer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Caption caption = (Caption) obj;
		// With a BaseAudit, the audit computes the difference. Without one, the whole caption
		// total is reported as the difference.
		if ("audit.totalDiff".equalsIgnoreCase(fieldName)) {
			IAudit audit = caption.getAudit();
			if (audit instanceof BaseAudit) {
				return ((BaseAudit) audit).getTotalDiff(caption);
			}
			return caption.getTotal();
		}

		if ("remark".equalsIgnoreCase(fieldName)) {
			return caption.getCaptionRemark();
		}

		// A zero quantity returns null before any division happens. Otherwise the price is total
		// divided by quantity, for example 1000 / 4 = 250, and is then rounded with the Total
		// precision.
		if ("price".equalsIgnoreCase(fieldName)) {//单价
			double qty = caption.getQty();
			if (NumberUtil.doubleIsZero(qty)) {
				return null;
			}
			Project prj = (Project) caption.getRoot();
			IProjectParam projectParam = prj.getProjectParam();
			IBaseItem owner = caption.getOwner();
			int totalDec = projectParam.getPrecision(owner, "Total");
			// Captions owned by a StepCost take their precision from the StepCostListing.Total
			// setting instead of the owner-specific one.
			if(owner instanceof StepCost){
				totalDec = projectParam.getPrecision("StepCostListing.Total");
			}

			double price = caption.getTotal() / qty;
			return FuncMath.roundFloatTo(price, totalDec);
		}
		if ("rgfhj".equalsIgnoreCase(fieldName)) {//人工费
			return getTotalValue(caption, "RGFHJ");
		}
		if ("clfhj".equalsIgnoreCase(fieldName)) {//材料费
			return getTotalValue(caption, "CLFHJ");
		}
		if ("jxfhj".equalsIgnoreCase(fieldName)) {//机械费
			return getTotalValue(caption, "JXFHJ");
		}
		if ("glfhj".equalsIgnoreCase(fieldName)) {//管理费
			return getTotalValue(caption, "QGF");
		}
		if ("fxfhj".equalsIgnoreCase(fieldName)) {//风险费
			return getTotalValue(caption, "FXF");
		}
		if ("lrhj".equalsIgnoreCase(fieldName)) {//利润
			return getTotalValue(caption, "LR");
		}
		// A non-null tag ID adds its first character in front of the name: tag "Abc" with name
		// "Wall" gives "AWall".
		if ("name".equalsIgnoreCase(fieldName)) {//名称
			StringBuilder sb = new StringBuilder();
			String tagID = caption.getTagID();
			if (tagID != null) {
				sb.append(tagID.charAt(0));
			}
			sb.append(caption.getName());
			return sb.toString();
		}
		// A zero quantity shows as an empty string so the cell stays blank.
		if ("qty".equalsIgnoreCase(fieldName) || "totalqty".equalsIgnoreCase(fieldName)) {
			double qty = caption.getQty();
			if (NumberUtil.doubleIsZero(qty)) {
				return "";
			}
			return qty;
		}
		// Level 0 shows as "部", and any other level as "B" plus the number, so level 2 gives "B2".
		if ("quotaType".equalsIgnoreCase(fieldName)) {
			int level = caption.getLevel();
			if (level == 0) {
				return "部";
			}
			return "B" + level;
		}
		Object data = PSBaseItemGetterHelper.getPSFieldValue(this, caption, fieldName);
		if (data != null) {
			// A Double from the helper that is zero becomes null, so zero values show blank.
			if(data instanceof Double && NumberUtil.doubleIsZero((Double) data)){
				return null;
			}
			return data;
		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * The precision starts at -2 and is replaced by the project's Total precision for the owner
	 * only when the root is a Project. A code with no entry in the result set yields "" instead of
	 * a number.
	 */
	protected Object getTotalValue(CostItem item, String code) {
		int dec = -2;
		IBaseItem root = item.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			dec = project.getProjectParam().getPrecision(item.getOwner(), "Total");
		}
		Double value = item.getResultValueSet().getValue(code);
		if (value == null) {
			return "";
		}
		
		return FuncMath.roundFloatTo(value, dec);
	}
}
