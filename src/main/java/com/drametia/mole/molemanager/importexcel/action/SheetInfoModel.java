/*
 * Carries title names and a per-sheet resume row between imports. ImportExcelUtil reads the resume
 * row before scanning and overwrites it afterwards.
 */
package com.drametia.mole.molemanager.importexcel.action;

import java.util.HashMap;
import java.util.Map;

public class SheetInfoModel {

	// 标题名字
	private String titleName;
	/**
	 * Passed into the SheetContext by importData.
	 */
	private String nextTitleName;
	// 在某个sheet的哪一行进行导入
	private Map<String, Integer> sheetName2Map = new HashMap<>();

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getNextTitleName() {
		return nextTitleName;
	}

	public void setNextTitleName(String nextTitleName) {
		this.nextTitleName = nextTitleName;
	}

	public Map<String, Integer> getSheetName2Map() {
		return sheetName2Map;
	}

	/**
	 * Returns -1 for a sheet never imported. Otherwise it returns the stored value, which is
	 * itself -1 after an import that set no stop row.
	 */
	public Integer getSheetName2Map(String sheetName) {
		if (!sheetName2Map.containsKey(sheetName)) {
			return -1;
		} else {
			return sheetName2Map.get(sheetName);
		}
	}

	public void setSheetName2Map(Map<String, Integer> sheetName2Map) {
		this.sheetName2Map = sheetName2Map;
	}
}
