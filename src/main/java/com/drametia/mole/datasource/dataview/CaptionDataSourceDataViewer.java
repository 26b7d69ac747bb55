/*
 * Resolves display values for Caption rows, answering quantity, name, serial number, total and
 * several fee-total fields itself before trying PSBaseItemGetterHelper and then
 * CaptionGetterDataViewer. Because getTotalValue is overridden here, every fee total the base
 * resolves also goes through this override.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class CaptionDataSourceDataViewer extends CaptionGetterDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Caption caption = (Caption) obj;
		
		// A zero quantity becomes null here instead of the base's empty string. A nonzero quantity
		// matches none of the later checks, so the helper or the base returns it.
		if ("qty".equalsIgnoreCase(fieldName) || "totalqty".equalsIgnoreCase(fieldName)) {
			double qty = caption.getQty();
			if (NumberUtil.doubleIsZero(qty)) {
				return null;
			}
		}
		if ("fxfhj".equalsIgnoreCase(fieldName)) {
			return getTotalValue(caption, "FXF");
		}
		if ("gfhj".equalsIgnoreCase(fieldName)) {
			return getTotalValue(caption, "GF");
		}
		if ("sjhj".equalsIgnoreCase(fieldName)) {
			return getTotalValue(caption, "SJ");
		}
		// isListing is matched case-sensitively and is false for every caption.
		if ("isListing".equals(fieldName)) {
			return false;
		}

		if ("ygsbfhj".equals(fieldName)) {
			return getTotalValue(caption, "YGSBF");
		}
		if ("unit".equals(fieldName)) {
			return caption.getCalcUnit();
		}
		// Returns the plain name, so the base's tag-initial prefix never appears through this
		// viewer.
		if ("name".equalsIgnoreCase(fieldName)) {
			return caption.getName();
		}
		if ("realName".equalsIgnoreCase(fieldName)) {
			return caption.getName();
		}
		if (StringUtil.sameStr("sno", fieldName)) {
			return caption.getsNo();
		}
		if (StringUtil.sameStr(fieldName, "ZJHZ")) {
			return caption.getTotal();
		}
		// Unlike the base, a zero Double from the helper is returned as is rather than turned into
		// null.
		Object data = PSBaseItemGetterHelper.getPSFieldValue(this, caption, fieldName);
		if (data != null) {
			return data;
		}
		return super.getFieldValue(obj, fieldName);
	}

	@Override
	protected Object getTotalValue(CostItem item, String field) {
		Object totalValue = super.getTotalValue(item, field);
		// The base returns "" when the result set has no value for the code. That empty result
		// becomes 0d, so a missing fee total reads as zero.
		if (StringUtil.isEmpty(totalValue)) {
			return 0d;
		}
		return totalValue;
	}
}
