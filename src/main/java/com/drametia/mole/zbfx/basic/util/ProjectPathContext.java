/*
 * Keeps the path of named nodes from the root to the current node as an ordered list of name and
 * attribute-map pairs; putting a name already on the path first cuts the path back to that entry,
 * so lookups by name see the latest attributes.
 */
package com.drametia.mole.zbfx.basic.util;

import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 项目路径上下文<br>
 * 保留项目路径的临时记录，防止多个路径相同。<br>
 * 主要思路为：用栈来保存遍历路径，遇到同名节点时截断后再压入<br>
 */
public class ProjectPathContext {
	private List<Tuple<String,Map<String,String>>> pathData;
	
	public ProjectPathContext() {
		pathData = new ArrayList<Tuple<String,Map<String,String>>>();
	}

	/**
	 * Returns the live list, so changes made through it affect later get and put calls.
	 */
	public List<Tuple<String, Map<String, String>>> getPathData() {
		return pathData;
	}
	
	/**
	 * 保存路径
	 * @param name 节点名
	 * @param value 节点属性
	 */
	public void put(String name, Map<String,String> value){
		if(pathData != null) {
			for (int i = 0; i < pathData.size(); i ++) {
				Tuple<String, Map<String, String>> tuple = pathData.get(i);
				// Example: with path [DWGC, FBGC, QDXM], put FBGC clears from index 1, leaving
				// [DWGC], and then appends the new FBGC; the list shrinks to i, so the loop ends
				// right after a hit.
				if(StringUtil.sameStr(name, tuple.left()))
					pathData.subList(i, pathData.size()).clear();//截断
			}
			pathData.add(Tuple.of(name, value));
		} else {
			pathData = new ArrayList<Tuple<String,Map<String,String>>>();
			pathData.add(Tuple.of(name, value));
		}
	}
	
	/**
	 * 根据节点名称返回路径上下文中的数据
	 * @param name 节点名称
	 * @return
	 */
	public Tuple<String,Map<String,String>> get(String name){
		for (Tuple<String, Map<String, String>> tuple : pathData) {
			if(StringUtil.sameStr(name, tuple.left()))
				return tuple;
		}
		return null;
	}
	
	/**
	 * 获取某个节点的属性值
	 * @param name 节点名
	 * @param attrName 属性名
	 * @return
	 */
	public String getValue(String name, String attrName){
		Tuple<String, Map<String, String>> tuple = get(name);
		if(tuple != null && tuple.right() != null) {
			return tuple.right().get(attrName);
		}
		return null;
	}
}
