package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

/** The material prices and price difference categories of the applied policy files. */
public class MatePriceDiffPolicyHandler implements IPolicyTypeHandle {

	public static final String POLICY_MON_CODE = "POLICY";

	private List<MatePriceDiffCate> cates = new ArrayList<MatePriceDiffCate>();

	private Map<String, Double> materialPrices = new LinkedHashMap<String, Double>();

	/** The month code and price each material (by code and sub-code) had before its policy price, given back on undo. */
	private Map<String, String> oldMonCodes = new LinkedHashMap<String, String>();

	private Map<String, Double> oldMonPrices = new LinkedHashMap<String, Double>();

	public List<MatePriceDiffCate> getCates() {
		if (cates == null) {
			cates = new ArrayList<MatePriceDiffCate>();
		}
		return cates;
	}

	public Map<String, Double> getMaterialPrices() {
		if (materialPrices == null) {
			materialPrices = new LinkedHashMap<String, Double>();
		}
		return materialPrices;
	}

	private Map<String, String> getOldMonCodes() {
		if (oldMonCodes == null) {
			oldMonCodes = new LinkedHashMap<String, String>();
		}
		return oldMonCodes;
	}

	private Map<String, Double> getOldMonPrices() {
		if (oldMonPrices == null) {
			oldMonPrices = new LinkedHashMap<String, Double>();
		}
		return oldMonPrices;
	}

	public MatePriceDiffCate getCateByMaterialCode(String materialCode) {
		for (MatePriceDiffCate cate : getCates()) {
			if (cate.contains(materialCode)) {
				return cate;
			}
		}
		return null;
	}

	public MatePriceDiffCate getCateByCode(String code) {
		for (MatePriceDiffCate cate : getCates()) {
			if (code != null && code.equals(cate.getCode())) {
				return cate;
			}
		}
		return null;
	}

	/** The price the policy sets for a material, or null. */
	public Double getMaterialPrice(String materialCode) {
		return materialCode == null ? null : getMaterialPrices().get(materialCode);
	}

	public boolean isUsed() {
		return !getCates().isEmpty() || !getMaterialPrices().isEmpty();
	}

	/** Gives every material with a policy price that price as its month price, marked as coming from the policy. */
	public void updateMateInfo(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		for (BaseItem item : materialList.getChildren()) {
			if (item instanceof Material) {
				updateMaterial((Material) item);
			}
		}
	}

	private static String keyOf(Material material) {
		return material.getCode() + "/" + material.getSubCode();
	}

	protected void updateMaterial(Material material) {
		Double price = getMaterialPrice(material.getCode());
		if (price != null) {
			if (!POLICY_MON_CODE.equals(material.getMonCode())) {
				getOldMonCodes().put(keyOf(material), material.getMonCode());
				getOldMonPrices().put(keyOf(material), Double.valueOf(material.getMonPrice()));
			}
			material.setMonCode(POLICY_MON_CODE);
			material.setMonPrice(price.doubleValue());
		}
	}

	public void apply(Project project) {
		updateMateInfo(project);
	}

	/** Takes the policy prices back off the materials, giving them their earlier month code and price. */
	public void undo(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		for (BaseItem item : materialList.getChildren()) {
			if (item instanceof Material) {
				Material material = (Material) item;
				if (POLICY_MON_CODE.equals(material.getMonCode()) && getMaterialPrice(material.getCode()) != null) {
					Double oldPrice = getOldMonPrices().remove(keyOf(material));
					material.setMonCode(getOldMonCodes().remove(keyOf(material)));
					material.setMonPrice(oldPrice == null ? 0 : oldPrice.doubleValue());
				}
			}
		}
	}
}
