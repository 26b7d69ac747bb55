/*
 * Parses and rewrites concrete type codes. Condition names come from the first set of a condition
 * list and part names from an option list, both kept in static fields that initConcreteAdjust sets
 * and the single instance shares. Without that call the names are empty, parts are keyed by
 * position and codes pass through unchanged.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.CondSetList;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Concrete types (砼换算). A concrete material's type code is its kind followed by "-" separated
 * parts, one per concrete condition (碎砾石, 砼强度 ...) in the order of the concrete condition set;
 * the option list gives each part's name.
 */
public class ConcreteAdjustDealer {

	public static final String SEPARATOR = "-";

	private static final ConcreteAdjustDealer INSTANCE = new ConcreteAdjustDealer();

	/**
	 * Static, so a later initConcreteAdjust call changes what every caller sees.
	 */
	private static CondSetList condSetList;

	private static OptionList optionList;

	public static ConcreteAdjustDealer getInstance() {
		return INSTANCE;
	}

	/** Takes the concrete conditions and options read at start-up (either may be missing). */
	public static void initConcreteAdjust(CondSetList conds, OptionList options) {
		condSetList = conds;
		optionList = options;
	}

	/** The condition names, in the order their parts appear in a type code. */
	public List<String> getCondNames() {
		List<String> names = new ArrayList<String>();
		if (condSetList == null || condSetList.getCondSetList().isEmpty()) {
			return names;
		}
		// Only the first condition set is used; any others are ignored.
		CondSet condSet = condSetList.getCondSetList().get(0);
		for (Cond cond : condSet.getCondList()) {
			names.add(cond.getName());
		}
		return names;
	}

	/** Splits a type code into its kind and the parts by condition name (part names from the options where known). */
	public Tuple<String, HashMap<String, String>> pareseMateCtype(String ctype) {
		if (ctype == null || ctype.trim().length() == 0) {
			return null;
		}
		// The separator is used as a regex, and String.split drops trailing empty parts.
		String[] parts = ctype.trim().split(SEPARATOR);
		List<String> names = getCondNames();
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			// Example: "A-1-2" with names [碎砾石, 砼强度] gives kind "A" with 碎砾石 and 砼强度 mapped to the
			// names of options 1 and 2; a third part would be keyed "3".
			String name = i - 1 < names.size() ? names.get(i - 1) : String.valueOf(i);
			values.put(name, partName(name, parts[i]));
		}
		return Tuple.of(parts[0], values);
	}

	private static String partName(String condName, String code) {
		if (optionList == null) {
			return code;
		}
		Option option = optionList.getOptionByName(condName);
		if (option == null) {
			return code;
		}
		// Falls back to the code itself when no option or item matches.
		for (OptionItem item : option.getOptionItemList()) {
			if (code.equals(item.getCode())) {
				return item.getName();
			}
		}
		return code;
	}

	private static String partCode(String condName, String value) {
		if (optionList == null) {
			return value;
		}
		Option option = optionList.getOptionByName(condName);
		if (option == null) {
			return value;
		}
		for (OptionItem item : option.getOptionItemList()) {
			// Accepts either the item's name or its code, and returns the code.
			if (value.equals(item.getName()) || value.equals(item.getCode())) {
				return item.getCode();
			}
		}
		return value;
	}

	/** The type code with the part of one condition replaced (by name or code of the new value). */
	public String replaceCtypePart(String ctype, String condName, String value) {
		if (ctype == null || value == null) {
			return ctype;
		}
		String[] parts = ctype.split(SEPARATOR);
		// An unknown name gives index 0 and a code too short to hold the part gives an index past
		// the end; both return the code unchanged.
		int index = getCondNames().indexOf(condName) + 1;
		if (index <= 0 || index >= parts.length) {
			return ctype;
		}
		parts[index] = partCode(condName, value);
		// Example: replacing 砼强度 in "A-1-2" with a value whose option code is 3 gives "A-1-3".
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			sb.append(SEPARATOR).append(parts[i]);
		}
		return sb.toString();
	}
}
