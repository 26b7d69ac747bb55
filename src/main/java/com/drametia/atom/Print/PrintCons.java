/*
 * All state is static and mutable, with no reset here, so a value set for one print stays in force
 * for every later reader until it is set again. The two switches sit behind accessors, while the
 * other fields are written directly.
 */
package com.drametia.atom.Print;

import java.util.HashMap;
import java.util.Map;

/** Switches and state shared by the report printing of one run. */
public class PrintCons {

	/** Which quantity of a material the material reports print. */
	public enum MATE_QTY_TYPE {
		ALLQTY, SUMQTY, DIRECTQTY, BCPQTY, SPTQTY, JXQTY
	}

	public static String Adjust = "换";

	public static Object costItem;

	public static MATE_QTY_TYPE MateQty = MATE_QTY_TYPE.ALLQTY;

	public static String materialGroupName = "自定义分类材料";

	private static boolean filterEquipment = false;

	private static boolean tbPrint = false;

	private static Map<Object, Double> clzbMap = new HashMap<Object, Double>();

	public static boolean isFilterEquipment() {
		return filterEquipment;
	}

	public static void setFilterEquipment(boolean filter) {
		filterEquipment = filter;
	}

	public static boolean isTBPrint() {
		return tbPrint;
	}

	public static void setTBPrint(boolean print) {
		tbPrint = print;
	}

	/**
	 * Returns the live map, not a copy, so entries a caller puts are seen by every later caller.
	 */
	public static Map<Object, Double> getClzbMap() {
		return clzbMap;
	}
}
