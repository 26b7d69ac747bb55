/*
 * Three plain properties: the folder name, the code of its total, and the names of its cost tables
 * as strings. The list is stored as given and stays null until set.
 */
package com.drametia.mole.trans.util;

import java.util.List;

/** A cost-table folder of the variable map: its name, its total code and the cost tables it holds. */
public class CostTabType {
	private String name;
	private String sumCode;
	private List<String> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSumCode() {
		return sumCode;
	}

	public void setSumCode(String sumCode) {
		this.sumCode = sumCode;
	}

	public List<String> getItems() {
		return items;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}
}
