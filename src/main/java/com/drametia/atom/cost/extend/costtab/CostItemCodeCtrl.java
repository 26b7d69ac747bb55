/*
 * Turns free text, or the spelling of a name, into an upper-case code of letters, digits and
 * underscores, then makes it unique within the bound cost table. genCode and getCodeByInput both
 * feed genCodeByInputCode. That method filters the text, prefixes the default when the result
 * would be empty, a function name or start with a digit, and appends a counter until no item of
 * the table uses it. The table can be swapped with setCostTab between calls; with no table, no
 * code counts as used.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.comm.util.WordToSpell;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;

import java.util.Arrays;
import java.util.List;

/** Makes codes (费用代号) for the lines of a cost table: from a name or a given code, free of clashes and of function names. */
public class CostItemCodeCtrl {

	/**
	 * Matched after trimming and upper-casing, so "round" and " Max " are both treated as function
	 * names.
	 */
	private static final List<String> FUNCTION_NAMES = Arrays.asList(new String[] { "ROUND", "ABS", "INT", "MAX", "MIN", "IF" });

	private static final String DEFAULT_CODE = "FY";

	private FlatCostTab costTab;

	public CostItemCodeCtrl(FlatCostTab costTab) {
		this.costTab = costTab;
	}

	public void setCostTab(FlatCostTab costTab) {
		this.costTab = costTab;
	}

	/**
	 * Characters outside ASCII letters, digits and underscore are dropped rather than replaced, so
	 * "a-b 1" becomes "AB1"; null gives an empty string.
	 */
	public String codeFillter(String code) {
		if (code == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (char c : code.trim().toCharArray()) {
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
				result.append(Character.toUpperCase(c));
			}
		}
		return result.toString();
	}

	public boolean isFunctionStr(String code) {
		return code != null && FUNCTION_NAMES.contains(code.trim().toUpperCase());
	}

	private boolean isUsed(String code) {
		if (costTab == null) {
			return false;
		}
		for (BaseItem item : costTab.getChildItemByClass(BaseItem.class)) {
			if (code.equalsIgnoreCase(item.getCode())) {
				return true;
			}
		}
		return false;
	}

	public String genCodeByInputCode(String inputCode) {
		String base = codeFillter(inputCode);
		// Example: "12" becomes "FY12" and "if" becomes "FYIF", so no code starts with a digit or
		// equals a function name.
		if (base.length() == 0 || isFunctionStr(base) || Character.isDigit(base.charAt(0))) {
			base = DEFAULT_CODE + base;
		}
		String code = base;
		int index = 1;
		// The counter starts at 1 and is appended to the unchanged base, so with "FY" and "FY1"
		// taken the result is "FY2"; clashes are found case-insensitively.
		while (isUsed(code)) {
			code = base + index;
			index++;
		}
		return code;
	}

	public String genCode(String name) {
		return genCodeByInputCode(name == null ? "" : WordToSpell.getFirstLetter(name));
	}

	public String getCodeByInput(FlatCalcCostItem item, String inputCode) {
		if (inputCode == null || inputCode.trim().length() == 0) {
			return genCode(item.getName());
		}
		return genCodeByInputCode(inputCode);
	}
}
