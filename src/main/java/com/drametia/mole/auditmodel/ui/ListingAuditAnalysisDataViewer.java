/*
 * Supplies cell values for the listing analysis grid by mapping column field names to the display
 * names used by AuditAnalysisModel.getValueByName. Zero results become null, so those cells show
 * blank. The two quantity columns are filled only for Listing rows, and the code column shows the
 * listing display code. Any other field falls back to EasyDataViewer.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 类描述：分部措施的核增核减分析的DataViewer
 */
public class ListingAuditAnalysisDataViewer extends EasyDataViewer {

	/**
	 * Static and filled once by the block below. Keys are grid field names and values are the
	 * names passed to getValueByName.
	 */
	private static Map<String, String> fieldMap = new HashMap<String, String>();

	static {
		fieldMap.put("auditQty", "审前工程量");
		fieldMap.put("auditTotal", "审前造价");
		fieldMap.put("qty", "审后工程量");
		fieldMap.put("total", "审后造价");
		fieldMap.put("audit.totalDiff", "核增核减");
		fieldMap.put("addListing", "新增清单");
		fieldMap.put("delListing", "删除清单");
		fieldMap.put("modifyListingQty", "调整清单工程量");
		fieldMap.put("replaceListing", "替换清单");
		fieldMap.put("addQuota", "新增子目");
		fieldMap.put("delQuota", "删除子目");
		fieldMap.put("replaceQuota", "替换子目");
		fieldMap.put("modifyQuotaPrice", "调整子目单价");
		fieldMap.put("modifyQuotaQty", "调整子目工程量");
		fieldMap.put("other", "其它");
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Cast without a check; an object of another type throws ClassCastException.
		AuditAnalysisModel model = (AuditAnalysisModel) obj;
		CostItem analysisItem = model.getAnalysisItem();
		// Case-insensitive match, while fieldMap.get below looks up the exact key.
		if ("auditQty".equalsIgnoreCase(fieldName)
				|| "qty".equalsIgnoreCase(fieldName)) {
			// 审前审后工程量仅显示清单
			if(analysisItem instanceof Listing){
				Double valueByName = model.getValueByName(fieldMap.get(fieldName));
				return zero2Null(valueByName);
			}else{
				// Non-listing rows such as sub-items get a blank quantity cell.
				return null;
			}
		} else if (fieldMap.containsKey(fieldName)) {
			// For example "total" looks up the after-audit cost; 0.0 comes back as null.
			Double value = model.getValueByName(fieldMap.get(fieldName));
			return zero2Null(value);
		} else if ("code".equalsIgnoreCase(fieldName)
				&& analysisItem instanceof Listing) {
			// 清单显示编码
			return analysisItem.getDispCode();
		}

		// Fields not in the map, and "code" for non-listings, use the base viewer.
		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * 如果数字为0，则为空
	 */
	private Double zero2Null(Double value) {
		if (value == null)
			return null;
		// Any value NumberUtil counts as zero gives null, the same as a missing value.
		if (NumberUtil.doubleIsZero(value)) {
			return null;
		}
		return value;
	}

}
