/*
 * Holds an ordered list of unit groups, each mapping a unit to its size in the group's base unit.
 * Built-in mass, length and volume groups are added at class load, and initMappings puts groups
 * from UNIT options in front of them. getSameTypeUnitRatio divides the sizes from the first group
 * holding both units; getFormulaRatio reads only a leading number.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Unit conversions: the ratio a unit with a number ("10m3") puts on a quantity, and ratios between units of one kind. */
public class UnitSyncUtil {

	public static final String UNIT_OPTION_TYPE = "UNIT";

	/**
	 * A leading number with optional decimals, then the rest of the unit in group 3.
	 */
	private static final Pattern NUM_PREFIX = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*(.*)$");

	/**
	 * Shared by all callers; when several groups hold the same pair of units, the earlier group
	 * wins.
	 */
	private static List<Map<String, Double>> unitGroups = new ArrayList<Map<String, Double>>();

	static {
		addGroup(new String[] { "t", "吨", "kg", "千克", "g", "克" }, new double[] { 1000, 1000, 1, 1, 0.001, 0.001 });
		addGroup(new String[] { "km", "千米", "m", "米", "cm", "厘米", "mm", "毫米" },
				new double[] { 1000, 1000, 1, 1, 0.01, 0.01, 0.001, 0.001 });
		addGroup(new String[] { "m3", "立方米", "L", "升" }, new double[] { 1, 1, 0.001, 0.001 });
	}

	private static void addGroup(String[] units, double[] ratios) {
		Map<String, Double> group = new HashMap<String, Double>();
		for (int i = 0; i < units.length; i++) {
			group.put(units[i], Double.valueOf(ratios[i]));
		}
		unitGroups.add(group);
	}

	/** Reads the unit groups of the options of type UNIT: item code is the unit, item name its size in the group's base unit. */
	public static void initMappings(OptionList options) {
		if (options == null) {
			return;
		}
		List<Option> unitOptions = options.getOptionListByType(UNIT_OPTION_TYPE);
		if (unitOptions == null) {
			return;
		}
		for (Option option : unitOptions) {
			Map<String, Double> group = new HashMap<String, Double>();
			for (OptionItem item : option.getOptionItemList()) {
				try {
					// Items whose name is not a number are skipped, and a group left empty is not
					// added.
					group.put(item.getCode(), Double.valueOf(item.getName()));
				} catch (NumberFormatException e) {
					continue;
				}
			}
			if (!group.isEmpty()) {
				// Index 0 puts option groups ahead of the built-in ones, so their sizes take
				// precedence.
				unitGroups.add(0, group);
			}
		}
	}

	/** 1 over the number a unit starts with ("100m2" gives 0.01); 1 for a unit without number. */
	public static double getFormulaRatio(String unit) {
		if (unit == null) {
			return 1d;
		}
		Matcher matcher = NUM_PREFIX.matcher(unit);
		// A bare number such as "10", or a unit not starting with a digit such as "m3", gives 1.
		if (!matcher.matches() || matcher.group(3).length() == 0) {
			return 1d;
		}
		double num = Double.parseDouble(matcher.group(1));
		// A leading 0 gives 1 instead of dividing by zero.
		return num == 0 ? 1d : 1d / num;
	}

	/** How many of unit "to" one "from" makes, when both are of one kind (t to kg gives 1000); 1 otherwise. */
	public static double getSameTypeUnitRatio(String from, String to) {
		if (from == null || to == null || from.equals(to)) {
			return 1d;
		}
		for (Map<String, Double> group : unitGroups) {
			Double f = group.get(from);
			Double t = group.get(to);
			if (f != null && t != null && t.doubleValue() != 0) {
				// mm to m gives 0.001 / 1 = 0.001. Units from different groups, such as kg and m,
				// fall through to 1. Lookups are case-sensitive.
				return f.doubleValue() / t.doubleValue();
			}
		}
		return 1d;
	}
}
