/*
 * Translates variable codes and cost-table base expressions through a mapping that is read once
 * from an XML file in the system data folder. initVarMapper sets the static needMap flag and loads
 * and initialises the shared VarMapperManager. Until that succeeds, mapCode and lookupMap hand
 * back their input unchanged. mapBaseExpr turns a CostTabSum into a (rate, expression) pair:
 * convertBaseExpr tokenises the expression, parseVar maps each operand through lookupMap, then
 * rules keyed on env and code adjust the result. handleToken finishes by normalising the operator
 * symbols.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class ZBTBMapHandler {
	private static final String VAR_MAP_FILE_NAME = "tbvarmap.xml";
	private static VarMapperManager varMapManager;
	private static boolean needMap = true;
	private static final String QGJJREG = "\\[单位工程\\.UPJzArea\\]\\*\\d+(.\\d+)?";
	private static final String FSJJREG = "\\[分部分项\\.SNYL\\]\\+\\[措施项目\\.SNYL\\]\\*\\d+(.\\d+)?";
	private static final String GCDBFREG="\\[单位工程\\.DWGCALLBHDB\\]\\*\\d+(.\\d+)?";

	/**
	 * Returns code unchanged when mapping is off, no manager is loaded or env is empty. Otherwise
	 * it returns the manager's mapping, with "ALL" under env "GF" widened to "GFALL", and falls
	 * back to code when the mapped value is empty.
	 */
	public static String mapCode(String code, String env) {
		if (!needMap) {
			return code;
		}
		String result = code;
		if (varMapManager != null && !StringUtil.isStringEmptyOrNull(env)) {
			String temp = varMapManager.mapCode(code, env);
			if ("GF".equals(env) && "ALL".equals(temp)) {
				temp = "GFALL";
			}
			if (!StringUtil.isStringEmptyOrNull(temp)) {
				return temp;
			}
			return result;
		}
		return code;
	}

	/**
	 * Left starts as the rate converted from percent to a fraction and rounded to 6 places by
	 * FormatUtil. Right starts as the raw base expression. With no env the expression is not
	 * mapped and only its operator symbols are normalised.
	 */
	public static Tuple<String, String> mapBaseExpr(CostTabSum cci, String env) {

		Tuple<String, String> result = new Tuple<>(
				FormatUtil.roundDecimal(cci.getRate() / 100.0, 6),
				cci.getBaseExpression());
		if (StringUtil.isStringEmptyOrNull(env)) {
			handleToken(result);
			return result;
		}
		String mapStr = convertBaseExpr(result.right(), env);
		result.setRight(mapStr);
		// An empty mapped expression returns at once, skipping the special cases and handleToken.
		if (StringUtil.isStringEmptyOrNull(mapStr)) {
			return result;
		}
		if ("ZJHZ".equals(env) && "[规费.规费]".equals(mapStr)) {
			mapStr = "[规费.GFALLJL]";
			result.setRight(mapStr);
		} else if (("GF".equals(env) && "QGJJ".equals(cci.getCode())
				&& mapStr.matches(QGJJREG))
				|| ("FSJJ".equals(cci.getCode()) && mapStr.matches(FSJJREG))) {
			// Moves the factor after '*' into the rate. For example, take "[单位工程.UPJzArea]*0.5"
			// with rate 10. Left becomes 0.050 (0.5 × 0.1 at scale 3), right becomes
			// "[单位工程.UPJzArea]", and the stored base value is divided by 0.5. matches() requires
			// the whole string to fit the pattern.
			int pos = mapStr.indexOf("*");
			String newMapStr = mapStr.substring(0, pos);
			String rateStr = mapStr.substring(pos + 1);
			if (NumberUtil.isDouble(rateStr)) {
				final String fixedRate = new BigDecimal(rateStr).multiply(
						new BigDecimal(cci.getRate() * 0.01)).setScale(3,RoundingMode.HALF_UP).toString();
				// This changes the caller's CostTabSum as a side effect: its base value is divided
				// by the factor that moved into the rate.
				cci.setBaseExpressionValue(new BigDecimal(cci.getBaseExpressionValue().doubleValue()).divide(new BigDecimal(rateStr), MathContext.DECIMAL128).doubleValue());
				result.setLeft(fixedRate);
				result.setRight(newMapStr);
			}

		}else if("QT".equals(env)&&"GCDBF".equals(cci.getCode()) && mapStr.matches(GCDBFREG)){
			int pos = mapStr.indexOf("*");
			String newMapStr = mapStr.substring(0, pos + 1);
			String rateStr = mapStr.substring(pos + 1);
			if (NumberUtil.isDouble(rateStr)) {
				result.setRight(newMapStr
						+ new DecimalFormat("#.##%").format(Double
								.valueOf(rateStr)));
			}
		} else if ("ZJHZ".equals(env) && "FJGSBFHJ".equals(cci.getCode())) {
			if ("[FJGSBF]".equals(mapStr)) {
				mapStr = "[设备购置费.FJGSBF]";
				result.setRight(mapStr);
			}
		} else if ("ZJHZ".equals(env) && "SBGZFALL".equals(cci.getCode())) {
			if ("[SBF]".equals(mapStr)) {
				mapStr = "[设备购置费.ALL]";
				result.setRight(mapStr);
			}
		}
		handleToken(result);
		return result;
	}

	/**
	 * Replaces × and ÷ with * and /, and does nothing for a null or empty expression.
	 */
	private static void handleToken(Tuple<String, String> tuple) {
		String expr = tuple.right();
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return;
		}
		tuple.setRight(expr.replaceAll("×", "*").replaceAll("÷", "/"));
	}

	/**
	 * The tokenizer returns delimiters as tokens of their own, so operators and parentheses are
	 * copied as they are. Whitespace-only tokens are dropped after trim, so the result has no
	 * spaces. For example "A + 2" becomes "[mapped A]+2". A null or empty input gives "".
	 */
	public static String convertBaseExpr(String originExpr, String env) {
		if (StringUtil.isStringEmptyOrNull(originExpr)) {
			return "";
		}
		StringTokenizer tokenizer = new StringTokenizer(originExpr,
				"+-*/×÷^(),", true);
		StringBuilder builder = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken();
			str = str.trim();
			if (StringUtil.isStringEmptyOrNull(str)) {
				continue;
			}
			if ("+-*/×÷^(),".contains(str)) {
				builder.append(str);
				continue;
			}
			String var = parseVar(str, env);
			builder.append(var);
		}
		return builder.toString();
	}

	/**
	 * Numbers, with or without '%', stay bare and other operands are wrapped in brackets. A dotted
	 * name is first looked up whole, and a changed result is used directly. Otherwise each segment
	 * is looked up using the env returned for the segment before it. For example, "A.B" looks up A
	 * under env, getting (env2, X), then B under env2, getting Y, which gives "[X.Y]".
	 */
	private static String parseVar(String str, String env) {
		if (str.indexOf(".") < 0) {
			if (noParse(str)) {
				return str;
			}
			return new StringBuilder("[").append(lookupMap(str, env).right())
					.append("]").toString();
		}
		String[] strs = str.split("\\.");
		StringBuilder builder = new StringBuilder();
		String initEnv = env;

		if (str.contains(".")) {
			// Whole-name lookup takes precedence over the segment-by-segment resolution below.
			Tuple<String, String> tuple = lookupMap(str, initEnv);
			String value = tuple.right();
			if (!StringUtil.sameStr(str, value)) {
				return new StringBuilder("[").append(value).append("]")
						.toString();
			}
		}
		for (String s : strs) {
			final Tuple<String, String> result = lookupMap(s, initEnv);
			builder.append(new StringBuilder(String.valueOf(result.right())).append(".")
					.toString());
			initEnv = result.left();
		}
		String temp = builder.toString();
		// Drops the '.' appended after the last segment.
		String res = temp.substring(0, temp.length() - 1);
		if (noParse(res)) {
			return res;
		}
		return new StringBuilder("[").append(res).append("]").toString();
	}

	/**
	 * True when the text, with every '%' removed, is numeric to NumberUtil; "50%" is tested as
	 * "50".
	 */
	private static boolean noParse(String s) {
		String key = s.replaceAll("%", "");
		return NumberUtil.isDouble(key);
	}

	/**
	 * Left is the env to use for the next segment and right is the mapped value. The pass-through
	 * result is (env, key).
	 */
	public static Tuple<String, String> lookupMap(String key, String env) {
		if (needMap && varMapManager != null
				&& !StringUtil.isStringEmptyOrNull(env)) {
			return varMapManager.getMapValue(key, env);
		} else {
			return new Tuple<>(env, key);
		}
	}

	/**
	 * The flag is overwritten on every call, but the file is loaded only while no manager exists.
	 * A missing or unreadable file leaves it null, so a later call tries again. Passing false does
	 * not discard a manager that is already loaded.
	 */
	public static void initVarMapper(boolean needHandleMap) {
		needMap = needHandleMap;
		if (!needMap) {
			return;
		}
		if (varMapManager == null) {
			varMapManager = getVarMapper();
			if (varMapManager == null) {
				return;
			}
			varMapManager.init();
		}
	}

	private static VarMapperManager getVarMapper() {
		// The file name is appended directly, so the data path must already end with a separator.
		String filePath = new StringBuilder(
				String.valueOf(SystemPathInfo.getSystemDataFilePath())).append(VAR_MAP_FILE_NAME)
				.toString();
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		XStream stream = new XStream();
		// Classes named in the file resolve through the loader that loaded VarMapperManager.
		stream.setClassLoader(VarMapperManager.class.getClassLoader());
		// Only XStream's default types plus com.drametia types may be built from the file.
		XStream.setupDefaultSecurity(stream);
		stream.allowTypesByWildcard(new String[] { "com.drametia.**" });

		// The aliases map XML element names to simple class names and read name, sumCode, env, key
		// and value from attributes.
		stream.alias(VarMapperManager.class.getSimpleName(),
				VarMapperManager.class);
		stream.aliasField("folders", VarMapperManager.class, "folders");
		stream.aliasField("mappers", VarMapperManager.class, "mappers");

		stream.alias(CostTabType.class.getSimpleName(),
				CostTabType.class);
		stream.aliasField("items", CostTabType.class, "items");
		stream.aliasAttribute(CostTabType.class,"name","name");
		stream.aliasAttribute(CostTabType.class,"sumCode","sumCode");


		stream.alias(VarMapper.class.getSimpleName(), VarMapper.class);
		stream.aliasAttribute(VarMapper.class,"env","env");
		stream.aliasField("vars", VarMapper.class, "vars");

		stream.alias(Var.class.getSimpleName(), Var.class);
		stream.aliasField("items", Var.class, "items");
		stream.aliasAttribute(Var.class,"key","key");
		stream.aliasAttribute(Var.class,"value","value");

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			return (VarMapperManager) stream.fromXML(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtil.close(inputStream);
		}
	}

}
