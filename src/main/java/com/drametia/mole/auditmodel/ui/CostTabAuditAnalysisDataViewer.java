/*
 * Renders AuditAnalysisModel rows for the cost-table analysis grid. Known internal codes in the
 * name column are shown as display labels, and the "audit.totalDiff" column shows the value named
 * "核增核减" with zero left blank. Every other field is read by the base EasyDataViewer.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.Map;

public class CostTabAuditAnalysisDataViewer extends EasyDataViewer {
	
	private Map<String,String> map;
	
	public CostTabAuditAnalysisDataViewer(){
		initMap();
	}
	
	private void initMap(){
		map = new HashMap<String,String>();
		map.put("QT", "其他项目费");
		map.put("GF", "规费");
		map.put("ZJHZ", "造价汇总");
		map.put("StepCost", "措施项目费");
	}
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		AuditAnalysisModel model = (AuditAnalysisModel)obj;
		// Field names match regardless of case; a name not in the map falls through to the base
		// viewer.
		if(fieldName.equalsIgnoreCase("name")&&map.containsKey(model.getName())){
			return map.get(model.getName());
		}else if(fieldName.equalsIgnoreCase("audit.totalDiff")){
			return zero2Null(model.getValueByName("核增核减"));
		}
	
		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * 将数字0转换为为空的NULL
	 * @param value
	 * @return
	 */
	private Double zero2Null(Double value){
		// Example: 0.0 becomes null and shows as an empty cell, while 3.5 is returned unchanged.
		if(value == null)
			return null;
		if(NumberUtil.doubleIsZero(value))
			return null;
		
		return value;
	}
}
