/*
 * The value falls back to the default while unset. The back link to the owning set is kept by
 * CondSet's add, insert and clone.
 */
package com.drametia.atom.core.costlib.condition;

/** One named condition with its current value and its default value. */
public class Cond implements Cloneable {

	private String name;
	private String value;
	private String defValue;
	/**
	 * Marked transient so serializers that honour it skip the back link, which would otherwise
	 * point back at the set holding this condition.
	 */
	private transient CondSet condOwner;

	public Cond() {
	}

	public Cond(String name, String value, String defValue) {
		this.name = name;
		this.value = value;
		this.defValue = defValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		// Null means unset, so the default shows through; an empty string is a real value and
		// hides the default.
		return value == null ? defValue : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public CondSet getCondOwner() {
		return condOwner;
	}

	public void setCondOwner(CondSet condOwner) {
		this.condOwner = condOwner;
	}

	@Override
	public Cond clone() throws CloneNotSupportedException {
		Cond result = (Cond) super.clone();
		// The copy starts detached, and CondSet.clone links each copy to the new set.
		result.condOwner = null;
		return result;
	}
}
