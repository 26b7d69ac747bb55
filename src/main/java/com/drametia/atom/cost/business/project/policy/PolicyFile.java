/*
 * Holds the data of one policy file, which the executor and handlers read. The data is its name,
 * the cost table changes and whole-table replacements it makes, the fee rate rules it sets, and
 * its material price categories, prices and sources. Every collection getter recreates a missing
 * collection and returns the live collection, so callers can add to it directly. touchesFeeCode
 * looks through both the table changes and the rate rules.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A policy file (政策文件): the cost table, fee rate and material price changes a pricing notice makes. */
public class PolicyFile {

	private String name;

	private int version;

	private String message;

	private boolean selected;

	private List<CostTabPolicyAdjust> costTabAdjusts = new ArrayList<CostTabPolicyAdjust>();

	private List<SysCostTabPolicyAdjust> sysCostTabAdjusts = new ArrayList<SysCostTabPolicyAdjust>();

	private List<FeeRateBackup> feeRates = new ArrayList<FeeRateBackup>();

	private List<MatePriceDiffCate> matePriceDiffCates = new ArrayList<MatePriceDiffCate>();

	private List<MatePriceDiffCate> xmMatePriceDiffCates = new ArrayList<MatePriceDiffCate>();

	private Map<String, Double> materialPrices = new LinkedHashMap<String, Double>();

	private Map<String, String> materialSources = new LinkedHashMap<String, String>();

	/**
	 * Not created lazily; it stays null until set.
	 */
	private BaseMonFilePolicyAdjust baseMonAdjust;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the live list, so changes made through it go into the file.
	 */
	public List<CostTabPolicyAdjust> getCostTabAdjusts() {
		if (costTabAdjusts == null) {
			costTabAdjusts = new ArrayList<CostTabPolicyAdjust>();
		}
		return costTabAdjusts;
	}

	public List<SysCostTabPolicyAdjust> getSysCostTabAdjusts() {
		if (sysCostTabAdjusts == null) {
			sysCostTabAdjusts = new ArrayList<SysCostTabPolicyAdjust>();
		}
		return sysCostTabAdjusts;
	}

	/** The fee rate rules the file sets, by rule list. */
	public List<FeeRateBackup> getFeeRates() {
		if (feeRates == null) {
			feeRates = new ArrayList<FeeRateBackup>();
		}
		return feeRates;
	}

	public List<MatePriceDiffCate> getMatePriceDiffCates() {
		if (matePriceDiffCates == null) {
			matePriceDiffCates = new ArrayList<MatePriceDiffCate>();
		}
		return matePriceDiffCates;
	}

	public List<MatePriceDiffCate> getXmMatePriceDiffCates() {
		if (xmMatePriceDiffCates == null) {
			xmMatePriceDiffCates = new ArrayList<MatePriceDiffCate>();
		}
		return xmMatePriceDiffCates;
	}

	public Map<String, Double> getMaterialPrices() {
		if (materialPrices == null) {
			materialPrices = new LinkedHashMap<String, Double>();
		}
		return materialPrices;
	}

	/** The source (来源) the file gives materials, by material code. */
	public Map<String, String> getMaterialSources() {
		if (materialSources == null) {
			materialSources = new LinkedHashMap<String, String>();
		}
		return materialSources;
	}

	public BaseMonFilePolicyAdjust getBaseMonAdjust() {
		return baseMonAdjust;
	}

	public void setBaseMonAdjust(BaseMonFilePolicyAdjust baseMonAdjust) {
		this.baseMonAdjust = baseMonAdjust;
	}

	/** Whether the file changes a fee line whose code starts with the prefix. */
	public boolean touchesFeeCode(String prefix) {
		// Checks the fee codes of the cost table changes first; a null fee code never matches. For
		// example, the prefix AQWMSGF also matches AQWMSGF1. The prefix must not be null.
		for (CostTabPolicyAdjust adjust : getCostTabAdjusts()) {
			for (CostTabPolicy policy : adjust.getAdjusts()) {
				if (policy.getFeeCode() != null && policy.getFeeCode().startsWith(prefix)) {
					return true;
				}
			}
		}
		// Rule codes are the keys of each backup's new rule map.
		for (FeeRateBackup backup : getFeeRates()) {
			for (String code : backup.getNewRuleMap().keySet()) {
				if (code.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
}
