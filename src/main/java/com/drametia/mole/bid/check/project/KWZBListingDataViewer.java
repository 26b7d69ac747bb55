/*
 * Supplies grid cell values for ZB listing rows and their parent ZB data rows, overriding two
 * field names and falling back to the base viewer for every other field.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

/**
 * @ClassName: KWZBListingDataViewer
 * @Description: ZB清单编码与名称列表显示器
 */
public class KWZBListingDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// A null or empty field name yields null before any type checks.
		if (fieldName == null || "".equals(fieldName)) {
			return null;
		}
		Object element = obj;
		if (element instanceof CheckZBListingData) {
			CheckZBListingData model = (CheckZBListingData) element;
			if ("nameAndFeature".equalsIgnoreCase(fieldName)) {
				return getFullName(model);
			} else if ("main".equalsIgnoreCase(fieldName)) {
				// The main flag shows as a check mark or an empty cell.
				return model.isMain() ? "√" : "";
			}
		} else if (element instanceof CheckZBData) {
			CheckZBData checkZBData = (CheckZBData) element;
			if ("nameAndFeature".equalsIgnoreCase(fieldName)) {
				return checkZBData.getName();
			}
		}
		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * @Title: getFullName 
	 * @Description: 获取全名
	 * @param model
	 * @return
	 */
	private String getFullName(CheckZBListingData model) {
		StringBuffer sb = new StringBuffer();
		if (model.getName() != null) {
			sb.append(model.getName());
		}
		String feature = model.getFeature();
		if (!StringUtil.isStringEmptyOrNull(feature)) {
			// Double slashes are removed from the feature text, which is then placed on a new line
			// after the name; for name A and feature x//y the cell reads A, CRLF, xy.
			if (feature.contains("//")) {
				feature = feature.replaceAll("//", "");
			}
			sb.append("\r\n").append(feature);
		}
		return sb.toString();
	}

}
