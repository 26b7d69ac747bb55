/*
 * Holds a material price difference category: its code, name, price and the material codes it
 * covers. The lookup handlers search these by code or by material.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

/** A material price difference category of a policy file (人工/材料价差类别): its code, name, reference price and materials. */
public class MatePriceDiffCate {

	private String code;

	private String name;

	private double price;

	private List<String> materialCodes = new ArrayList<String>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public List<String> getMaterialCodes() {
		if (materialCodes == null) {
			materialCodes = new ArrayList<String>();
		}
		return materialCodes;
	}

	/**
	 * A null code is never contained. Otherwise the list is searched for an equal string.
	 */
	public boolean contains(String materialCode) {
		return materialCode != null && getMaterialCodes().contains(materialCode);
	}
}
