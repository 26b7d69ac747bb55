/*
 * Serves as an IScript for expression evaluation over a JSON array. getObjectByName first looks
 * the name up among Mapper entities, by name and then by code, and returns a MapperEnv that
 * evaluates that entity's formulas. Otherwise it returns the first array object whose "name" or
 * "code" field equals the name, wrapped in JsonObjectIscript.
 */
package com.drametia.mole.zbfx.manager.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.mole.zbfx.manager.Entity;
import com.drametia.mole.zbfx.manager.Mapper;

public class JsonArrayIscript implements IScript{
	private String NAME = "name";
	private String CODE = "code";

	private JSONArray jsonArray = null;
	private JSONObject jsonObj = null;
	private Mapper mapper;
	
	public JsonArrayIscript(JSONArray json, Mapper mapper){
		jsonArray = json;
		this.mapper = mapper; 
	}
	@Override
	public Double getValueByName(String name) {
		// Plain variables at this level always evaluate to 0; values come only through
		// getObjectByName.
		return (double) 0;
	}

	@Override
	public IScript getObjectByName(String name) {
		String nameValue = "";
		String codeValue = "";
		JSONObject jsonObject;
		// A null array yields null rather than a wrapper.
		if(jsonArray==null){
			return null;
		}
		Entity entity = mapper.getEntityByName(name);
		if(entity!=null){
			return new MapperEnv(jsonArray, entity, mapper);
		}
		entity = mapper.getEntityByCode(name);
		if(entity!=null){
			return new MapperEnv(jsonArray, entity, mapper);
		}
		// Reset on each call so an earlier match does not carry over; with no match the wrapper
		// holds null, and each of its fields then reads as 0.
		jsonObj = null;
		for(int i=0;i<jsonArray.size();i++){
			// Each element is cast to JSONObject.
			jsonObject = (JSONObject) jsonArray.get(i);
			nameValue = jsonObject.getString(NAME);
			codeValue = jsonObject.getString(CODE);
			if(name.equals(nameValue)||name.equals(codeValue)){
				jsonObj = jsonObject;
				break;
			}
		}
		return new JsonObjectIscript(jsonObj);
	}

	@Override
	public void getVariables(VariableMap varMap) {
		
	}

}
