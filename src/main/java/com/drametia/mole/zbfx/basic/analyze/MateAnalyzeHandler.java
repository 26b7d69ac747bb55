/*
 * Handles XML elements for summaries of type MATERIAL. canProc checks the element name, then
 * matches through SummaryUtil.checkMathToList in place of the base matcher. doAnalyze stops when
 * the summary lists no fields, so no tags are written then. An SLSummary goes to analyzeSL, which
 * converts each listed attribute into the summary's unit and adds it into the result; any other
 * summary uses the base copy.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
* 主纲下人材机分析处理器
*/
public class MateAnalyzeHandler extends SummaryAnalyzeHandler {
	
	public MateAnalyzeHandler(Summary summary) {
		super(summary);
	}

	
	@Override
	public boolean canProc(XMLStreamReader reader) {
		if(StringUtil.sameStr(reader.getLocalName(), getProcNodeName())){
			return SummaryUtil.checkMathToList(reader, summary.getMatches());
		}
		return false;
	}
	@Override
	public void doAnalyze(XMLStreamReader reader) {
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
			// Together the four checks match any attribute whose name contains dw in any letter
			// case; when several match, the last one wins.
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
			// The value must be a number string; the BigDecimal constructor throws
			// NumberFormatException for empty or other text.
			double valueDb = new BigDecimal(value).doubleValue();
			// Scaled by the ratio between the summary's jldw and the element's dw, then rounded to
			// 3 places; e.g. value 2.5 with a ratio of 1000 gives 2500.0.
			valueDb = FuncMath.roundFloatTo(valueDb * UnitSyncUtil.getSameTypeUnitRatio(slSum.getJldw(),dw), 3);
			// Passing a Double makes putJSONField add it onto a numeric value already stored under
			// this field.
			putJSONField(json, field, valueDb);
		}
	}
	

}
