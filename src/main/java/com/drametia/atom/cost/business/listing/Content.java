/*
 * Models one quota or mix line linked to a material and keeps three quantities: the base
 * expression before coefficients, the quantity per unit after the coefficient and adjust
 * coefficient, and the counted quantity, which is that times the owning quota's quantity. Setters
 * cascade down that chain (expression, then quantity, then counted quantity), and each change to
 * the counted quantity is passed as a difference to the material's usage map under this content's
 * id path. Once ContentExtendUtil marks the content secured, all three live encrypted in extension
 * properties and the fields are bypassed. summary totals the line by price or, for percentage
 * lines, by its siblings.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.content.ContentExtendUtil;

/** One line of a quota or of a mix: a material and how much of it one unit of the owner uses. */
public class Content extends CostItem implements IMessage {

	/** A quantity pair used when the content's use of its material changes. */
	public static class Qty {

		private double oldQty;

		private double newQty;

		public Qty(double oldQty, double newQty) {
			this.oldQty = oldQty;
			this.newQty = newQty;
		}

		public double getOldQty() {
			return oldQty;
		}

		public double getNewQty() {
			return newQty;
		}

		/**
		 * Example: 3 to 5 gives 2.
		 */
		public double getDiff() {
			return newQty - oldQty;
		}
	}

	/**
	 * Decimal places used for stored quantity expressions and counted quantities.
	 */
	public static final int QTY_DEC = 6;

	private Material material;

	private String subCode;

	private String qtyExp;

	private double qty;

	/**
	 * coef and adjustCoef multiply into one factor; both start at 1, so the quantity starts equal
	 * to the base.
	 */
	private double coef = 1d;

	private double adjustCoef = 1d;

	private double allQty;

	private boolean calcPercent;

	private double aTTotal;

	public Material getMaterial() {
		return material;
	}

	/** Links the content to a material, moving its counted quantity from the old material to the new one. */
	public void setMaterial(Material material) {
		if (this.material == material) {
			return;
		}
		if (this.material != null) {
			// The counted quantity leaves the old material before the link changes, because
			// modifyQty reads this.material.
			modifyQty(getCalcAllQty(), 0);
			this.material.removeObserver(this);
		}
		this.material = material;
		if (material != null) {
			material.addObserver(this);
			modifyQty(0, getCalcAllQty());
		}
	}

	/** Links the content to a material and takes over the material's code and name. */
	public void linkMaterial(Material material) {
		setMaterial(material);
		syncCodeB4Save();
		if (material != null) {
			setName(material.getName());
		}
	}

	public void syncCodeB4Save() {
		if (material != null) {
			setCode(material.getCode());
			subCode = material.getSubCode();
		}
	}

	@Override
	public String getName() {
		// Only a null name falls back to the material; an empty one is kept, unlike getCode, which
		// also falls back on empty.
		if (super.getName() == null && material != null) {
			return material.getName();
		}
		return super.getName();
	}

	@Override
	public String getCode() {
		if ((super.getCode() == null || super.getCode().length() == 0) && material != null) {
			return material.getCode();
		}
		return super.getCode();
	}

	@Override
	public String getDispCode() {
		// A linked material always supplies the display code, whatever this content's own code is.
		if (material != null) {
			return material.getDispCode();
		}
		return super.getDispCode();
	}

	public String getSubCode() {
		// Same rule as getName: only null falls back.
		if (subCode == null && material != null) {
			return material.getSubCode();
		}
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getMateCode() {
		return material == null ? null : material.getMateCode();
	}

	public String getRCJType() {
		return material == null ? null : material.getRCJType();
	}

	public double getMarketPrice() {
		return material == null ? 0 : material.getMarketPrice();
	}

	/** The quantity expression per unit of the owner (coefficients not applied). */
	public String getQtyExp() {
		String secured = ContentExtendUtil.getQtyExpr(this);
		return secured != null ? secured : qtyExp;
	}

	public String getQtyExpr() {
		return getQtyExp();
	}

	/** Sets the quantity per unit of the owner as an expression and recalculates the quantities. */
	public void setQtyExpr(String qtyExpr) {
		storeQtyExp(qtyExpr);
		recalcQty();
	}

	/** The expression the counted quantity comes from: the quantity expression with the coefficients applied. */
	public String getCalcQtyExp() {
		String exp = getQtyExp();
		// Example: expression "2", coef 1.5 and adjust coefficient 1 give "(2)*1.5"; with no
		// expression the base quantity is written as a number.
		String expr = exp == null || exp.trim().length() == 0 ? String.valueOf(getBaseQty()) : exp;
		double factor = coef * adjustCoef;
		if (factor == 1d) {
			return expr;
		}
		return "(" + expr + ")*" + FuncMath.roundFloatTo(factor, QTY_DEC);
	}

	private double evalQty(String expr) {
		if (expr == null || expr.trim().length() == 0) {
			return 0;
		}
		try {
			// Plain numbers are parsed directly; anything else goes to CalcObj with this content
			// as the environment.
			return Double.parseDouble(expr.trim());
		} catch (NumberFormatException e) {
			return CalcObj.getCalcObjInstance().calc(expr, this);
		}
	}

	/** The quantity one unit of the owner uses, coefficients applied. */
	public double getQty() {
		Double secured = ContentExtendUtil.getQty(this);
		return secured != null ? secured.doubleValue() : qty;
	}

	/** Sets the quantity per unit of the owner (coefficients applied) and the counted quantity from it. */
	public void setQty(double qty) {
		storeQty(qty);
		recalcAllQty();
	}

	/** The quantity per unit of the owner before coefficients: the expression's value, or the quantity without coefficients when there is no expression. */
	public double getBaseQty() {
		String exp = getQtyExp();
		if (exp != null && exp.trim().length() > 0) {
			return evalQty(exp);
		}
		double factor = coef * adjustCoef;
		// A zero factor returns the quantity as it is, avoiding division by zero. Example:
		// quantity 3, coef 1.5 and no expression give base 2.
		return factor == 0 ? getQty() : getQty() / factor;
	}

	public void setBaseQty(double baseQty) {
		// The base is stored as a number string rounded to six decimals, replacing any formula.
		storeQtyExp(String.valueOf(FuncMath.roundFloatTo(baseQty, QTY_DEC)));
		recalcQty();
	}

	/** Works the quantity per unit out again from the expression and the coefficients. */
	public void recalcQty() {
		storeQty(getBaseQty() * coef * adjustCoef);
		recalcAllQty();
	}

	private void changeFactor(double newCoef, double newAdjustCoef) {
		// The base is read before the coefficients change; read afterwards, a content without an
		// expression would divide by the new factor and keep its quantity as it was. Example: base
		// 2 with coef going from 1 to 1.5 makes the quantity 3.
		double base = getBaseQty();
		coef = newCoef;
		adjustCoef = newAdjustCoef;
		storeQty(base * coef * adjustCoef);
		recalcAllQty();
	}

	/**
	 * Rebuilds the expression from the current quantity and factor, rounded to qtyDec, without
	 * recalculating anything.
	 */
	public void initQtyExprByQty(int qtyDec) {
		double factor = coef * adjustCoef;
		double base = factor == 0 ? getQty() : getQty() / factor;
		storeQtyExp(String.valueOf(FuncMath.roundFloatTo(base, qtyDec)));
	}

	/** Whether the quantities are kept encrypted in the extension properties (the fields then hold no real values). */
	public boolean isQtySecured() {
		return ContentExtendUtil.isSecured(this);
	}

	private void storeQty(double value) {
		// Secured contents write through ContentExtendUtil and plain ones to the field;
		// storeQtyExp and storeAllQty split the same way.
		if (isQtySecured()) {
			ContentExtendUtil.setQty(this, value);
		} else {
			qty = value;
		}
	}

	private void storeQtyExp(String value) {
		if (isQtySecured()) {
			ContentExtendUtil.setQtyExpr(this, value);
		} else {
			qtyExp = value;
		}
	}

	private void storeAllQty(double value) {
		if (isQtySecured()) {
			ContentExtendUtil.setAllQty(this, value);
		} else {
			allQty = value;
		}
	}

	public double getCoef() {
		return coef;
	}

	public void setCoef(double coef) {
		changeFactor(coef, adjustCoef);
	}

	public void setCoef(Double coef) {
		setCoef(coef == null ? 1d : coef.doubleValue());
	}

	/**
	 * Sets only the field: the quantity stays, so the base derived from it shifts when there is no
	 * expression.
	 */
	public void setCoefNoCalc(double coef) {
		this.coef = coef;
	}

	public double getAdjustCoef() {
		return adjustCoef;
	}

	public void setAdjustCoef(double adjustCoef) {
		changeFactor(coef, adjustCoef);
	}

	public void setAdjustCoefNoCalc(double adjustCoef) {
		this.adjustCoef = adjustCoef;
	}

	/** A line whose quantity is a percentage (its material is counted in "%"); calcPercent instead says whether the material takes percentage fees. */
	public boolean isPercentContent() {
		return material != null && "%".equals(material.getCalcUnit());
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	/** The amount per unit of the owner that percentage lines are taken of: the lines beside this one that take percentage fees. */
	public double getPercentBase() {
		IBaseItem owner = getOwner();
		if (!(owner instanceof BaseItem)) {
			return 0;
		}
		double base = 0;
		for (BaseItem item : ((BaseItem) owner).getChildren()) {
			// Percentage lines are left out, so they never feed one another. Example: siblings of
			// 10 and 20 that take percentage fees give a base of 30.
			if (item instanceof Content && item != this) {
				Content content = (Content) item;
				if (content.isCalcPercent() && !content.isPercentContent()) {
					base += content.getUnitTotal();
				}
			}
		}
		return base;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}

	public double getAllQty() {
		Double secured = ContentExtendUtil.getAllQty(this);
		return secured != null ? secured.doubleValue() : allQty;
	}

	public void setAllQty(double allQty) {
		// The old counted quantity is taken before storing, so the material receives only the
		// difference.
		double old = getCalcAllQty();
		storeAllQty(allQty);
		modifyQty(old, getCalcAllQty());
	}

	/** What the content counts into its material's quantity: the amount for a percent line, else the quantity. */
	public double getCalcAllQty() {
		return isPercentContent() ? getTotal() : getAllQty();
	}

	/** The quantity of the owner this content is multiplied by (1 inside a mix). */
	public double getOwnerQty() {
		IBaseItem owner = getOwner();
		if (owner instanceof Quota) {
			// Any other owner, including a mix or none, counts as 1.
			return ((Quota) owner).getQty();
		}
		return 1d;
	}

	public void recalcAllQty() {
		_intenalRecalAllQty(QTY_DEC);
	}

	public void _intenalRecalAllQty(int qtyDec) {
		// Example: quantity 0.5 in a quota of 10 gives 5.
		setAllQty(FuncMath.roundFloatTo(getQty() * getOwnerQty(), qtyDec));
	}

	/** Tells the material that this quota line's counted quantity changed from oldQty to newQty (mix parts are counted by the material list). */
	public void modifyQty(double oldQty, double newQty) {
		// No material, or no change, sends nothing.
		if (material == null || oldQty == newQty) {
			return;
		}
		IBaseItem owner = getOwner();
		if (owner instanceof Material) {
			return;
		}
		// Component quotas add to the component usage and all other owners to the direct usage,
		// each under this content's id path. Example: 5 to 8 adds 3.
		MaterialUsage usage = owner instanceof ComponentQuota ? material.getGjUsage() : material.getDirectUsage();
		usage.addQty(getIDPath(), newQty - oldQty);
	}

	public double getaTTotal() {
		return aTTotal;
	}

	/** The total at after-tax prices, rounded by the project's total precision. */
	public void calATTotal(IProjectParam projectParam) {
		double price = material == null ? 0 : material.getaTMarketPrice();
		// Without project parameters two decimals are used.
		int dec = projectParam == null ? 2 : projectParam.getPrecision("Total");
		aTTotal = FuncMath.roundFloatTo(getAllQty() * price, dec);
	}

	/** The value-set name a material type adds to: 人工 RGF, 材料 CLF, 机械 JXF, 主材 ZCF, 设备 SBF. */
	public static String getValueName(String rcjType) {
		if (rcjType == null) {
			return "CLF";
		}
		// Prefixes are tested in the order R, J, Z, SB; null and any other type, such as one
		// starting with S but not SB, give CLF.
		if (rcjType.startsWith("R")) {
			return "RGF";
		}
		if (rcjType.startsWith("J")) {
			return "JXF";
		}
		if (rcjType.startsWith("Z")) {
			return "ZCF";
		}
		if (rcjType.startsWith("SB")) {
			return "SBF";
		}
		return "CLF";
	}

	/** Price per unit of the owner that this line adds: quantity per unit times the material's price, or its percentage of the percentage base. */
	public double getUnitTotal() {
		if (isPercentContent()) {
			// Example: 5 percent of a base of 30 gives 1.5.
			return getQty() / 100d * getPercentBase();
		}
		return getQty() * getMarketPrice();
	}

	/** Brings the counted quantity in line with the owning quota's quantity, then totals the line (a percentage line counts its amount into its material). */
	@Override
	protected void summary(IProjectParam projParam) {
		// The counted quantity before recalculation is kept for percentage lines.
		double counted = getCalcAllQty();
		if (getOwner() instanceof Quota) {
			// Only quota lines follow the owner's quantity; a mix line keeps its stored counted
			// quantity.
			recalcAllQty();
		}
		ValueSet vs = getResultValueSet();
		vs.clear();
		double total = isPercentContent() ? getAllQty() / 100d * getPercentBase() : getAllQty() * getMarketPrice();
		setTotal(FuncMath.roundFloatTo(total, 6));
		vs.setValue(getValueName(getRCJType()), getTotal());
		// For a percentage line the counted quantity is the total, which changes only at setTotal,
		// so setAllQty saw no change and the difference is sent here. Example: a quantity of 50
		// over a base of 30 makes the total, and so the counted quantity, 15.
		if (isPercentContent()) {
			modifyQty(counted, getCalcAllQty());
		}
	}
}
