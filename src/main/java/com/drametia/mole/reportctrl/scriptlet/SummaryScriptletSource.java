/*
 * Provides the static helpers and the per-row hook that report expressions call to fill, format
 * and compute values. Before each detail row, beforeDetailEval replaces null Double and String
 * fields with 0.0 and "" through setFieldValue. Most number formatters first round with
 * FuncMath.roundFloatTo and then pass the result to StringUtil.formatDecimalByDef.
 * reBuildCostTabSumExpr turns an expression of cost-table codes into one of sno values through
 * splitCodeExpr, code2SnoExpr and filtSno. formatQuotaQty, getSurveyValue and getSBFByLevel read
 * the current item from PrintCons.costItem and its root Project, so that item must be set before
 * the report calls them; the flag helpers read GlobalParams.
 */
package com.drametia.mole.reportctrl.scriptlet;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.dataview.format.PrecisionFormat;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.fill.JRFillField;

public class SummaryScriptletSource extends JRDefaultScriptlet {

	/**
	 * Default of five decimal places for formatNum2String, formatZero2Null and add2NumsString; a
	 * parameter and a local variable elsewhere reuse the name dec and hide this field.
	 */
	private static int dec = 5;

	/**
	 * Four decimal places, used by both percentage formatters.
	 */
	private static int dec4 = 4;

	/**
	 * Two decimal places, used only by formatNum2StringIndec2.
	 */
	private static int dec2 = 2;

	/**
	 * Sets defaults so that report expressions can use fields without null checks: a null field
	 * declared as Double becomes 0.0 and a null String field becomes "". Fields of other classes
	 * keep null.
	 */
	@Override
	public void beforeDetailEval() throws JRScriptletException {
		super.beforeDetailEval();
		// fieldsMap is inherited from the scriptlet base class; when it is null there is nothing
		// to fill.
		if (fieldsMap == null)
			return;
		for (String fieldName : fieldsMap.keySet()) {
			JRFillField field = fieldsMap.get(fieldName);
			if (field.getValue() == null && field.getValueClass() == Double.class)
				setFieldValue(fieldName, new Double(0.0D));
			else if (field.getValue() == null && field.getValueClass() == String.class)
				setFieldValue(fieldName, "");
		}

	}

	/**
	 * Returns a one-element list holding 1, built through CollectionUtil.createList.
	 */
	public static List<Integer> createOneList() {
		return CollectionUtil.createList(new Integer[] { new Integer(1) });
	}

	public static double formatNumToPrecision(double number, int precision) {
		return FuncMath.roundFloatTo(number, precision);
	}

	/**
	 * A null number gives "", not "0". Otherwise the value is rounded to dec places before the
	 * default decimal formatting.
	 */
	public static String formatNum2String(Number number) {
		if (number != null) {
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(number.doubleValue(), dec));
		} else {
			return "";
		}
	}

	/**
	 * Example with codes A and B found as sno "1" and "2" and C not found: "A+B-C" splits into
	 * [A,+,B,-,C], maps to [1,+,2,-,null], joins to "1+2-null", splits on +- into [1,+,2,-,null],
	 * and filtSno drops "null" with its "-", giving "1+2". A term such as "2*null" is dropped
	 * whole, because the second split does not cut at * or /. Empty input or an empty collection
	 * returns "" before the active project is touched.
	 */
	public static String reBuildCostTabSumExpr(String codeExpr, Collection<?> costTabSums) {
		String snoExpr = "";
		if (StringUtil.isStringEmptyOrNull(codeExpr) || CollectionUtil.isEmpty(costTabSums))
			return snoExpr;
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		// When IS_CALC_JG is false, the substrings "-OTHJGCL" and "-QTJGSBHJ" are removed so those
		// codes never reach the lookup.
		boolean calcJG = project.getProjectParam().getBoolParam("IS_CALC_JG");
		if (!calcJG) {
			codeExpr = codeExpr.replaceAll("-OTHJGCL", "").replaceAll("-QTJGSBHJ", "");
		}
		String splitTag = "+-*/×÷^";
		List<String> splitCodeExpr = splitCodeExpr(codeExpr, splitTag);
		List<String> code2SnoExpr = code2SnoExpr(costTabSums, splitCodeExpr);
		StringBuilder sb = new StringBuilder();
		for (String str : code2SnoExpr) {
			sb.append(str);
		}
		// The second split cuts only at + and -, so each token is either a sign or a whole term
		// that may still hold * / × ÷ ^.
		splitTag = "+-";
		splitCodeExpr.clear();
		splitCodeExpr = splitCodeExpr(sb.toString(), splitTag);
		List<String> pureSnoTagList = filtSno(splitCodeExpr);
		sb.delete(0, sb.length());
		for (String str : pureSnoTagList) {
			sb.append(str);
		}
		return StringUtil.isStringEmptyOrNull(sb.toString()) ? "" : sb.toString();
	}

	/**
	 * Blank tokens are skipped. A token containing "null" is not kept, and the entry before it,
	 * normally its sign, is removed, but only when the list already holds more than one entry.
	 */
	private static List<String> filtSno(List<String> splitCodeExpr) {
		List<String> pureSnoTagList = new ArrayList<String>();
		for (String snoOrTag : splitCodeExpr) {
			if (StringUtil.isStringEmptyOrNull(snoOrTag)) {
				continue;
			}
			if (snoOrTag.indexOf("null") != -1) {
				if (pureSnoTagList.size() > 1) {
					pureSnoTagList.remove(pureSnoTagList.size() - 1);
				}
			} else {
				pureSnoTagList.add(snoOrTag);
			}
		}
		return pureSnoTagList;
	}

	/**
	 * Each token is trimmed first. Operators and numbers pass through unchanged; an empty token
	 * also passes, because splitTag.contains("") is true. Any other token is looked up as a code,
	 * and a miss becomes the literal "null" marker that filtSno removes later.
	 */
	private static List<String> code2SnoExpr(Collection<?> costTabSums, List<String> splitCodeExpr) {
		List<String> code2SnoExpr = new ArrayList<String>();
		String splitTag = "+-*/×÷^";
		for (String codeOrTag : splitCodeExpr) {
			codeOrTag = codeOrTag.trim();
			if (!splitTag.contains(codeOrTag) && !NumberUtil.isDouble(codeOrTag)) {
				String snoStr = findSno(codeOrTag, costTabSums);
				if (snoStr != null) {
					code2SnoExpr.add(snoStr);
				} else {
					code2SnoExpr.add("null");
				}
			} else {
				code2SnoExpr.add(codeOrTag);
			}
		}
		return code2SnoExpr;
	}

	/**
	 * Returns the sno of the first CostTabSum whose code equals srcCode, ignoring case. Elements
	 * that are not CostTabSum are skipped, and the result is null when nothing matches.
	 */
	private static String findSno(String srcCode, Collection<?> costTabSums) {
		String costTabSno = null;
		for (Object object : costTabSums) {
			if (!(object instanceof CostTabSum))
				continue;
			CostTabSum costTabSum = (CostTabSum) object;
			String code = costTabSum.getCode();
			if (srcCode.equalsIgnoreCase(code)) {
				costTabSno = costTabSum.getSno();
				break;
			}
		}
		return costTabSno;
	}

	/**
	 * Each operator character closes the current token, which is added even when empty, and then
	 * the operator itself is added. For example "A*-B" gives [A,*,"",-,B]. A trailing token is
	 * added only when it is non-empty.
	 */
	private static List<String> splitCodeExpr(String codeExpr, String splitTag) {
		List<String> splitStrList = new ArrayList<String>();
		if (StringUtil.isStringEmptyOrNull(codeExpr)) {
			return splitStrList;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codeExpr.length(); i++) {
			String indexStr = new StringBuilder(String.valueOf(codeExpr.charAt(i))).toString();
			if (StringUtil.isStringEmptyOrNull(indexStr)) {
				continue;
			}
			if (splitTag.contains(indexStr)) {
				splitStrList.add(sb.toString());
				splitStrList.add(indexStr);
				sb.delete(0, sb.length());
			} else {
				sb.append(indexStr);
			}
		}
		if (!StringUtil.isStringEmptyOrNull(sb.toString())) {
			splitStrList.add(sb.toString());
		}
		return splitStrList;
	}

	/**
	 * Null or zero gives "". Any other value is rounded to dec places and formatted like
	 * formatNum2String.
	 */
	public static String formatZero2Null(Number number) {
		if (number != null && !NumberUtil.doubleIsZero(number.doubleValue())) {
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(number.doubleValue(), dec));
		} else {
			return "";
		}
	}

	/**
	 * Each side goes through formatNum2String, so a null side becomes empty: (null, 3, "/") gives
	 * "/3".
	 */
	public static String add2NumsString(Number num1, Number num2, String split) {
		String str1 = formatNum2String(num1);
		String str2 = formatNum2String(num2);
		return new StringBuilder(str1).append(split).append(str2).toString();
	}

	/**
	 * Text that is not numeric comes back unchanged. Numeric text equal to zero gives "", and
	 * other numeric text is returned exactly as given, without reformatting.
	 */
	public static String formatStrZero2Null(String number) {
		if (!NumberUtil.isDouble(number)) {
			return number;
		}
		if (number != null) {
			double newValue = string2Num(number);
			if (NumberUtil.doubleIsZero(newValue)) {
				return "";
			}
			return number;
		} else {
			return "";
		}
	}

	/**
	 * Unlike formatNum2String, a null number yields "0".
	 */
	public static String formatNum2StringIndec2(Number number) {
		if (number != null) {
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(number.doubleValue(), dec2));
		} else {
			return "0";
		}
	}

	/**
	 * A null operand counts as 0, so (1.5, null) formats 1.5. When both are non-null, they are
	 * added only if both are Double instances; an Integer or BigDecimal operand makes the result
	 * "0".
	 */
	public static String formatNum2String(Number number1, Number number2) {
		if (number1 == null || number2 == null) {
			if (number1 == null) {
				number1 = 0;
			}
			if (number2 == null) {
				number2 = 0;
			}
			double value = number1.doubleValue() + number2.doubleValue();
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(value, dec));
		}
		if (number1 instanceof Double && number2 instanceof Double) {
			double value = number1.doubleValue() + number2.doubleValue();
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(value, dec));
		} else {
			return "0";
		}
	}

	/**
	 * Scales a fraction to a percentage: 0.1234 becomes 12.34, is rounded to four places,
	 * formatted, and given a "%" suffix.
	 */
	public static String pencertageFormate(Number number) {
		if (number != null) {
			double value = 100D * number.doubleValue();
			return new StringBuilder(
					String.valueOf(StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(value, dec4)))))
					.append("%").toString();
		} else {
			return "";
		}
	}

	/**
	 * Same as pencertageFormate but without the ×100, for values already given as percentages.
	 */
	public static String pencertageFormateAs(Number number) {
		if (number != null) {
			double value = number.doubleValue();
			return new StringBuilder(
					String.valueOf(StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(value, dec4)))))
					.append("%").toString();
		} else {
			return "";
		}
	}

	public static String formatNum2StringAsPre(Number number, Integer pre) {
		if (number != null) {
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(number.doubleValue(), pre));
		} else {
			return "";
		}
	}

	/**
	 * The zero test is made after rounding to pre places, so a value that rounds to zero gives ""
	 * rather than a formatted zero.
	 */
	public static String formatNum2StringAsPreZero2Null(Number number, Integer pre) {
		if (number != null) {
			double newValue = FuncMath.roundFloatTo(number.doubleValue(), pre);
			if (NumberUtil.doubleIsZero(newValue)) {
				return "";
			}
			return StringUtil.formatDecimalByDef(newValue);
		} else {
			return "";
		}
	}


	/**
	 * Empty text gives 0. Otherwise Double.valueOf parses it, and it throws NumberFormatException
	 * on non-numeric text.
	 */
	public static Double string2Num(String number) {
		if (StringUtil.isEmpty(number)) {
			return 0D;
		}
		return Double.valueOf(number);
	}

	/**
	 * Returns null when either string is null or empty or the divisor is zero. The quotient is
	 * rounded to 2 places and then formatted through formatNum2String: "10" and "4" give 2.5.
	 */
	public static String getQuotientWith2String(String numStr1, String numStr2) {
		if (numStr1 == null || "".equals(numStr1) || numStr2 == null || "".equals(numStr2)) {
			return null;
		}
		Number number1 = string2Num(numStr1);
		Number number2 = string2Num(numStr2);

		if (number2.doubleValue() == 0D) {
			return null;
		}
		double result = number1.doubleValue() / number2.doubleValue();

		return formatNum2String(FuncMath.roundFloatTo(result, 2));
	}

	/**
	 * The product is rounded through FuncMath.roundFloatTo with precision -2, then formatted
	 * through formatNum2String.
	 */
	public static String getMultiplyWith2Number(double multiplier1, double multiplier2) {
		double result = multiplier1 * multiplier2;
		return formatNum2String(FuncMath.roundFloatTo(result, -2));
	}

	/**
	 * Operands that are not numeric are treated as "0". The product is computed exactly with
	 * BigDecimal and then scaled HALF_UP to |dec| places, so dec -2 and 2 both keep two places:
	 * "1.005" × "1" gives 1.01.
	 */
	public static String getMultiplyWith2Number(String multiplier1, String multiplier2, int dec) {
		if (!NumberUtil.isDouble(multiplier1)) {
			multiplier1 = "0" ;
		}
		if (!NumberUtil.isDouble(multiplier2)) {
			multiplier2 = "0" ; 
		}
		double result = new BigDecimal(multiplier1).multiply(new BigDecimal(multiplier2)).setScale(Math.abs(dec),
				RoundingMode.HALF_UP).doubleValue();
		return StringUtil.formatDoubleValue(result);
	}

	/**
	 * Same rounding as the double overload of getMultiplyWith2Number, but returns the number
	 * instead of a string.
	 */
	public static double getDoubleMultiplyWith2Number(double multiplier1, double multiplier2) {
		double result = multiplier1 * multiplier2;
		return FuncMath.roundFloatTo(result, -2);
	}

	/**
	 * Unlike safeSub, null arguments are not replaced with zero. The difference is rounded to 2
	 * places and then formatted through formatNum2String.
	 */
	public static String getMinusWith2Number(Number first, Number second) {
		double result = first.doubleValue() - second.doubleValue();
		return formatNum2String(FuncMath.roundFloatTo(result, 2));
	}

	/**
	 * Replaces the filled value of a named field; beforeDetailEval relies on it. An unknown name
	 * throws JRScriptletException carrying that name.
	 */
	public void setFieldValue(String fieldName, Object value) throws JRScriptletException {
		JRFillField field = fieldsMap.get(fieldName);
		if (field == null) {
			throw new JRScriptletException("FieldName not found : " + fieldName);
		} else {
			field.setValue(value);
			return;
		}
	}

	/**
	 * Writes a positive int in Chinese numerals, four digits at a time from the low end; zero or a
	 * negative number yields "". For 10500 the low group 500 gives "五百", the remaining 1 adds the
	 * 万 prefix, and the next group gives "一", so the result is "一万五百".
	 */
	public static String formatInteger(int num) {
		int unit = 10000;
		int origNum = num;
		// the number is converted in groups of four digits (万, 亿)
		int perUnit = 10000;
		String sb = new String();
		String unitHeadString = "";
		Map<String, String> smallToBigMap = new HashMap<String, String>();
		smallToBigMap.put(String.valueOf(0), "零");
		smallToBigMap.put(String.valueOf(1), "一");
		smallToBigMap.put(String.valueOf(2), "二");
		smallToBigMap.put(String.valueOf(3), "三");
		smallToBigMap.put(String.valueOf(4), "四");
		smallToBigMap.put(String.valueOf(5), "五");
		smallToBigMap.put(String.valueOf(6), "六");
		smallToBigMap.put(String.valueOf(7), "七");
		smallToBigMap.put(String.valueOf(8), "八");
		smallToBigMap.put(String.valueOf(9), "九");
		smallToBigMap.put(String.valueOf(10), "十");
		smallToBigMap.put(String.valueOf(100), "百");
		smallToBigMap.put(String.valueOf(1000), "千");
		smallToBigMap.put(String.valueOf(10000), "万");
		smallToBigMap.put(String.valueOf(100000000), "亿");
		while (num > 0) {
			int temp = num % perUnit;
			sb = new StringBuilder(formatIntegerLess10000(smallToBigMap, temp)).append(sb).toString();

			// When a higher group is zero, the unit character left at the front by the earlier
			// pass is turned into 零.
			if (!unitHeadString.equals("")) {
				sb = sb.replaceAll(new StringBuilder("^").append(unitHeadString).toString(), "零");

			}

			num = num / perUnit;
			if (num > 0) {
				unitHeadString = smallToBigMap.get(String.valueOf(unit));
				sb = new StringBuilder(unitHeadString).append(sb).toString();
			}
			unit = unit * perUnit;
		}
		// From 10 to 19 the leading 一 is dropped: "一十五" becomes "十五".
		if (origNum >= 10 && origNum <= 19) {
			return sb.replaceAll("^一", "");
		}
		return sb;
	}

	/**
	 * Walks the places from thousands down to units. It appends each digit's numeral and, for a
	 * non-zero digit above the units place, its unit. Runs of 零 are then collapsed and 零 is
	 * trimmed from both ends: 1005 gives "一千零零五" and then "一千零五", and 0 gives "".
	 */
	private static String formatIntegerLess10000(Map<?, ?> smallToBigMap, int num) {
		StringBuffer sb = new StringBuffer();
		int unit = 1000;
		while (unit > 0) {
			int _num = num / unit;
			sb.append(smallToBigMap.get(String.valueOf(_num)));
			if (unit > 1 && _num > 0) {
				sb.append(smallToBigMap.get(String.valueOf(unit)));
			}
			num = num % unit;
			unit = unit / 10;
		}
		return sb.toString().replaceAll("[零]+", "零").replaceAll("^零", "")
				.replaceAll("零$", "");
	}


	/**
	 * UNIT_PRICE returns value × qtyQuota. TOTAL_PRICE and CONSULTED_PRICE divide that product by
	 * qtyListing, unless qtyListing is 0.0: value 10, qtyQuota 3, qtyListing 2 gives 15. A null
	 * value or any other calcType gives 0.0.
	 */
	public static Double calcTypeValue(String calcType, Double qtyListing, Double qtyQuota, Double value,
			Integer prePrecision) {
		if (value != null) {
			if ("UNIT_PRICE".equals(calcType)) {
				double newValue = value * qtyQuota;
				return FuncMath.roundFloatTo(newValue, prePrecision);
			} else if ("TOTAL_PRICE".equals(calcType)
					|| "CONSULTED_PRICE".equals(calcType)) {
				if (qtyListing == 0.0) {
					return FuncMath.roundFloatTo((value * qtyQuota), prePrecision);
				} else {
					double newValue = value * qtyQuota / qtyListing;
					return FuncMath.roundFloatTo(newValue, prePrecision);
				}
			}
		}
		return 0.0;
	}

	/**
	 * Divides value by qtyQuota and rounds the result to prePrecision; a null value gives 0.0.
	 */
	public static Double calcDJ(Double qtyQuota, Double value, Integer prePrecision) {
		if (value != null) {
			double newValue = value / qtyQuota;
			return FuncMath.roundFloatTo(newValue, prePrecision);
		}
		return 0.0;
	}

	/**
	 * Uses the same branches as calcTypeValue but works on the quantity alone: qtyQuota 6 with
	 * qtyListing 4 gives 1.5. When qtyListing is 0.0, qtyQuota is returned without rounding.
	 */
	public static Double calcTypeQTYValue(String calcType, Double qtyListing, Double qtyQuota, Integer prePrecision) {
		if (qtyQuota != null) {
			if ("UNIT_PRICE".equals(calcType)) {
				return FuncMath.roundFloatTo(qtyQuota, prePrecision);
			} else if ("TOTAL_PRICE".equals(calcType)
					|| "CONSULTED_PRICE".equals(calcType)) {
				if (qtyListing == 0.0) {
					return qtyQuota;
				} else {
					double newValue = qtyQuota / qtyListing;
					return FuncMath.roundFloatTo(newValue, prePrecision);
				}
			}
		}
		return 0.0;
	}

	/**
	 * Needs PrintCons.costItem to be set, because formatQuotaQty reads the project flag from it.
	 */
	public static String calcTypeFormatQTYValue(String calcType, Double qtyListing, Double qtyQuota,
			Integer prePrecision) {
		Double formatQtyDouble = calcTypeQTYValue(calcType, qtyListing, qtyQuota, prePrecision);
		return formatQuotaQty(formatQtyDouble, prePrecision);
	}

	/**
	 * The project reached from PrintCons.costItem chooses the style. With QUOTA_QTY_WITH_ZERO true
	 * it uses FormatUtil.formatDecimal, otherwise FormatUtil.roundDecimal, and a trailing "." is
	 * stripped. If the item is not a BaseItem whose root is a Project, the casts throw
	 * ClassCastException.
	 */
	public static String formatQuotaQty(double qty, Integer prePrecision) {
		String res = "";
		Object obj = PrintCons.costItem;
		Project project = (Project) ((BaseItem) obj).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		boolean isQtyWithZero = projectParam.getBoolParam("QUOTA_QTY_WITH_ZERO", false);
		res = isQtyWithZero ? FormatUtil.formatDecimal(Double.valueOf(qty), prePrecision.intValue())
				: FormatUtil.roundDecimal(qty, prePrecision.intValue());
		if (res.endsWith(".")) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * Each of the six components is converted and rounded separately before they are added, so the
	 * sum can differ from rounding the total. A null component adds 0.0.
	 */
	public static Double priceOfQuota(String calcType, Double qtyListing, Double qtyQuota, Double rgf, Double clf,
			Double jxf, Double qgf, Double lr, Double fxf, Integer prePrecision) {
		Double valueRGF = calcTypeValue(calcType, qtyListing, qtyQuota, rgf, prePrecision);
		Double valueCLF = calcTypeValue(calcType, qtyListing, qtyQuota, clf, prePrecision);
		Double valueJXF = calcTypeValue(calcType, qtyListing, qtyQuota, jxf, prePrecision);
		Double valueQGF = calcTypeValue(calcType, qtyListing, qtyQuota, qgf, prePrecision);
		Double valueLR = calcTypeValue(calcType, qtyListing, qtyQuota, lr, prePrecision);
		Double valueFXF = calcTypeValue(calcType, qtyListing, qtyQuota, fxf, prePrecision);
		return new Double(valueRGF + valueCLF + valueJXF + valueQGF + valueLR + valueFXF);
	}

	/**
	 * Extends priceOfQuota with three more components, each converted and rounded on its own.
	 */
	public static Double priceOfQuotaAllFee(String calcType, Double qtyListing, Double qtyQuota, Double rgf, Double clf,
			Double jxf, Double qgf, Double lr, Double fxf, Double csxmf, Double gf, Double sj, Integer prePrecision) {
		Double valueRGF = calcTypeValue(calcType, qtyListing, qtyQuota, rgf, prePrecision);
		Double valueCLF = calcTypeValue(calcType, qtyListing, qtyQuota, clf, prePrecision);
		Double valueJXF = calcTypeValue(calcType, qtyListing, qtyQuota, jxf, prePrecision);
		Double valueQGF = calcTypeValue(calcType, qtyListing, qtyQuota, qgf, prePrecision);
		Double valueLR = calcTypeValue(calcType, qtyListing, qtyQuota, lr, prePrecision);
		Double valueFXF = calcTypeValue(calcType, qtyListing, qtyQuota, fxf, prePrecision);
		Double valueCSXMF = calcTypeValue(calcType, qtyListing, qtyQuota, csxmf, prePrecision);
		Double valueGF = calcTypeValue(calcType, qtyListing, qtyQuota, gf, prePrecision);
		Double valueSJ = calcTypeValue(calcType, qtyListing, qtyQuota, sj, prePrecision);
		return new Double(valueRGF + valueCLF + valueJXF + valueQGF + valueLR + valueFXF) + valueCSXMF + valueGF
				+ valueSJ;
	}

	/**
	 * Reads a survey item by name from the project of PrintCons.costItem. A missing item gives "".
	 * For "合同价" an empty value is shown as "0.0".
	 */
	public String getSurveyValue(String surName) {
		Object obj = PrintCons.costItem;
		Project project = (Project) ((BaseItem) obj).getRoot();
		Survey survey = project.getSurvey();
		SurveyItem surItem = survey.getItemByName(surName);
		if (surName.equals("合同价")) {
			return surItem == null ? "" : (surItem.getValue().equals("") ? "0.0" : surItem.getValue());
		} else {
			return surItem == null ? "" : surItem.getValue();
		}
	}

	/**
	 * True only for a non-null, non-empty string.
	 */
	public static boolean check(String str) {
		if (str != null && !"".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * Nulls count as zero. Only right is rounded to dec places before it is subtracted; left keeps
	 * its full value.
	 */
	public static Double divRound(Double left, Double right, int dec) {
		if (left == null) {
			left = 0D;
		}
		if (right == null) {
			right = 0D;
		}
		double zcfee2Dci = FuncMath.roundFloatTo(right, dec);
		return left - zcfee2Dci;
	}

	/**
	 * Subtracts with null operands treated as zero.
	 */
	public static Double safeSub(Double left, Double right) {
		if (left == null) {
			left = 0D;
		}
		if (right == null) {
			right = 0D;
		}
		return left - right;
	}

	/**
	 * Either null gives 0. Otherwise a negative difference is clamped to zero: (5,3) gives 2 and
	 * (3,5) gives 0.
	 */
	public static Double absSub(Double left, Double right) {
		if (left == null) {
			return 0D;
		}
		if (right == null) {
			return 0D;
		}
		return (left.doubleValue() - right.doubleValue()) > 0D ? (left.doubleValue() - right.doubleValue()) : 0D;
	}

	/**
	 * For a UnitProject or SpecListing whose root Project prints by level, returns the item's
	 * SBFHJ value, or 0 when that is null. Other item types get orig, with null turned into 0. A
	 * non-Project root or level printing turned off returns orig unchanged, null included.
	 */
	public static Double getSBFByLevel(Double orig) {
		CostItem item = null;
		Object obj = PrintCons.costItem;
		if (obj instanceof UnitProject || obj instanceof SpecListing) {
			item = (CostItem) obj;
		} else
			return orig == null ? 0D : orig.doubleValue();

		IBaseItem root = item.getRoot();
		if (!(root instanceof Project)) {
			return orig;
		}
		Project project = (Project) root;
		if (!project.isPrintAsLevel()) {
			return orig;
		}
		Double result = item.getValueByName("SBFHJ");
		return result == null ? 0D : result;
	}

	/**
	 * True for null, for zero and for 100.
	 */
	public static boolean hide(Double value) {
		if (value == null) {
			return true;
		}
		if (NumberUtil.doubleIsZero(value.doubleValue()) || NumberUtil.sameDouble(100D, value.doubleValue())) {
			return true;
		}
		return false;
	}

	public static boolean doubleIsZero(double value) {
		return NumberUtil.doubleIsZero(value);
	}
	
	/**
	 * A null Double counts as zero.
	 */
	public static boolean doubleIsZero(Double value) {
		if(value == null){
			return true;
		}	
		return NumberUtil.doubleIsZero(value);
	}

	/**
	 * Wraps text into lines joined by "\r" using an estimated width: a character counts 4.55 if
	 * StringUtil.isDbcCase accepts it, otherwise twice that. With maxWidth 10 and three such
	 * characters "abc", the third reaches 13.65, so the result is "ab\rc". Null or empty text is
	 * returned as is.
	 */
	public static String adjustExpr(String expr, int maxWidth) {
		double pixWidth = 4.55;
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return expr;
		}
		List<String> lineLst = new ArrayList<String>();
		String rowStr = "";
		double rowWidth = 0;

		for (int exprIndex = 0; exprIndex < expr.length(); exprIndex++) {
			char fetchChar = expr.charAt(exprIndex);
			if (StringUtil.isDbcCase(fetchChar)) {
				rowWidth += pixWidth;
			} else {
				rowWidth += pixWidth * 2;
			}
			if (rowWidth >= maxWidth) {
				// When the overflowing character is a digit or '.', the code scans back over the
				// digit/dot run at the end of the row. The row is split before that run, and the
				// run, with the overflowing character, starts the next line. Without such a run the
				// row breaks as for any other character.
				if (fetchChar == '.' || (fetchChar >= '0' && fetchChar <= '9')) {
					int tmpIndex = rowStr.length() - 1;
					// If the whole row is digits and dots, the loop ends with tmpIndex -1, so the
					// row breaks in the usual way.
					while (tmpIndex >= 0) {
						char tmpChar = rowStr.charAt(tmpIndex);
						if (tmpChar == '.' || (tmpChar >= '0' && tmpChar <= '9')) {
							tmpIndex--;
							continue;
						} else {
							if (tmpIndex != (rowStr.length() - 1)) {
								String preChar = rowStr.substring(0, tmpIndex + 1);
								lineLst.add(preChar);
								rowStr = rowStr.substring(tmpIndex + 1);
								rowWidth = StringUtil.getDbcCaseLen(rowStr) * pixWidth;
							} else {
								// The character before the overflow is not part of a run, so
								// setting -1 sends control to the ordinary break below.
								tmpIndex = -1;
							}
							break;
						}
					}
					// The run has already moved to the new row, so the overflowing character is
					// appended there and continue skips the ordinary break.
					if (tmpIndex >= 0) {
						rowStr = new StringBuilder(rowStr).append(String.valueOf(fetchChar)).toString();
						rowWidth = StringUtil.getDbcCaseLen(rowStr) * pixWidth;
						continue;
					}
				}
				lineLst.add(rowStr);
				rowStr = String.valueOf(fetchChar);
				rowWidth = StringUtil.getDbcCaseLen(rowStr) * pixWidth;
			} else {
				rowStr = new StringBuilder(rowStr).append(String.valueOf(fetchChar)).toString();
			}
		}
		// The last row is always added, and the final trailing "\r" is cut off after the join.
		lineLst.add(rowStr);

		rowStr = "";
		for (String str : lineLst) {
			rowStr = new StringBuilder(rowStr).append(str).append("\r").toString();
		}
		return rowStr.substring(0, rowStr.length() - 1);
	}

	/**
	 * Reads the global flag "单表方式打印报表", false by default, and returns it boxed.
	 */
	public static Boolean isSingle() {
		return GlobalParams.getParams().getBoolParam("单表方式打印报表", false);
	}

	/**
	 * Reads the global flag "按人材机界面顺序", which defaults to true, unlike the other flags here.
	 */
	public static boolean isMaterialSort() {
		return GlobalParams.getParams().getBoolParam("按人材机界面顺序", true);
	}

	/**
	 * Empty src gives false; otherwise an empty tar gives true, and any other tar is a plain
	 * substring test.
	 */
	public static boolean isHasStr(String src, String tar) {
		if (StringUtil.isStringEmptyOrNull(src)) {
			return false;
		}
		if (StringUtil.isStringEmptyOrNull(tar)) {
			return true;
		}
		if (src.indexOf(tar) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Global flag REPORT_FILTER_CHAPTER, false by default.
	 */
	public static boolean isFilterChapter() {
		return GlobalParams.getParams().getBoolParam("REPORT_FILTER_CHAPTER", false);
	}

	/**
	 * Global flag REPORT_PRINT_MAIN, false by default.
	 */
	public static boolean isPrintMain() {
		return GlobalParams.getParams().getBoolParam("REPORT_PRINT_MAIN", false);
	}

	/**
	 * Global flag REPORT_CHAPTER_HAS_BRACKET, false by default.
	 */
	public static boolean isChapterHasBracket() {
		return GlobalParams.getParams().getBoolParam("REPORT_CHAPTER_HAS_BRACKET", false);
	}

	/**
	 * Global flag EXPORT_INCLUDETAG_NAME, false by default.
	 */
	public static boolean isReportTag() {
		return GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
	}

	/**
	 * The type picks a pattern through getPrecisionFormat, a null value becomes 0, and formatNum
	 * renders the value with that pattern.
	 */
	public static String reportFormateValue(String type, Double value) {
		String preFormat = getPrecisionFormat(type);
		if (value == null) {
			value = 0D;
		}
		return formatNum(value, preFormat);
	}

	/**
	 * Parses the formatted text back with string2Num, so "0.00" gives null, not "", while any
	 * non-zero text is returned as formatted.
	 */
	public static String reportFormateValueZero2Null(String type, Double value) {
		String str = reportFormateValue(type, value);
		double val = string2Num(str);
		if (doubleIsZero(val)) {
			return null;
		}
		return str;
	}

	/**
	 * The number of decimals is the count of characters after the first "." in the pattern:
	 * "0.000" gives 3. A pattern ending in "0" selects formatDecimal, and any other ending selects
	 * roundDecimal. A trailing "." is stripped.
	 */
	private static String formatNum(Double value, String format) {
		String res = "";
		boolean fillZero = !StringUtil.isStringEmptyOrNull(format) && format.endsWith("0");
		int decIndex = format.indexOf(".");
		int dec = decIndex < 0 ? 0 : format.substring(decIndex + 1).length();
		res = fillZero ? FormatUtil.formatDecimal(value, dec) : FormatUtil.roundDecimal(value.doubleValue(), dec);
		if (res.endsWith(".")) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * The four report value types each read their own GlobalParams property. An empty property
	 * falls back to PrecisionFormat.THREE for 工程量 and to TWO for the other three, and an unknown
	 * type always gets TWO.
	 */
	private static String getPrecisionFormat(String type) {
		if (StringUtil.sameStr("工程量", type)) {
			String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_QTY");
			if (StringUtil.isStringEmptyOrNull(preFormat)) {
				preFormat = PrecisionFormat.THREE.getName();
			}
			return preFormat;
		} else if (StringUtil.sameStr("综合单价", type)) {
			String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_PRICE");
			if (StringUtil.isStringEmptyOrNull(preFormat)) {
				preFormat = PrecisionFormat.TWO.getName();
			}
			return preFormat;
		} else if (StringUtil.sameStr("综合合价", type)) {
			String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_TOTAL");
			if (StringUtil.isStringEmptyOrNull(preFormat)) {
				preFormat = PrecisionFormat.TWO.getName();
			}
			return preFormat;
		} else if (StringUtil.sameStr("汇总合价", type)) {
			String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_HZHJ");
			if (StringUtil.isStringEmptyOrNull(preFormat)) {
				preFormat = PrecisionFormat.TWO.getName();
			}
			return preFormat;
		} else {
			return PrecisionFormat.TWO.getName();
		}
	}

	/**
	 * Inverts the flag: empty pages print unless REPORT_PRINT_FILTER_EMPTY is set.
	 */
	public static boolean isPrintEmptyPage() {

		return !GlobalParams.getParams().getBoolParam("REPORT_PRINT_FILTER_EMPTY", false);
	}
	
	/**
	 * Delegates to StringUtil.isEmpty so that report expressions can call it from this scriptlet.
	 */
	public static boolean isStringEmpty(String str){
		return StringUtil.isEmpty(str);
	}

}
