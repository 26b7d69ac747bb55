/*
 * Holds one quota adjustment as expression text plus a list of parts, each part paired with a
 * handler or null, and applies those parts to a quota's contents. The constructor and setAdjExpr
 * keep adjExpr and adjExprTuples in step by splitting the text again. setAdjExprTuples goes the
 * other way and rebuilds the text from the parts. apply walks the parts in order: a part with a
 * handler is passed to it, and any other part goes to applyCoef, which either switches percent
 * calculation on matching contents or multiplies their adjustment coefficients. origAdjExpr keeps
 * the text given to the constructor, and neither setter changes it.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One adjustment (换算) of a quota. Its expression is split at "," or ";" into parts; a part with a
 * handler is applied by the handler, any other part is a coefficient "R*1.1" (types R C J Z S, none
 * for all contents) or a percent switch "[number]%" / "[number]!%" of one content.
 */
public class QuotaAdjust {

	public static final String CONCRETE_ADJUST = "砼换算";

	/**
	 * Group 1 is the letters, which may be empty, and group 2 is an unsigned decimal with no
	 * exponent; for example " rc * 1.5 " matches with letters "rc" and 1.5, while "R*-1" and
	 * "R*1e2" do not match.
	 */
	private static final Pattern COEF_PATTERN = Pattern.compile("^\\s*([A-Za-z]*)\\s*\\*\\s*([0-9]+(\\.[0-9]+)?)\\s*$");

	/**
	 * Group 1 is the material number between the brackets and group 2 is either "!" or empty, as
	 * in "[1234_5]!%".
	 */
	private static final Pattern PERCENT_PATTERN = Pattern.compile("^\\s*\\[(.+)\\](!?)%\\s*$");

	/**
	 * Matches only when the whole expression is wrapped in braces, with spaces allowed around it.
	 */
	private static final Pattern AUTO_PATTERN = Pattern.compile("^\\s*\\{.*\\}\\s*$");

	private String adjExpr;

	/**
	 * Set only by the two-argument constructor.
	 */
	private String origAdjExpr;

	private String stdAdjName;

	private String quotaNameConv;

	/**
	 * Parts in expression order; a null handler means applyCoef must read the part itself.
	 */
	private Tuples<String, IAdjustQuotaHandler> adjExprTuples;

	/**
	 * Leaves adjExpr null, so getAdjExprTuples gives an empty list and apply changes nothing.
	 */
	public QuotaAdjust() {
	}

	public QuotaAdjust(String adjExpr, String stdAdjName) {
		this.stdAdjName = stdAdjName;
		this.origAdjExpr = adjExpr;
		// Goes through the setter so the parts are parsed at once.
		setAdjExpr(adjExpr);
	}

	public String getAdjExpr() {
		return adjExpr;
	}

	/** Sets the expression and splits it again into parts without handlers. */
	public void setAdjExpr(String adjExpr) {
		this.adjExpr = adjExpr;
		// Handlers attached earlier are dropped, because every freshly parsed part gets a null
		// handler.
		adjExprTuples = parse(adjExpr);
	}

	private static Tuples<String, IAdjustQuotaHandler> parse(String expr) {
		Tuples<String, IAdjustQuotaHandler> tuples = Tuples.create();
		if (expr == null) {
			return tuples;
		}
		// Splits on ASCII and full-width commas and semicolons; "R*1.1；[101]%" gives the parts
		// "R*1.1" and "[101]%", and blank pieces from doubled separators are skipped.
		for (String part : expr.split("[,;，；]")) {
			if (part.trim().length() > 0) {
				tuples.add(part.trim(), null);
			}
		}
		return tuples;
	}

	public String getOrigAdjExpr() {
		return origAdjExpr;
	}

	public String getStdAdjName() {
		return stdAdjName;
	}

	public void setStdAdjName(String stdAdjName) {
		this.stdAdjName = stdAdjName;
	}

	public boolean isStdAdjust() {
		return stdAdjName != null && stdAdjName.length() > 0;
	}

	public boolean isConcreteAdjust() {
		return CONCRETE_ADJUST.equals(stdAdjName);
	}

	/** An adjustment generated from the library's automatic rules ("{...}"). */
	public boolean isAutoAdjust() {
		return adjExpr != null && AUTO_PATTERN.matcher(adjExpr).matches();
	}

	public String getQuotaNameConv() {
		return quotaNameConv;
	}

	public void setQuotaNameConv(String quotaNameConv) {
		this.quotaNameConv = quotaNameConv;
	}

	public Tuples<String, IAdjustQuotaHandler> getAdjExprTuples() {
		if (adjExprTuples == null) {
			adjExprTuples = parse(adjExpr);
		}
		return adjExprTuples;
	}

	/** Sets the parts and rebuilds the expression text from them. */
	public void setAdjExprTuples(Tuples<String, IAdjustQuotaHandler> adjExprTuples) {
		this.adjExprTuples = adjExprTuples;
		StringBuilder sb = new StringBuilder();
		for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
			// Always joins with an ASCII comma, so parts first read from "A;B" give back the text
			// "A,B".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(tuple.left());
		}
		this.adjExpr = sb.toString();
	}

	/** The text shown for the adjustment: its standard name and expression. */
	public String getDisplayName() {
		if (isStdAdjust()) {
			return stdAdjName + " " + adjExpr;
		}
		return adjExpr;
	}

	/** Applies every part of the adjustment to the quota; a part that is no coefficient or percent switch and has no handler cannot be applied. */
	public void apply(Quota quota) throws BusinessException {
		// Parts are applied one after another; when a part throws, the parts before it have
		// already changed the quota.
		for (Tuple<String, IAdjustQuotaHandler> tuple : getAdjExprTuples()) {
			if (tuple.right() != null) {
				tuple.right().adjust(quota, tuple.left());
			} else if (!applyCoef(quota, tuple.left())) {
				throw new BusinessException("无法解析的定额调整：" + tuple.left());
			}
		}
	}

	private static boolean applyCoef(Quota quota, String part) {
		// The percent form is tried first, and the coefficient form only when it does not match.
		Matcher percent = PERCENT_PATTERN.matcher(part);
		if (percent.matches()) {
			// The trimmed number is compared with getAdjustMateriaNo of each content, so a content
			// with a sub code is written as code_subCode.
			String no = percent.group(1).trim();
			for (BaseItem item : quota.getChildren()) {
				if (item instanceof Content) {
					Content content = (Content) item;
					if (no.equals(QuotaAdjustDealer.getAdjustMateriaNo(content.getCode(), content.getSubCode()))) {
						// "[n]%" sets calcPercent to true and "[n]!%" sets it to false; a number
						// that matches no content still counts as applied.
						content.setCalcPercent(percent.group(2).length() == 0);
					}
				}
			}
			return true;
		}
		Matcher matcher = COEF_PATTERN.matcher(part);
		if (!matcher.matches()) {
			return false;
		}
		// Upper-cased, so "r*2" acts the same as "R*2".
		String types = matcher.group(1).toUpperCase();
		// Cannot fail, because the pattern allows only digits with an optional fraction.
		double coef = Double.parseDouble(matcher.group(2));
		for (BaseItem item : quota.getChildren()) {
			if (!(item instanceof Content)) {
				continue;
			}
			Content content = (Content) item;
			String rcj = content.getRCJType();
			// Only the first letter of the content's type counts, and a content with no type is
			// treated as 'C'.
			char type = rcj == null || rcj.length() == 0 ? 'C' : Character.toUpperCase(rcj.charAt(0));
			// Empty letters select every content. "RJ*1.2" on contents of types R, C and J turns
			// the R and J coefficients from 1.0 into 1.2 and leaves C as it is. Applying it again
			// compounds the value to 1.44.
			if (types.length() == 0 || types.indexOf(type) >= 0) {
				content.setAdjustCoef(content.getAdjustCoef() * coef);
			}
		}
		return true;
	}
}
