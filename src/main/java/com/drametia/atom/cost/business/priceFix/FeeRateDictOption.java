/*
 * A plain holder for a fee-rate entry whose value may be absent (null).
 */
package com.drametia.atom.cost.business.priceFix;

/** A fee-rate entry (name, code, value) that can be applied to the rate rules of a project. */
public class FeeRateDictOption {

	private String name;

	private String code;

	/**
	 * Stored only; nothing here converts the value by it.
	 */
	private boolean percent;

	/**
	 * Null means no value was given; the no-argument constructor leaves it null.
	 */
	private Double value;

	public FeeRateDictOption() {
	}

	public FeeRateDictOption(String name, String code, boolean percent, Double value) {
		this.name = name;
		this.code = code;
		this.percent = percent;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isPercent() {
		return percent;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * The primitive overload boxes its argument, and setValue(null) still resolves to the Double
	 * overload because null cannot be a double.
	 */
	public void setValue(double value) {
		this.value = Double.valueOf(value);
	}
}
