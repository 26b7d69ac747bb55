/*
 * Holds one description line as strings plus display flags: value is the stored result, and
 * editValue is the text the user typed. For EXPRESSION items, calcExpr evaluates editValue with
 * CalcObj over the script owning the survey and writes the result back into value, rounded to two
 * places. getFloatValue reads value back as a number, treating anything unparsable as 0.
 */
package com.drametia.atom.cost.business.project.extend;

import java.math.BigDecimal;
import java.text.ParseException;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.CalcObj;

/** One line of a project description: a name, its value and how the value is obtained. */
public class SurveyItem implements Cloneable {
	public enum ClassType {
		DATE, EXPRESSION, OPTION;
	}

	private int level;

	private String name;

	private String value;

	private String editValue;

	private ClassType classType;

	private String unit;

	private boolean readOnly;

	/**
	 * New items are visible by default.
	 */
	private boolean visible = true;

	private boolean system;

	/**
	 * New items count toward the summary unless this is cleared.
	 */
	private boolean addToSummary = true;

	private int catalogue;

	private Survey owner;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws NumberFormatException, ParseException {
		this.value = value;
	}

	public String getEditValue() {
		return editValue;
	}

	public void setEditValue(String editValue) {
		this.editValue = editValue;
	}

	public ClassType getClassType() {
		return classType;
	}

	public void setClassType(ClassType classType) {
		this.classType = classType;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isAddToSummary() {
		return addToSummary;
	}

	public void setAddToSummary(boolean addToSummary) {
		this.addToSummary = addToSummary;
	}

	public int getCatalogue() {
		return catalogue;
	}

	public void setCatalogue(int catalogue) {
		this.catalogue = catalogue;
	}

	public Survey getOwner() {
		return owner;
	}

	public void setOwner(Survey owner) {
		this.owner = owner;
	}

	public double getFloatValue() {
		// Blank text reads as 0, and so does text that is not a number: " 12.5 " gives 12.5, but
		// "abc" gives 0.
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getItemIndex() {
		// Gives -1 when detached or when equals finds the item missing from its owner's list.
		if (owner == null) {
			return -1;
		}
		return owner.getSurveyItems().indexOf(this);
	}

	/** For an expression item, evaluates the edit value over the description's owner into the value. */
	public void calcExpr() {
		// Only expression items with a non-blank edit value are calculated; all others keep their
		// value.
		if (classType != ClassType.EXPRESSION || editValue == null || editValue.trim().length() == 0) {
			return;
		}
		// Needs both the owning survey and that survey's owner script; if either is missing, the
		// value is left as it is.
		IScript env = owner == null ? null : owner.getOwner();
		if (env == null) {
			return;
		}
		try {
			double result = CalcObj.getCalcObjInstance().calc(editValue, env);
			// NaN or infinity, for example from dividing by zero, is stored as 0.
			if (Double.isNaN(result) || Double.isInfinite(result)) {
				result = 0;
			}
			// Rounds half up to 2 places and drops trailing zeros without an exponent: 3.14159
			// gives "3.14", 2.50 gives "2.5" and 100.0 gives "100".
			value = new BigDecimal(String.valueOf(result)).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
					.toPlainString();
		} catch (IllegalArgumentException e) {
			// An expression that CalcObj rejects with IllegalArgumentException leaves an empty
			// value, which getFloatValue reads as 0.
			value = "";
		}
	}

	@Override
	public SurveyItem clone() throws CloneNotSupportedException {
		SurveyItem item = (SurveyItem) super.clone();
		// The copy starts detached; Survey.clone attaches it again through add.
		item.owner = null;
		return item;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
