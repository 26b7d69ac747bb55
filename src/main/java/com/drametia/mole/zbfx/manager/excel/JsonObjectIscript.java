/*
 * Exposes one JSON object's fields as numeric variables. A missing object, a missing or empty
 * field, or text that NumberUtil.isDouble rejects gives 0 instead of an error. There are no nested
 * objects here, so getObjectByName always returns null.
 */
package com.drametia.mole.zbfx.manager.excel;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class JsonObjectIscript implements IScript{
	private JSONObject jsonObj = null;
	
	public JsonObjectIscript(JSONObject jsonObj){
		this.jsonObj = jsonObj;
	}
	@Override
	public Double getValueByName(String name) {
		if(jsonObj==null){
			return (double) 0;
		}
		String value = jsonObj.getString(name);
		if(StringUtil.isStringEmptyOrNull(value)){
			return (double) 0;
		}
		if(NumberUtil.isDouble(value)){
			return Double.valueOf(value);
		}
		
		return (double) 0;
	}

	@Override
	public IScript getObjectByName(String name) {
		return null;
	}

	@Override
	public void getVariables(VariableMap varMap) {
		
	}

}
