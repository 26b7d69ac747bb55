/*
 * Helpers for reading EQD project data through an XStream HierarchicalStreamReader and converting
 * it into the cost model. The attribute readers turn missing attributes into "", 0, 0.0 or false,
 * and the node readers use them to build Content, FlatCalcCostItem and expression objects. After
 * loading, mapUnitProjectCostTab walks each SpecListing's cost tables and renames calculation-item
 * codes. It also translates the bracketed references in base, audit and rate expressions through
 * EQDCostTabCodeMapUtil, whose mode isXMCostTabMap picks. An instance keeps a reflection field
 * cache and one reused CostItemCodeCtrl, so state carries over between calls.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertProc {

	/**
	 * Cache of reflected fields keyed by class name, "-" and field name; only successful lookups
	 * are stored, so a missing field is searched for again on every call.
	 */
	private Map<String, Field> fieldMapping = new HashMap<String, Field>(64);
	/**
	 * Must match the whole decrypted text; group 1 is the text between the inner tags and is what
	 * getEqdPassword returns.
	 */
	private Pattern passwordPattern = Pattern.compile("<PASS><YSPASS>(.*)</YSPASS></PASS>");
	/**
	 * Matches one bracketed segment with no nested brackets and captures its inside; "[A.B]+[C]"
	 * yields "A.B" and then "C".
	 */
	private Pattern expPattern = Pattern.compile("\\[([^\\[\\]]+)\\]");
	/**
	 * Used by changeExpression: an underscore before one of these function names is replaced by
	 * the name alone, e.g. "X_SIN(1)" becomes "XSIN(1)".
	 */
	private String funcPattern = "_(?!_)(SIN|COS|SQR|SQRT|CUBE)";

	public static String CAPTION_NAME = "CaptionName";
	public static String CAPTION_CODE = "CaptionCode";
	public static String BASE_ITEM = "BaseItem";
	public static String CALCITEM08_NUMCODE = "EST08_QD_";

	/**
	 * Created lazily by getCodeCtrl and reused across items; its table is reset on every call.
	 */
	private CostItemCodeCtrl codeCtrl;

	/**
	 * 读取String属性
	 * 
	 * @param reader
	 * @param name
	 * @return 如果不存在，则返回""
	 */
	public String readString(HierarchicalStreamReader reader, String name) {
		String value = reader.getAttribute(name);
		return value == null ? "" : value;
	}

	/**
	 * 读取Int数值属性
	 * 
	 * @param reader
	 * @param name
	 * @return 如果不存在，则返回0
	 */
	public int readInt(HierarchicalStreamReader reader, String name) {
		String value = readString(reader, name);
		// Integer.parseInt throws NumberFormatException for non-integer text such as "1.5"; only a
		// missing or empty attribute gives 0.
		return "".equals(value) ? 0 : Integer.parseInt(value);
	}

	/**
	 * 读取double数值属性
	 * 
	 * @param reader
	 * @param name
	 * @return 如果不存在，则返回0.0
	 */
	public double readDouble(HierarchicalStreamReader reader, String name) {
		String value = readString(reader, name);
		// Text that NumberUtil.isDouble rejects gives 0.0 rather than an exception.
		if (!NumberUtil.isDouble(value)) {
			return 0.0;
		}
		return "".endsWith(value) ? 0.0 : Double.parseDouble(value);
	}

	/**
	 * 读取布尔属性
	 * 
	 * @param reader
	 * @param name
	 * @return 如果不存在，则返回false
	 */
	public boolean readBoolean(HierarchicalStreamReader reader, String name) {
		String value = reader.getAttribute(name);
		// Only "T" in any letter case is true; a missing attribute (null), "F" or any other text
		// is false.
		return "T".equalsIgnoreCase(value);
	}

	/**
	 * 读取清单中详细信息的节点信息
	 * 
	 * @param reader
	 * @return
	 */
	public Content readContent(HierarchicalStreamReader reader) {
		Content content = new Content();
		String qty = readString(reader, "QTY");
		// A quantity in scientific notation is rewritten as a plain decimal string before it is
		// stored as the quantity expression; other text, including formulas, is kept as read.
		if (NumberUtil.isScienceExprDouble(qty)) {
			qty = StringUtil.formatDecimalByDef(Double.valueOf(qty));
		}
		content.setQtyExpr(qty);

		String multi = readString(reader, "MULTIPLE");
		// A missing or non-numeric MULTIPLE falls back to a coefficient of 1.0, so quantities are
		// not zeroed.
		if (NumberUtil.isDouble(multi)) {
			content.setCoef(Double.valueOf(multi));
		} else {
			content.setCoef(1.0);
		}

		content.setCode(readString(reader, "CODE"));
		content.setName(readString(reader, "NAME"));
		content.setTotal(readDouble(reader, "TOTAL"));
		content.setCalced(readBoolean(reader, "CALCULATED"));
		content.setSelected(readBoolean(reader, "SELECTED"));

		// 提取的content都是计算后的
		content.setAllQty(readDouble(reader, "QTY"));
		content.setTotal(readDouble(reader, "TOTAL"));
		return content;
	}

	/**
	 * Returns 0 for any text NumberUtil.isDouble rejects, so callers such as setBaseInfo never see
	 * a parse exception.
	 */
	public double procNumber(String value) {
		if (NumberUtil.isDouble(value)) {
			return Double.valueOf(value);
		}
		return 0;
	}

	/**
	 * 将整数值转换为字符串
	 * 
	 * @param index
	 * @return
	 */
	public String getIndexStr(int index) {
		// Pads single-digit values to two characters: 7 gives "07", 12 gives "12".
		return index > 9 ? String.valueOf(index) : "0" + String.valueOf(index);
	}

	/**
	 * 设置SurveyItem的值，如果没有此SurveyItem则增加一个
	 * 
	 * @param survey
	 * @param name
	 * @param value
	 */
	public void setSurveyItemValue(Survey survey, String name, String value) {
		// An empty name or value leaves the survey unchanged, so blank input never creates an
		// item.
		if (StringUtil.hasEmpty(new String[] { name, value })) {
			return;
		}
		SurveyItem surveyitem = survey.getItemByName(name);
		if (surveyitem == null) {
			surveyitem = new SurveyItem();
			surveyitem.setName(name);
			surveyitem.setLevel(2);
			survey.add(surveyitem);
		}
		try {
			// Expression-type items take the text as their edit value and are recomputed; other
			// items store the value directly. Parse failures are printed, not thrown.
			if (surveyitem.getClassType() == SurveyItem.ClassType.EXPRESSION) {
				surveyitem.setEditValue(value);
				surveyitem.calcExpr();
			} else {
				surveyitem.setValue(value);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置ProjectParam属性项string的值，如果不存在这项，则增加
	 * 
	 * @param param
	 * @param name
	 * @param value
	 */
	public void setParamItemStringValue(ProjectParam param, String name, String value) {
		if (StringUtil.hasEmpty(new String[] { name, value })) {
			return;
		}
		// Text that StringUtil.isTOrF accepts is stored as a boolean parameter, true only for
		// exactly "T"; any other text is stored as a string parameter.
		if (StringUtil.isTOrF(value)) {
			setParamItemBoolValue(param, name, value.equals("T"));
		} else {
			param.setStringParam(name, value);
		}
	}

	/**
	 * 设置通用二期项的基本信息
	 *
	 * @param reader
	 * @param item
	 */
	public void setBaseInfo(HierarchicalStreamReader reader, CostItem item) {
		// Attributes overwrite the item only when present: EXPANDED can expand but never
		// collapses, and an empty CODE or NAME keeps the existing value.
		if (this.readBoolean(reader, "EXPANDED"))
			item.expand(true);

		String code = this.readString(reader, "CODE");
		if (!StringUtil.isStringEmptyOrNull(code))
			item.setCode(code);

		String name = this.readString(reader, "NAME");
		if (!StringUtil.isStringEmptyOrNull(name))
			item.setName(name);

		String total = this.readString(reader, "TOTAL");
		// TOTAL goes through procNumber, so missing or non-numeric text sets the total to 0.
		item.setTotal(procNumber(total));

		item.setCalced(this.readBoolean(reader, "CALCULATED"));
		item.setSelected(this.readBoolean(reader, "SELECTED"));
	}

	/**
	 * 设置ProjectParam属性项boolean的值，如果不存在这项，则增加
	 * 
	 * @param param
	 * @param name
	 * @param value
	 */
	public void setParamItemBoolValue(ProjectParam param, String name, Boolean value) {
		// Blank names and null values are ignored rather than stored.
		if (name == null || "".equals(name.trim())) {
			return;
		}
		if (value == null) {
			return;
		}
		param.setBoolParam(name, value);
	}

	/**
	 * 获得Survey属性项的String值
	 * 
	 * @param survey
	 * @param itemName
	 * @return
	 */
	public String getSurveyItemValue(Survey survey, String itemName) {
		// A missing item gives "", so callers need no null check.
		SurveyItem surveyitem = survey.getItemByName(itemName);
		if (surveyitem != null) {
			return surveyitem.getValue();
		}
		return "";
	}

	/**
	 * 获取EQD文件的密码
	 */
	public String getEqdPassword(String encryptContent) {
		if (StringUtil.isStringEmptyOrNull(encryptContent)) {
			return "";
		}
		final Cipher cipher = new Cipher();
		// Empty input, an empty decryption result or decrypted text that doesn't fit
		// passwordPattern all give "" rather than an error.
		final String decryptContent = cipher.desCryptStr(encryptContent);
		if (StringUtil.isStringEmptyOrNull(decryptContent)) {
			return "";
		}
		// The trimmed text must match the whole pattern, so any extra content around the tags
		// makes it fail.
		final Matcher matcher = passwordPattern.matcher(decryptContent.trim());
		if (!matcher.matches()) {
			return "";
		} // 不是EQD格式的密码
		return matcher.group(1);
	}

	/**
	 * 获得当前节点名
	 * 
	 * @param reader
	 * @return
	 */
	public String getCurrentNodeName(HierarchicalStreamReader reader) {
		// Upper-casing lets callers compare node names without regard to case, as readExpression
		// does with "BASE".
		return reader.getNodeName().toUpperCase();
	}

	/**
	 * 从Delphi中转换而来的时间
	 * 
	 * @param delphiDate
	 * @return
	 */
	public Date covertFromDelphi(double delphiDate) {
		// The integer part of the value adds whole days to the base day set below, and the
		// fraction adds minutes truncated toward zero; e.g. 2.75 adds 2 days and 1080 minutes.
		Calendar c = Calendar.getInstance();
		c.set(1899, 11, 30, 0, 0, 0); // 1899-12-30 00:00:00
		/* 整数部分即为日期的天数 */
		int days = (int) delphiDate;
		c.add(Calendar.DATE, days);
		/* 以0.xxxx表示的时间转变为分钟数 */
		c.add(Calendar.MINUTE, (int) (24 * 60 * (delphiDate - days)));

		return c.getTime();
	}

	/**
	 * 将DFM或者EQD的文件日期转成Date
	 * 
	 * @param str
	 * @return
	 */
	public Date convertFileDateToDateTime(String str) {

		if (str == null)
			return null;
		// Text with any non-digit, including a sign, returns null; digit strings too large for an
		// int fail in Integer.valueOf and also return null.
		if (!str.matches("\\d+"))
			return null;
		int time = 0;
		try {
			time = Integer.valueOf(str);
		} catch (NumberFormatException e) {
			return null;
		}

		/* 前16位是日期，后16位是时间 */
		int high = time >> 16;
		/* 年： 前7位 */
		int year = (high >> 9) + 1980;
		/* 月：月、日共9位，月:8-5位 */
		int month = (high >> 5) & 0xf;
		/* 日:0-4位 */
		int date = high & 0x1f;

		/* 后16位为时间 */
		int low = time & 0xffff;
		/* 时:11-15位 */
		int hour = low >> 11;
		/* 分:5-10位 */
		int min = (low >> 5) & 0x3f;
		/* 秒只有5位，需转成数值 */
		int sec = (low & 0x1f) >> 1;
		// Date and time are packed in two 16-bit halves; e.g. a low half of 0x0821 gives hour 1
		// (0x0821 >> 11), minute 1 ((0x0821 >> 5) & 0x3f) and second 0 ((0x21 & 0x1f) >> 1).
		// Calendar months start at 0, hence month - 1.
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, date, hour, min, sec);

		return c.getTime();
	}

	public void setCondValue(CostItem item, String condName, String val) {
		// Empty values are skipped, and a missing CondSet or condition name is silently ignored.
		if (StringUtil.isStringEmptyOrNull(val))
			return;
		CondSet condSet = item.getCondSet();
		if (condSet != null) {
			Cond cond = condSet.getCond(condName);
			if (cond != null) {
				cond.setValue(val);
			}
		}
	}

	/**
	 * Sets a field by reflection, searching the object's class and its superclasses; an unknown
	 * field does nothing, and access errors are printed, not thrown.
	 */
	public void setValue(Object object, String fieldName, Object value) {
		Field field = getField(object, fieldName);
		setValue(object, value, field);
	}

	private void setValue(Object object, Object value, Field field) {
		if (field != null) {
			try {
				field.set(object, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private Field getField(Object object, String filedName) {
		Class<?> clazz = object.getClass();

		return getField(clazz, filedName);
	}

	/**
	 * getDeclaredField throws when the field isn't declared at the current level, and the catch
	 * moves up to the superclass; null is returned if no class below Object declares the field.
	 */
	private Field getField(Class<?> clazz, String filedName) {
		String key = clazz.getName() + "-" + filedName;
		if (fieldMapping.containsKey(key)) {
			return fieldMapping.get(key);
		}
		Field result = null;
		while (clazz != Object.class) {
			try {
				result = clazz.getDeclaredField(filedName);
				// setAccessible lets setValue write private fields; the field is cached only after
				// this succeeds.
				result.setAccessible(true);
				fieldMapping.put(key, result);
				return result;
			} catch (Exception e) {
				clazz = clazz.getSuperclass();
			}
		}
		return result;
	}

	/**
	 * 处理材料用户编码中的;分号
	 */
	public String getMaterialShortCode(String code) {
		// Semicolons are dropped first, then everything from the last underscore on is cut:
		// "A;B_01" becomes "AB_01", then "AB". Removing ";" never removes an underscore, so
		// lastIndexOf always finds one.
		String shortCode = code.replaceAll(";", "");
		if (code.indexOf("_") > -1) {
            shortCode = shortCode.substring(0, shortCode.lastIndexOf("_"));
        }
		return shortCode;
	}

	/**
	 * 读取计算项并加入费用表
	 */
	public FlatCalcCostItem readCalcItem(HierarchicalStreamReader reader, UnmarshallingContext context,
			FlatCostTab costTab) {
		FlatCalcCostItem fcci = new FlatCalcCostItem();

		// 得到所有基本属性
		String sno = readString(reader, "SNO");
		String code = readString(reader, "CODE");
		String name = readString(reader, "NAME");
		String unit = readString(reader, "UNIT");

		// 设置属性
		fcci.setSno(sno);
		if (!StringUtil.isStringEmptyOrNull(code)) {
			code = code.toUpperCase();
        }
		fcci.setCode(code);
		fcci.setName(name);
		fcci.setUnits(unit);

		// RATE is stored multiplied by 100, e.g. 0.5 becomes 50.0, and also serves as the default
		// rate until DEFARATE is examined.
		double rate = this.readDouble(reader, "RATE") * 100;
		double total = this.readDouble(reader, "TOTAL");
		fcci.setRate(rate);
		fcci.setDefaultRate(rate);
		fcci.setTotal(total);

		// The item is added to costTab before code generation, because genCodeForCalcCostItem gets
		// its code control through the item's owner table.
		costTab.add(fcci);

		genCodeForCalcCostItem(fcci);
		String defRateStr = this.readString(reader, "DEFARATE");
		// DEFARATE has three cases. If missing, the default rate is reset to 0. A number becomes
		// the default rate times 100. Any other text is a rate expression, rewritten and stored in
		// the table under the item's code, which leaves the default rate from RATE in place.
		if (StringUtil.isStringEmptyOrNull(defRateStr)) {
			fcci.setDefaultRate(0);
		} else if (!NumberUtil.isDouble(defRateStr)) {
			// 当前字段是个普通表达式，将表达式放入Costtab的费率表达式中
			defRateStr = defRateStr.replace("[NMGGSBXF.RATE]", "NMGSBX.RATE");
			// parseExpr scales numeric literals by 100, matching the scaling applied to RATE.
			defRateStr = parseExpr(defRateStr);
			costTab.addRateExpr(fcci.getCode(), defRateStr);
		} else {
			// 当前字段是个数值，设置到defaultRatio项中
			fcci.setDefaultRate(Double.valueOf(defRateStr) * 100);
		}

		// TOTALFIX becomes the control total, 0.0 when missing.
		fcci.setCtrlTotal(this.readDouble(reader, "TOTALFIX"));
		return fcci;
	}

	/**
	 * 表达式转化，考虑更多表达式的情况
	 */
	private String parseExpr(String expr) {
		// Expressions containing "%" have the signs removed, and none of their literals are
		// scaled.
		if (expr.contains("%")) {
			return expr.replaceAll("%", "");
		}

		String delim = "()*/+-^";
		StringBuilder result = new StringBuilder();
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return "";
		}
		// Delimiters come back as tokens, so operators and parentheses are copied through, while
		// each numeric token is multiplied by 100 with BigDecimal: "0.05*A" becomes "5.0*A".
		// Tokens are trimmed, so spaces disappear.
		StringTokenizer st = new StringTokenizer(expr, delim, true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (NumberUtil.isDouble(token)) {
				BigDecimal b1 = new BigDecimal(token);
				double value = b1.multiply(new BigDecimal(100)).doubleValue();
				result.append(value);
			} else {
				result.append(token);
			}
		}
		return result.toString();
	}

	/**
	 * 为计算项生成编码
	 * 
	 * @param fcci
	 */
	private void genCodeForCalcCostItem(FlatCalcCostItem fcci) {
		String calcCostItemCode = fcci.getCode();
		// Only items without a code get one generated from their name; existing codes are kept.
		if (StringUtil.isStringEmptyOrNull(calcCostItemCode)) {
			String genCode = getCodeCtrl(fcci).genCode(fcci.getName());
			fcci.setCode(genCode);
		}
	}

	/**
	 * 返回代码控制对象
	 * 
	 * @return
	 */
	protected CostItemCodeCtrl getCodeCtrl(CalcCostItem item) {
		// The control is created once per ConvertProc and pointed at the current item's table on
		// each call, so items from different tables share one instance.
		if (codeCtrl == null) {
			codeCtrl = new CostItemCodeCtrl((FlatCostTab) item.getOwnerCostTab());
		}

		codeCtrl.setCostTab((FlatCostTab) item.getOwnerCostTab());

		return codeCtrl;
	}

	/**
	 * 将费用定额中的表达式进行翻译和处理
	 */
	public String transExpression(String expr, String env, boolean xm) {
		String dispExpr = null;
		// Each bracketed reference is replaced by lookExpr's translation without the brackets, and
		// text outside brackets is copied unchanged; e.g. "[A.B]*2" becomes the translated parts
		// joined by "." followed by "*2". Input without brackets is returned as is.
		Matcher matcher = expPattern.matcher(expr);
		boolean result = matcher.find();
		if (result) {
			StringBuffer sb = new StringBuffer(expr.length() * 2);
			do {
				String token = matcher.group(1);
				matcher.appendReplacement(sb, lookExpr(token, env, xm));
				result = matcher.find();
			} while (result);
			matcher.appendTail(sb);
			dispExpr = sb.toString();
		} else {
			dispExpr = expr;
		}
		return dispExpr;
	}

	/**
	 * 将|SIN|COS|SQR|SQRT|CUBE|函数去掉下划线
	 */
	public String changeExpression(String expression) {
		// Null yields an empty string rather than an exception.
		if (expression == null) {
			return "";
		}
		return expression.replaceAll(funcPattern, "$1");
	}

	/**
	 * 将token处理
	 * 
	 * @param token
	 * @param env
	 * @param xm
	 * @return
	 */
	private String lookExpr(String token, String env, boolean xm) {
		String newToken;
		// Each dot-separated part is mapped in the current env. When a mapped part is itself an
		// environment per hasEnv, the parts after it are mapped in that environment. Parts with no
		// mapping are kept as written.
		String[] tos = token.split("\\.");
		StringBuilder builder = new StringBuilder();
		for (String to : tos) {
			newToken = to;
			String mapped = EQDCostTabCodeMapUtil.getMapExpr(to, env, xm);
			if (!StringUtil.isStringEmptyOrNull(mapped)) {
				newToken = mapped;
			}
			if (EQDCostTabCodeMapUtil.hasEnv(mapped, xm)) {
				env = mapped;
			}
			builder.append(newToken + ".");
		}
		String joined = builder.toString();
		if (StringUtil.isStringEmptyOrNull(joined)) {
			return token;
		}
		// Every part is followed by ".", so the last one is stripped.
		return joined.endsWith(".") ? joined.substring(0, joined.length() - 1) : joined;
	}

	public void mapUnitProjectCostTab(UnitProject unitProject, EQDHolder holder) {
		// Only SpecListing children are processed; each of their cost tables has its codes
		// remapped.
		List<BaseItem> items = unitProject.getChildItemByClass(new Class[] { SpecListing.class });
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for (BaseItem item : items) {
			if (item instanceof SpecListing) {
				mapSpecListingCostTab((SpecListing) item, holder);
			}
		}
	}

	/**
	 * 处理专业清单下所有费用表的编码
	 * 
	 * @param specListing
	 * @param holder
	 */
	private void mapSpecListingCostTab(SpecListing specListing, EQDHolder holder) {
		List<CostTab> costTabList = specListing.getCostTabList();
		if (CollectionUtil.isEmpty(costTabList)) {
			return;
		}
		for (CostTab costTab : costTabList) {
			mapCostTabCode(costTab, holder);
		}
	}

	/**
	 * 将费用项内部的所有编码进行处理
	 * 
	 * @param costTab
	 */
	public void mapCostTabCode(CostTab costTab, EQDHolder holder) {
		// The sum code is derived from the table code even for tables that have no items.
		boolean xm = isXMCostTabMap(holder);
		if (!StringUtil.isStringEmptyOrNull(costTab.getCode())) {
			costTab.setSumCode(EQDCostTabCodeMapUtil.getCostTabSumCode(costTab.getCode(), xm));
		}

		if (!costTab.hasChildren()) {// 表中没有费用项则跳过处理
			return;
		}

		// A fresh code control is built for this table. subCode numbers the generated codes within
		// this table from 1, so the first renamed item is generated from "EST08_QD_1".
		CostItemCodeCtrl codeCtrl = new CostItemCodeCtrl((FlatCostTab) costTab);
		Pattern numPattern = Pattern.compile("^\\d+");
		int subCode = 1;
		Map<String, String> rateExprs = costTab.getRateExprs();
		if (rateExprs == null) {
			rateExprs = new HashMap<String, String>();
		}

		for (BaseItem item : costTab.getChildren()) {
			if (item instanceof CalcCostItem) {
				CalcCostItem calcCostItem = (CalcCostItem) item;

				String oldCode = calcCostItem.getCode();
				if (StringUtil.isStringEmptyOrNull(oldCode)) {
					continue;
				}
				String newCode = "";

				String codeFillter = codeCtrl.codeFillter(oldCode);
				Matcher matcher = numPattern.matcher(oldCode);
				// A new code is generated when codeFillter reduces the code to empty, when the
				// code is a function name or when it starts with a digit; the old-to-new pair is
				// then registered with EQDCostTabCodeMapUtil. Other codes are mapped through
				// mapCalcCostItemCode.
				if (StringUtil.isStringEmptyOrNull(codeFillter) || codeCtrl.isFunctionStr(oldCode) || matcher.find()) { // 转换编码
					newCode = codeCtrl.genCodeByInputCode(CALCITEM08_NUMCODE + (subCode++));
					EQDCostTabCodeMapUtil.addMapCode(oldCode, costTab.getCode(), newCode, xm);
				} else {
					newCode = mapCalcCostItemCode(oldCode, costTab.getCode(), xm);
				}
				calcCostItem.setCode(newCode);

				// The base expression is translated in three steps after the item's new code is
				// set: bracketed references via transExpression, then specialDeal with the new
				// code, then removal of the function underscores.
				String tempExp = transExpression(calcCostItem.getBaseExpression(), costTab.getCode(), xm);
				tempExp = EQDCostTabCodeMapUtil.specialDeal(newCode, costTab.getCode(), tempExp, xm);
				String newExp = changeExpression(tempExp);
				calcCostItem.setBaseExpression(newExp);
				// A rate expression keyed by the old code moves to the new code, then
				// replaceRateExprs rewrites references to the old code inside every rate
				// expression.
				if (rateExprs.containsKey(oldCode)) {
					String rateExpr = rateExprs.get(oldCode);
					rateExprs.remove(oldCode);
					rateExprs.put(newCode, rateExpr);
				}
				// 费率式中是否有当前项，如果有则进行替换
				replaceRateExprs(rateExprs, oldCode, newCode);

				// Normal audit items carry their own base expression, which goes through the same
				// three translation steps.
				IAudit audit = calcCostItem.getAudit();
				if (audit instanceof NormalCalcCostItemAudit) {
					NormalCalcCostItemAudit nAudit = (NormalCalcCostItemAudit) audit;
					final String auditBaseExpr = nAudit.getAuditBaseExpr();
					if (!StringUtil.isStringEmptyOrNull(auditBaseExpr)) {
						tempExp = transExpression(auditBaseExpr, costTab.getCode(), xm);
						tempExp = EQDCostTabCodeMapUtil.specialDeal(newCode, costTab.getCode(), tempExp, xm);
						newExp = changeExpression(tempExp);
						nAudit.setAuditBaseExpr(newExp);
					}
				}
			}
		}
	}

	/**
	 * 将费率表达式中的旧编码替换为新编码
	 * 
	 * @param rateExprs
	 * @param oldCode
	 * @param newCode
	 */
	private void replaceRateExprs(Map<String, String> rateExprs, String oldCode, String newCode) {
		// Nothing changes when the codes are equal per StringUtil.sameStr.
		if (StringUtil.sameStr(oldCode, newCode)) {
			return;
		}
		Set<Map.Entry<String, String>> entrySet = rateExprs.entrySet();
		for (final Map.Entry<String, String> entry : entrySet) {
			final String value = entry.getValue();
			if (StringUtil.isStringEmptyOrNull(value)) {
				continue;
			}
			// contains is only a quick filter; fixExpression replaces whole tokens only.
			if (!value.contains(oldCode)) {
				continue;
			}
			final String newValue = fixExpression(value, oldCode, newCode);
			rateExprs.put(entry.getKey(), newValue);
		}
	}

	private String fixExpression(String expr, String sourceExpr, String targetExpr) {
		// Splits on operators, brackets, commas and dots, keeping them; each other token equal to
		// sourceExpr, ignoring case, becomes targetExpr. For example, replacing "A" with "X" turns
		// "A+AB" into "X+AB". Tokens are trimmed, so spaces are dropped.
		final StringTokenizer tokenizer = new StringTokenizer(expr, "+-*/×÷^()[]{},.", true);
		final StringBuilder builder = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken().trim();
			if ("+-*/×÷^()[]{},.".contains(str)) {
				builder.append(str);
				continue;
			}
			if (StringUtil.sameStrIgnoreCase(str, sourceExpr)) {
				str = targetExpr;
			}
			builder.append(str);
		}
		return builder.toString();
	}

	private String mapCalcCostItemCode(String code, String env, boolean xm) {
		return EQDCostTabCodeMapUtil.mapCode(code, env, xm);
	}

	/**
	 * 读取三期公式
	 * 
	 * @param reader
	 * @param cci
	 */
	public void readExpression(HierarchicalStreamReader reader, CalcCostItem cci) {
		// Reads every child node but acts only on BASE; moveUp after each moveDown returns the
		// reader to this node's level whatever the child's name.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("BASE".equals(this.getCurrentNodeName(reader))) {
				Expression base = cci.getBase();
				base.setCalced(this.readBoolean(reader, "HASCALC"));

				// The SCRIPT attribute is upper-cased; readString never returns null, so a missing
				// script becomes "".
				String exp = transformExp(reader);
				if (exp != null)
					exp = exp.toUpperCase();
				base.setExpr(exp);

				// VALUE goes through readDouble, giving 0.0 when missing or non-numeric.
				double total = this.readDouble(reader, "VALUE");
				base.setValue(total);
			}
			reader.moveUp();
		}
	}

	/**
	 * 读取SCRIPT属性作为公式
	 * 
	 * @param reader
	 * @return
	 */
	private String transformExp(HierarchicalStreamReader reader) {
		return readString(reader, "SCRIPT");
	}

	/**
	 * 初始化费用汇总、换算费用项的编码
	 * 
	 * @param holder
	 */
	public void initCostTabMap(EQDHolder holder) {
		EQDCostTabCodeMapUtil.init(isXMCostTabMap(holder));

	}

	public boolean isXMCostTabMap(EQDHolder holder) {
		// True only when the quota area equals one of the two listed names exactly; a null area
		// throws here.
		final String area = holder.getCostQuotaArea();
		if (!area.equals("厦门") && !area.equals("平潭")) {
			return false;
		}
		return true;
	}
	
	/**
	 * 设定费用项表达式
	 * @param express
	 */
	public void setQty(IFormulaProvider provider, Expression express) {
		// A formula is created on first use, owned by the provider and given the ratio derived
		// from its calculation unit. Each call then appends one more QtyExpression with the given
		// text and recalculates, so repeated calls accumulate entries.
		MultyFormula formula = provider.getFormula();
		if(formula == null){
			formula = new MultyFormula();
			formula.setOwner(provider);
			provider.setFormula(formula);
			double fRadio = UnitSyncUtil.getFormulaRatio(provider.getCalcUnit());
			formula.updateSetRatio(fRadio);
		}
		QtyExpression qtyExpression = new QtyExpression();
		qtyExpression.setQtyExpr(express.getExpr());
		qtyExpression.setFormula(formula);
		formula.getQtyExpressionList().add(qtyExpression);
		formula.updateRecalc();
	}
}
