/*
 * Exposes flattened cost items to reports: the "comment" field returns the item's remark, and
 * other fields are delegated with the resolved item instead of the raw row.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

public class ZLJECostTabGetterDataViewer extends CostTabGetterDataViewer{

	public static final String COMMENT = "comment";
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(fieldName==null||"".equals(fieldName))
			return null;
		FlatCalcCostItem item = getCalcCostItem(obj);
		if(item==null)
			return null;

		
		if(COMMENT.equals(fieldName)){
			return item.getRemark();
		}
		else{
			return super.getFieldValue(item, fieldName);
		}
	}

}
