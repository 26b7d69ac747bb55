/*
 * Holds one rule in a rule tree: its code, name, node, match conditions, the field and summary
 * field lists, and its child rules. The field and summary lists can be read and written either as
 * lists or as comma-joined strings, so the string forms round-trip, for example "a,b" becomes [a,
 * b] and then "a,b" again. Child rules are added through addItem, which creates the list on first
 * use.
 */
package com.drametia.mole.zbfx.action.check;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Rule {
	// 附加代码
	private String code;
	// 规则名称
	private String name;
	// 分类名称
	private String node;
	// 匹配条件
	private List<Match> matches;
	// 取字段组
	private List<String> fields;
	// 合计字段组
	private List<String> sumary;
	// 孩子规则
	private List<Rule> items;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public List<Match> getMatches() {
		return matches;
	}

	public void setMatches(List<Match> matches) {
		this.matches = matches;
	}

	public List<String> getFields() {
		return fields;
	}

	/**
	 * Builds the string by adding a comma after each entry and then cutting the last character, so
	 * ["a","b"] gives "a,b," and then "a,b"; a null or empty list gives "".
	 */
	public String getFieldsStr() {
		String fieldsStr = "";
		if (!CollectionUtil.isEmpty(fields)) {
			for (String string : fields) {
				fieldsStr = fieldsStr + string + ",";
			}
		}
		if (fieldsStr.length() > 0) {
			fieldsStr = fieldsStr.substring(0, fieldsStr.length() - 1);
		}
		return fieldsStr;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	/**
	 * Always puts a new list in place of the old one, so a list passed earlier to setFields(List)
	 * is no longer changed; null or empty input leaves an empty, non-null list, and split drops
	 * trailing empties, so "a,b," gives [a, b].
	 */
	public void setFields(String fieldsStr) {

		fields = new ArrayList<String>();
		if (StringUtil.isEmpty(fieldsStr)) {
			fields.clear();
			return;
		}
		String[] fieldC = fieldsStr.split(",");

		fields.addAll(Arrays.asList(fieldC));

	}

	public List<String> getSumary() {
		return sumary;
	}

	/**
	 * Joins the same way as getFieldsStr, so ["x"] gives "x".
	 */
	public String getSumaryStr() {
		String sumaryStr = "";
		if (!CollectionUtil.isEmpty(sumary)) {
			for (String string : sumary) {
				sumaryStr = sumaryStr + string + ",";
			}
		}
		if (sumaryStr.length() > 0) {
			sumaryStr = sumaryStr.substring(0, sumaryStr.length() - 1);
		}
		return sumaryStr;
	}

	public void setSumary(List<String> sumary) {
		this.sumary = sumary;
	}

	/**
	 * Parses the same way as setFields(String).
	 */
	public void setSumary(String sumaryStr) {
		sumary = new ArrayList<String>();
		if (StringUtil.isEmpty(sumaryStr)) {
			sumary.clear();
			return;
		}
		String[] sumaryC = sumaryStr.split(",");
		sumary.addAll(Arrays.asList(sumaryC));
	}

	public List<Rule> getItems() {
		return items;
	}

	public void setItems(List<Rule> items) {
		this.items = items;
	}

	/**
	 * The list is created before the null check, so even a rejected null item leaves items
	 * non-null; the same rule can be added more than once.
	 */
	public void addItem(Rule item) {
		if (items == null) {
			items = new ArrayList<Rule>();
		}
		if (item != null) {
			items.add(item);
		} else {
			throw new RuntimeException("加入的rule对象为空");
		}

	}
}
