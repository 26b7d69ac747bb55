/*
 * Loads Entity objects from a rule XML resource and finds the first with a given name or code, or
 * null.
 */
package com.drametia.mole.zbfx.manager;

import com.drametia.mole.zbfx.manager.converter.RuleUtils;

import java.util.List;

public class Mapper {
	private static String URL = "rule/xml/Rule.xml";
	private List<Entity> lists;
	
	/**
	 * Must run before any lookup. If parsing throws, the stack trace is printed and lists keeps
	 * its earlier value.
	 */
	public void init(){
		try {
			lists = RuleUtils.parse(URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<Entity> getList(){
		return lists;
	}
	
	//根据名称获取对应Entity
	public Entity getEntityByName(String name){
		for(Entity entity : lists){
			if(entity.getName().equals(name)){
				return entity;
			}
		}
		return null;
	}
	//根据Code获取对应Entity
	public Entity getEntityByCode(String code){
		for(Entity entity : lists){
			if(entity.getCode().equals(code)){
				return entity;
			}
		}
		return null;
	}
}
