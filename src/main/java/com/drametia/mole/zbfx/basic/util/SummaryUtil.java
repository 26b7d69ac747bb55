/*
 * Parses rule condition strings into Match and Rule objects and tests them against the attributes
 * of the XMLStreamReader's current element. checkMatch treats each attribute value as a whole.
 * checkMathToList splits the value on commas and accepts a Match when any piece qualifies. Both
 * pass the value tests to checkEqualsRule and checkContainsRule. getNameByZBMBMC searches nested
 * summaries for a ZBMBMC condition.
 */
package com.drametia.mole.zbfx.basic.util;

import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Rule;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public class SummaryUtil {
	/**
	 * 根据指标名称获取节点名称
	 * @param sumList
	 * @param zbmbmc
	 * @return
	 */
	public static String getNameByZBMBMC(List<Summary> sumList, String zbmbmc) {
		if(CollectionUtil.isEmpty(sumList)) return null;
		
		// Depth-first: each summary is tested before its group, so a parent whose condition fits
		// is preferred to its children.
		for (Summary summary : sumList) {
			if(summary.containsMatch("ZBMBMC", Relation.EQUALS, zbmbmc)) {
				return summary.getName();
			}
			
			String childName = getNameByZBMBMC(summary.getGroup(), zbmbmc);
			
			if(childName != null) return childName;
		}
		
		return null;
	}
	
	/**
	 * 校验Match集合满足需求<br>
	 * 实现逻辑：单个Match，内部Rule集合满足任意一个需求则认为满足条件，
	 * 列表中的所有Match均满足，则认为满足要求。<br>
	 * @param reader
	 * @param matches
	 * @return
	 */
	public static boolean checkMathToList(XMLStreamReader reader, List<Match> matches) {
		if(CollectionUtil.isEmpty(matches)) return true;
		
		Map<String, Integer> attrNames = new HashMap<String, Integer>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			attrNames.put(reader.getAttributeLocalName(i), i);
		}
		
		for (Match match : matches) {
			Integer index = attrNames.get(match.getName());
			// A condition on an attribute the element lacks fails the whole list, even for
			// NO_EQUALS.
			if(index == null) return false;
			
			String value = reader.getAttributeValue(index);
			// Example with rules [B]: under EQUALS, value "A,B" passes on the piece "B"; under
			// NO_EQUALS, piece "A" sets equals but piece "B" then returns false, so every piece
			// must avoid the rules. Any other relation leaves equals false and fails.
			String[] values = value.split(",");
			boolean equals = false;//默认匹配失败
			//两个值域需要拆分
			for (String attrValue : values) {
				List<Rule> rules = match.getRules();
				if(CollectionUtil.isEmpty(rules)) {
					//没有值，则配置成功
					equals = true;
					break;
				}
				
				boolean valueIsDouble = NumberUtil.isDouble(attrValue);
				if(Relation.EQUALS.equals(match.getRelation())) {
					if(checkEqualsRule(attrValue, rules, valueIsDouble)) {
						//包含则配置成功
						equals = true;
						break;
					}
				} else if(Relation.CONTAIN.equals(match.getRelation())) {
					if(checkContainsRule(attrValue, rules, valueIsDouble)) {
						//包含则配置成功
						equals = true;
						break;
					}
				} else if(Relation.NO_EQUALS.equals(match.getRelation())) {
					if(checkEqualsRule(attrValue, rules, valueIsDouble)) {
						//不包含，直接返回false
						return false;
					}
					equals = true;
				}
			}
			
			if(!equals) return false;
		}
		
		return true;
	}
	
	/**
	 * 校验Match满足需求
	 * @param reader
	 * @param matches
	 * @return
	 */
	public static boolean checkMatch(XMLStreamReader reader, List<Match> matches) {
		
		if(CollectionUtil.isEmpty(matches)) return true;
		
		Map<String, Integer> attrNames = new HashMap<String, Integer>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			attrNames.put(reader.getAttributeLocalName(i), i);
		}
		
		for (Match match : matches) {
			Integer index = attrNames.get(match.getName());
			if(index == null) return false;
			
			String value = reader.getAttributeValue(index);
			
			List<Rule> rules = match.getRules();
			// An empty rule list only requires the attribute to exist. A relation other than the
			// three below passes without a test, unlike in checkMathToList.
			if(CollectionUtil.isEmpty(rules)){
				//没有值，则配置成功
				continue; //只需要配置此属性即可
			}
			
			boolean valueIsDouble = NumberUtil.isDouble(value);
			
			if(Relation.EQUALS.equals(match.getRelation())) {
				if(!checkEqualsRule(value, rules, valueIsDouble)) {
					//不满足则匹配失败
					return false;
				}
			} else if(Relation.CONTAIN.equals(match.getRelation())) {
				if(!checkContainsRule(value, rules, valueIsDouble)) {
					//不包含则匹配失败
					return false;
				}
			} else if(Relation.NO_EQUALS.equals(match.getRelation())) {
				if(checkEqualsRule(value, rules, valueIsDouble)) {
					//不包含，直接返回false
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 判断等值 =
	 * @param value
	 * @param rules
	 * @param valueIsDouble
	 * @return
	 */
	public static boolean checkEqualsRule(String value, List<Rule> rules, boolean valueIsDouble) {
		for (Rule rule : rules) {
			//针对数值的特殊处理，
			//数值更具范围，判定范围
			if(rule.isRange()) {
				// Range rules are skipped for non-numeric values, so "abc" never matches a range
				// but can still match a later plain rule by name.
				if(!valueIsDouble) continue;//非数值，不允许范围筛选
				if(rule.contains(value)) {
					//包含则配置成功
					return true;
				}
			} else {
				if(StringUtil.sameStr(value, rule.getName())) {
					//直接匹配值
					//包含则配置成功
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断包含 contain
	 * @param value
	 * @param rules
	 * @param valueIsDouble
	 * @return
	 */
	public static boolean checkContainsRule(String value, List<Rule> rules, boolean valueIsDouble){
		for (Rule rule : rules) {
			//针对数值的特殊处理，
			//数值更具范围，判定范围
			if(rule.isRange()) {
				if(!valueIsDouble) continue;//非数值，不允许范围筛选
				if(rule.contains(value)) {
					//包含则配置成功
					return true;
				}
			} else {
				// Substring test: the value "PVC管道" contains the rule name "管道" and passes; range
				// rules still use numeric containment here.
				if(value.contains(rule.getName())) {
					//直接匹配值
					//包含则配置成功
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 汇总字段配置串分割成字段列表
	 * @param str -- 空值的汇总字段配置串
	 * @return -- 返回汇总字段列表
	 */	
	public static List<String> summarFieldsStr2List(String str) {
		List<String> summaryFields = new ArrayList<String>();
		// Null or empty input gives an empty, modifiable list. Pieces are not trimmed, and
		// String.split drops trailing empty pieces: "a,,b," gives ["a", "", "b"].
		if(StringUtil.isStringEmptyOrNull(str)) {
			return summaryFields;
		}

		String[] fields = str.split(",");
		for (String field : fields) {
			summaryFields.add(field);
		}
		return summaryFields;
	}
	
	/**
	 * 字段配置串分割成字段列表
	 * @param str -- 空值的字段配置串
	 * @return -- 返回字段列表
	 */	
	public static List<String> fieldsStr2List(String str) {
		List<String> fields = new ArrayList<String>();
		if(StringUtil.isStringEmptyOrNull(str)) {
			return fields;
		}
		
		// Example: "a, b" gives ["a", " b"], with the space kept.
		String[] fieldStrs = str.split(",");
		for (String field : fieldStrs) {
			fields.add(field);
		}
		return fields;
	}
	
	/**
	 * Match条件串字符串切割成Match列表
	 * @param str 构造匹配条件串，如：ZBMBMC=[管道] AND WLDWMC=[示例项目部]
	 * @return
	 */
	public static List<Match> matchesStr2List(String str) {
		List<Match> matches = new ArrayList<Match>();
		if(StringUtil.isStringEmptyOrNull(str)) {
			return matches;
		}
		//AND分割
		String[] matchStrs = str.split(" AND ");
		for (String matchStr : matchStrs) {
			//字符串转Match
			Match match = matchStr2Match(matchStr);
			if(match != null) {
				matches.add(match);
			}
		}
		
		return matches;
	}
	
	/**
	 * 字符串生成Match规则<br>
	 * Match规则为字段 (包含（contain）、等值（=）) 值域。<br>
	 * 如：ZBMBMC=[管道]
	 * @param str
	 * @return
	 */
	public static Match matchStr2Match(String str) {
		if(StringUtil.isStringEmptyOrNull(str)) return null;
		
		Relation relation = null;
		// EQUALS is tested first, so a string containing both relation codes is read as EQUALS;
		// NO_EQUALS is never produced here.
		if(str.contains(Relation.EQUALS.getCode())) {//等值
			relation = Relation.EQUALS;
		} else if(str.contains(Relation.CONTAIN.getCode())) {//包含
			relation = Relation.CONTAIN;
		} else {
			return null; //关系判定失败
		}
		
		Match match = new Match();
		match.setRelation(relation);
		
		// The relation code is passed to String.split as a regular expression; text after a second
		// occurrence is ignored, and the name is not trimmed.
		String[] splitStr = str.split(relation.getCode());
		match.setName(splitStr[0]);
		
		if(splitStr.length > 1) {
			String value = splitStr[1].trim();
			// Example: " [a,b] " trims to "[a,b]", the text between the first [ and the last ] is
			// "a,b", and two Rules, a and b, are added. With no value the Match keeps its name but
			// has no rules, which the checks treat as only requiring the attribute.
			if(value.contains("[") && value.contains("]")) {
				value = value.substring(value.indexOf("[") + 1,value.lastIndexOf("]"));
			}
			String[] ruleStrs = value.split(",");
			for (String rule : ruleStrs) {
				match.addRule(new Rule(rule));
			}
			return match;
		}
		return match;
	}
}
