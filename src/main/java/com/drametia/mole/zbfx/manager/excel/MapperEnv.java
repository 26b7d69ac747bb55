/*
 * Lets a Mapper entity act as an IScript object. Each variable name is looked up in the entity's
 * formulas, and the formula text is evaluated by a new ZBExprCalc built with the same JSON array
 * and mapper.
 */
package com.drametia.mole.zbfx.manager.excel;

import com.alibaba.fastjson.JSONArray;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.mole.zbfx.manager.Entity;
import com.drametia.mole.zbfx.manager.Mapper;
import com.drametia.mole.zbfx.manager.ZBExprCalc;

public class MapperEnv implements IScript {
	private JSONArray array;
	private Entity entity;
	private Mapper mapper;

	public MapperEnv(JSONArray array, Entity entity, Mapper mapper) {
		this.array = array;
		this.entity = entity;
		this.mapper = mapper;
	}

	@Override
	public Double getValueByName(String name) {
		// A missing entity, or a name with no formula, evaluates to 0.
		if(entity==null){
			return (double) 0;
		}
		String formulas = entity.getFormulas(name);
		if(formulas==null){
			return (double) 0;
		}
		// A new calculator is built for each lookup, so one value's evaluation keeps no state into
		// the next.
		ZBExprCalc calc = new ZBExprCalc(array, mapper);
		return calc.getResult(formulas);
	}

	@Override
	public IScript getObjectByName(String name) {
		
		return null;
	}

	@Override
	public void getVariables(VariableMap varMap) {
		
	}

}
