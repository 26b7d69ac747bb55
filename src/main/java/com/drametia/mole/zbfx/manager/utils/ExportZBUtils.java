/*
 * Builds the text for a string-valued indicator from a "+"-joined expression and a JSON array of
 * named records. First, getBaseStrExp expands each term through the Mapper's entity formulas,
 * recursing until no term has a formula. Next, pickGCTZExps pulls the terms ending in ".GCTZ" out
 * of that list and condenses their values through GCTZTransfer. Finally, getValueStr looks up each
 * remaining "record.field" term. The private helpers resolve one term or one field formula against
 * the same array, matching records by name or code.
 */
package com.drametia.mole.zbfx.manager.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.manager.Entity;
import com.drametia.mole.zbfx.manager.Mapper;
import com.drametia.mole.zbfx.util.GCTZTransfer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExportZBUtils {

	/**
	 * 获取指标值（获取指标合并表达式的字符串拼接值）<br>
	 * e:"0203标段.xmmc" + "-" + "0203标段.xmbm"
	 * 
	 * @param expr
	 * @param jsonArray
	 * @param mapper
	 * @return
	 */
	public static String getValueStr(String expr, JSONArray jsonArray, Mapper mapper) {
		// An empty or null expression returns an empty string before the Mapper or the array is
		// touched.
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return "";
		}
		List<String> baseExps = getBaseStrExp(expr, mapper);
		StringBuilder sb = new StringBuilder();
		// Must run before the loop: it removes the ".GCTZ" terms from baseExps, so they are not
		// read again as plain fields, and their summary leads the result.
		String gctzStr = pickGCTZExps(baseExps, jsonArray);
		if (!StringUtil.isStringEmptyOrNull(gctzStr)) {
			sb.append(gctzStr);
			sb.append(";");
		}
		for (String baseExp : baseExps) {
			String[] objs = baseExp.split("\\.");
			// Single-part terms, such as constants, add nothing here.
			if (objs.length < 2)
				continue;
			for (Object obj : jsonArray) {
				if (!(obj instanceof JSONObject)) {
					continue;
				}
				JSONObject json = (JSONObject) obj;
				// Only the first record whose "name" equals the prefix is read; "code" is not
				// compared here, unlike appendStrValue.
				if (StringUtil.sameStr(json.getString("name"), objs[0])) {// 有
																			// name
																			// 填入
																			// name
					String field = json.getString(objs[1]);
					if (!StringUtil.isStringEmptyOrNull(field)) {
						sb.append(field);
						sb.append(";");
					}
					break;
				}
			}
		}
		// Drops the trailing ";". Example: terms "A.x" and "B.y" with records {name:A,x:1} and
		// {name:B,y:2} give "1;2".
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * 收集 base表达式集合中 以".GCTZ"结尾的, 并求出投资项目简述
	 * 
	 * @param baseExps
	 * @param jsonArray
	 * @return
	 */
	protected static String pickGCTZExps(List<String> baseExps, JSONArray jsonArray) {
		// The list must be mutable, since matched terms are removed through the iterator.
		if (CollectionUtil.isEmpty(baseExps))
			return "";
		List<String> gctzExps = new ArrayList<String>();
		Iterator<String> it = baseExps.iterator();
		while (it.hasNext()) {
			String exp = it.next();
			if (exp.endsWith(".GCTZ")) {
				it.remove();
				gctzExps.add(exp);
			}
		}
		if (CollectionUtil.isEmpty(gctzExps))
			return "";
		List<String> tzxms = new ArrayList<String>();
		for (String exp : gctzExps) {
			String[] objs = exp.split("\\.");
			if (objs.length < 2)
				continue;
			for (Object obj : jsonArray) {
				if (!(obj instanceof JSONObject)) {
					continue;
				}
				JSONObject json = (JSONObject) obj;
				// Adds the first matching record's "GCTZ" value as it is; a prefix with no
				// matching record adds nothing.
				if (StringUtil.sameStr(json.getString("name"), objs[0])) {// 有
																			// name
																			// 填入
																			// name
					tzxms.add(json.getString("GCTZ"));
					break;
				}
			}
		}
		// All collected values are condensed in one call, so several GCTZ terms give a single
		// summary.
		return GCTZTransfer.collectTZXMs(tzxms.toArray(new String[] {}));
	}

	/**
	 * 获取指标的合并表达式的底层表达式, 不包含ZB == 解析保存, != 解析 返回list
	 * 
	 * @param expr
	 *            表达式(可以是合并表达式)
	 * @param mapper
	 * @return
	 */
	protected static List<String> getBaseStrExp(String expr, Mapper mapper) {
		List<String> baseExps = new ArrayList<String>();// 存储底层表达式(不含ZB)
		// Terms are split on "+" and "." without trimming, so spaces become part of the names
		// compared.
		String[] exps = expr.split("\\+");
		for (String exp : exps) {
			String[] objs = exp.split("\\.");
			Entity entity = mapper.getEntityByName(objs[0]);
			if (entity == null) {
				// The code is tried only when no entity has that name.
				entity = mapper.getEntityByCode(objs[0]);
			}
			if (entity == null || objs.length == 1) {// ZB 或 常数不加前缀标签
				baseExps.add(exp);
			} else {
				// Example: if entity P defines a as "Q.b+Q.c" and Q has no formulas for b or c,
				// "P.a" expands to ["Q.b","Q.c"].
				String formula = entity.getFormulas(objs[1]);
				if (StringUtil.isStringEmptyOrNull(formula)) {// null则装入当前表达式
					baseExps.add(exp);
				} else { // 有表达式 则解析
					baseExps.addAll(getBaseStrExp(formula, mapper));
				}
			}
		}
		return baseExps;
	}

	/**
	 * With an entity, each term of the field's formula contributes the non-empty "GCTZ" value of
	 * its first record matched by name or code, all condensed into one summary; without an entity,
	 * the term's own value is appended.
	 */
	private static String getGCTZStrValue(JSONArray jsonArray, String[] objs, Entity entity) {
		StringBuilder sb = new StringBuilder();
		if (entity != null) {
			List<String> tzxms = new ArrayList<String>();
			String formula = entity.getFormulas(objs[1]);
			// A field with no formula yields an empty string rather than the field's own value.
			if (formula == null) {
				return sb.toString();
			}
			String[] children = formula.split("\\+");
			for (String child : children) {
				String[] items = child.split("\\.");
				for (Object obj : jsonArray) {
					if (!(obj instanceof JSONObject)) {
						continue;
					}
					JSONObject json = (JSONObject) obj;
					if (StringUtil.sameStr(items[0], json.getString("name"))
							|| StringUtil.sameStr(items[0], json.getString("code"))) {
						if (!StringUtil.isStringEmptyOrNull(json.getString("GCTZ"))) {
							tzxms.add(json.getString("GCTZ"));
						}
						break;
					}
				}
			}
			sb.append(GCTZTransfer.collectTZXMs(tzxms.toArray(new String[] {})));
		} else {
			appendStrValue(jsonArray, sb, objs);
		}
		return sb.toString();
	}

	private static String getCommStrValue(JSONArray jsonArray, String[] objs, Entity entity) {
		StringBuilder sb = new StringBuilder();
		if (entity == null) { // 非实体项(如:直接填写数值)
			appendStrValue(jsonArray, sb, objs);
		} else {
			// A single-part term that names an entity yields an empty string.
			if (objs.length > 1) {
				String formula = entity.getFormulas(objs[1]);
				if (formula == null) {
					return sb.toString();
				}
				// Values of the formula's terms are appended back to back, with no separator.
				String[] children = formula.split("\\+");
				for (String child : children) {
					String[] items = child.split("\\.");
					appendStrValue(jsonArray, sb, items);
				}
			}
		}
		return sb.toString();
	}

	private static void appendStrValue(JSONArray jsonArray, StringBuilder sb, String[] objs) {
		for (Object obj : jsonArray) {
			if (!(obj instanceof JSONObject)) {
				continue;
			}
			JSONObject json = (JSONObject) obj;
			// Stops at the first record whose name or code equals the prefix.
			if (StringUtil.sameStr(objs[0], json.getString("name"))
					|| StringUtil.sameStr(objs[0], json.getString("code"))) {// 有
																				// name
																				// 填入
																				// name
				if (objs.length > 1) {
					sb.append(json.getString(objs[1]));
				} else if (objs.length == 1) {
					// A one-part term reads the key equal to the term itself from the matched
					// record.
					sb.append(json.getString(objs[0]));
				}
				break;
			}
		}
	}
}
