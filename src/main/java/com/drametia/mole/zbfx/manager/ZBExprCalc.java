/*
 * Evaluates expression strings to a double against a script environment built from a JSON array
 * and a Mapper; every call reuses the same environment.
 */
package com.drametia.mole.zbfx.manager;

import com.alibaba.fastjson.JSONArray;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.CalcObjEx;
import com.drametia.mole.zbfx.manager.excel.JsonArrayIscript;

public class ZBExprCalc {
	private CalcObjEx co=null;
	private IScript env= null;
	
	public ZBExprCalc(JSONArray json,Mapper mapper){
		
		env = new JsonArrayIscript(json,mapper);
		co=new CalcObjEx();
	}

	public  double getResult(String expr){
		return co.calc(expr, env);
	}
	
}
