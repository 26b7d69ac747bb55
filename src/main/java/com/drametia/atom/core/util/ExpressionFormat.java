/*
 * Rewrites a base expression token by token: each name found among the cost table's children
 * becomes that line's name or row number, and every other character is copied unchanged.
 */
package com.drametia.atom.core.util;

import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;

/** Shows a fee line's base expression with the codes of its table's lines as codes, names or row numbers. */
public class ExpressionFormat {
	public enum FormatType {
		CODE, NAME, ROWNO;
	}

	public static String formatExpression(FlatCalcCostItem item, FormatType type) {
		if (item == null) {
			return "";
		}
		CostTab tab = item.getOwnerCostTab();
		return formatExpression(tab, item.getBaseExpression(), type);
	}

	public static String formatExpression(CostTab tab, String expr, FormatType type) {
		if (expr == null) {
			return "";
		}
		// With no table, no type or CODE, the text comes back as it is.
		if (tab == null || type == null || type == FormatType.CODE) {
			return expr;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			// Names start with a letter or underscore and may hold digits, underscores and dots;
			// digits outside a name are copied as they are.
			if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < expr.length() && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_'
						|| expr.charAt(i) == '.')) {
					i++;
				}
				sb.append(formatName(tab, expr.substring(start, i), type));
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the first line whose code matches and uses its zero-based position for the row number.
	 * A null line name, or a code that matches no line such as a function name, gives the code
	 * back.
	 */
	private static String formatName(CostTab tab, String code, FormatType type) {
		List<BaseItem> items = tab.getChildren();
		for (int i = 0; i < items.size(); i++) {
			BaseItem line = items.get(i);
			if (!code.equals(line.getCode())) {
				continue;
			}
			if (type == FormatType.NAME) {
				return line.getName() == null ? code : line.getName();
			}
			return IndexMaintainUtil.getRowNoStr(i);
		}
		return code;
	}
}
