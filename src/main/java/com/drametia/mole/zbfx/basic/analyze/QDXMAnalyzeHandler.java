/*
 * Handles QDXM elements with the base canProc. doAnalyze returns early when no fields are listed,
 * so no tags are written then. An SLSummary is read by analyzeSL; any other summary goes through
 * the base doAnalyze. analyzeSL maps attribute names to indexes, picks the unit attribute, and for
 * each listed field converts the value into the summary's unit and adds it to the shared result.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.CollectionUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
* 清单项目处理器
*/
public class QDXMAnalyzeHandler extends SummaryAnalyzeHandler {

	public QDXMAnalyzeHandler(Summary summary) {
		super(summary);
	}

	@Override
	public void doAnalyze(XMLStreamReader reader){
		JSONObject json = this.getAnaResult();
		if(json == null || summary == null){
			return;
		}
		if(CollectionUtil.isEmpty(summary.getFields())){
			return;
		}
		//分析单要素分析
		if(summary instanceof SLSummary){
			analyzeSL(reader,json);
			return;
		}
		super.doAnalyze(reader);
	}




	protected void analyzeSL(XMLStreamReader reader, JSONObject json) {
		Map<String,Integer> attrNames  = new HashMap<String,Integer>();
		int dwIndex = -1;
		for(int i=0;i<reader.getAttributeCount();i++){
			String name = reader.getAttributeLocalName(i);
			// Any attribute containing dw in any case counts as the unit; the last one found is
			// used, and finding none means nothing is added.
			if((name.contains("dw"))||(name.contains("DW"))||(name.contains("Dw"))||(name.contains("dW"))){
				dwIndex = i;
			}
			attrNames.put(name, i);
		}
		//主纲中没有材料等没有dw
		if(dwIndex < 0){
			return;
		}
		String dw = reader.getAttributeValue(dwIndex);
		//单要素分析
		SLSummary slSum = (SLSummary)summary;
		for(String field : summary.getFields()){
			Integer index = attrNames.get(field);
			if(index == null){
				continue;
			}
			String value = reader.getAttributeValue(index);
			// An empty or non-numeric value is taken as zero.
			double valueDb = 0;
			try {
				valueDb = new BigDecimal(value).doubleValue();
			} catch (NumberFormatException e) {
				valueDb = 0;
			}
			// e.g. "3" with a unit ratio of 0.001 gives 0.003 after rounding to 3 places; the
			// Double then accumulates onto any numeric value already stored under the field.
			valueDb = FuncMath.roundFloatTo(valueDb * UnitSyncUtil.getSameTypeUnitRatio(slSum.getJldw(),dw), 3);
			putJSONField(json, field, valueDb);
		}
	}
}
