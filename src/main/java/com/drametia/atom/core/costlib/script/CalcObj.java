/*
 * Evaluates expression text by recursive descent. calc normalizes the text, and a new Parser then
 * walks it from comparisons down to sums, products, signed factors and primaries, reading names
 * through the IScript environment and functions through callFunction. All parse state lives in
 * that Parser, so the shared instance keeps nothing between calls. valueOf and callFunction are
 * protected methods the inner Parser calls, so a subclass can change name lookup or functions.
 */
package com.drametia.atom.core.costlib.script;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IScript;

/** Evaluates arithmetic (+ - * / × ÷, %, brackets, comparisons, ROUND ABS INT MAX MIN IF) over names, "A.B" paths and numbers; an unknown name counts 0. */
public class CalcObj {

	private static CalcObj instance;

	public static synchronized CalcObj getCalcObjInstance() {
		if (instance == null) {
			instance = new CalcObj();
		}
		return instance;
	}

	/**
	 * Blank text gives 0. Text left over after parsing throws: in "1 2" the second number is never
	 * consumed.
	 */
	public double calc(String expr, IScript env) {
		if (expr == null || expr.trim().length() == 0) {
			return 0;
		}
		Parser parser = new Parser(normalize(expr), env);
		double result = parser.parseComparison();
		parser.skipSpaces();
		if (parser.pos < parser.text.length()) {
			throw new IllegalArgumentException("表达式错误: " + expr);
		}
		return result;
	}

	/**
	 * Maps full-width ×, ÷, brackets and comma to ASCII and turns square and curly brackets into
	 * round ones, so "[a+b]*2" parses like "(a+b)*2".
	 */
	protected String normalize(String expr) {
		return expr.replace('×', '*').replace('÷', '/').replace('（', '(').replace('）', ')').replace('，', ',')
				.replace('[', '(').replace(']', ')').replace('{', '(').replace('}', ')');
	}

	/**
	 * Walks getObjectByName for every part but the last and reads the last part from the object
	 * reached. If the walk breaks or that read gives null, the whole dotted name is tried on env.
	 * Example: "T.Total" reads Total from object T, else "T.Total" from env; a value still null
	 * counts 0.
	 */
	protected double valueOf(String name, IScript env) {
		if (env == null) {
			return 0;
		}
		IScript obj = env;
		String[] parts = name.split("\\.");
		for (int i = 0; i < parts.length - 1 && obj != null; i++) {
			obj = obj.getObjectByName(parts[i]);
		}
		if (obj == null) {
			Double whole = env.getValueByName(name);
			return whole == null ? 0 : whole.doubleValue();
		}
		Double value = obj.getValueByName(parts[parts.length - 1]);
		if (value == null && parts.length > 1) {
			value = env.getValueByName(name);
		}
		return value == null ? 0 : value.doubleValue();
	}

	/**
	 * Names match case-insensitively, and the argument count must fit: ROUND takes one or two, ABS
	 * and INT one, MAX and MIN at least one, IF three. Any other call throws. Arguments are
	 * evaluated before the call, so both IF branches are always computed.
	 */
	protected double callFunction(String name, List<Double> args) {
		String fn = name.toUpperCase();
		if ("ROUND".equals(fn) && args.size() >= 1) {
			return FuncMath.roundFloatTo(args.get(0).doubleValue(), args.size() > 1 ? args.get(1).intValue() : 0);
		}
		if ("ABS".equals(fn) && args.size() == 1) {
			return Math.abs(args.get(0).doubleValue());
		}
		if ("INT".equals(fn) && args.size() == 1) {
			// The long cast truncates toward zero: INT(-2.7) gives -2.
			return (long) args.get(0).doubleValue();
		}
		if (("MAX".equals(fn) || "MIN".equals(fn)) && args.size() >= 1) {
			double result = args.get(0).doubleValue();
			for (Double arg : args) {
				result = "MAX".equals(fn) ? Math.max(result, arg.doubleValue()) : Math.min(result, arg.doubleValue());
			}
			return result;
		}
		if ("IF".equals(fn) && args.size() == 3) {
			return args.get(0).doubleValue() != 0 ? args.get(1).doubleValue() : args.get(2).doubleValue();
		}
		throw new IllegalArgumentException("未知函数: " + name);
	}

	private class Parser {
		private final String text;
		private final IScript env;
		private int pos;

		Parser(String text, IScript env) {
			this.text = text;
			this.env = env;
		}

		void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		boolean eat(String token) {
			skipSpaces();
			if (text.startsWith(token, pos)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		/**
		 * Comparisons yield 1 or 0 and chain left to right: "3>2>0" is (3>2)=1, then 1>0 gives 1.
		 * Two-character operators are tried before their one-character prefixes; = and <> use a
		 * tolerance of 1e-10.
		 */
		double parseComparison() {
			double left = parseSum();
			while (true) {
				if (eat(">=")) {
					left = left >= parseSum() ? 1 : 0;
				} else if (eat("<=")) {
					left = left <= parseSum() ? 1 : 0;
				} else if (eat("<>")) {
					left = Math.abs(left - parseSum()) > 1e-10 ? 1 : 0;
				} else if (eat(">")) {
					left = left > parseSum() ? 1 : 0;
				} else if (eat("<")) {
					left = left < parseSum() ? 1 : 0;
				} else if (eat("=")) {
					left = Math.abs(left - parseSum()) <= 1e-10 ? 1 : 0;
				} else {
					return left;
				}
			}
		}

		double parseSum() {
			double value = parseTerm();
			while (true) {
				if (eat("+")) {
					value += parseTerm();
				} else if (eat("-")) {
					value -= parseTerm();
				} else {
					return value;
				}
			}
		}

		double parseTerm() {
			double value = parseFactor();
			while (true) {
				if (eat("*")) {
					value *= parseFactor();
				} else if (eat("/")) {
					double divisor = parseFactor();
					// Division by zero gives 0 instead of infinity.
					value = divisor == 0 ? 0 : value / divisor;
				} else {
					return value;
				}
			}
		}

		/**
		 * A sign applies to the whole factor, including its percent suffix, and each % divides by
		 * 100: "-50%" is -0.5 and "50%%" is 0.005.
		 */
		double parseFactor() {
			if (eat("-")) {
				return -parseFactor();
			}
			if (eat("+")) {
				return parseFactor();
			}
			double value = parsePrimary();
			while (eat("%")) {
				value = value / 100;
			}
			return value;
		}

		double parsePrimary() {
			skipSpaces();
			if (pos >= text.length()) {
				throw new IllegalArgumentException("表达式不完整: " + text);
			}
			if (eat("(")) {
				double value = parseComparison();
				if (!eat(")")) {
					throw new IllegalArgumentException("括号不匹配: " + text);
				}
				return value;
			}
			char c = text.charAt(pos);
			// A number is a run of digits and dots, with an exponent only when digits follow the
			// e: "1.5e3" is 1500, while the e in "2e" is left unread.
			if (Character.isDigit(c) || c == '.') {
				int start = pos;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
					int save = pos;
					pos++;
					if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
						pos++;
					}
					if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
						while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
							pos++;
						}
					} else {
						pos = save;
					}
				}
				return Double.parseDouble(text.substring(start, pos));
			}
			if (isNameStart(c)) {
				int start = pos;
				while (pos < text.length() && isNamePart(text.charAt(pos))) {
					pos++;
				}
				String name = text.substring(start, pos);
				// A name followed directly by a bracket is a function call; "F()" passes no
				// arguments.
				if (eat("(")) {
					List<Double> args = new ArrayList<Double>();
					if (!eat(")")) {
						do {
							args.add(Double.valueOf(parseComparison()));
						} while (eat(","));
						if (!eat(")")) {
							throw new IllegalArgumentException("括号不匹配: " + text);
						}
					}
					return callFunction(name, args);
				}
				return valueOf(name, env);
			}
			throw new IllegalArgumentException("表达式错误: " + text);
		}
	}

	static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	/** A character that continues a name in an expression. */
	public static boolean isNamePart(char c) {
		return isNameStart(c) || Character.isDigit(c) || c == '.';
	}
}
