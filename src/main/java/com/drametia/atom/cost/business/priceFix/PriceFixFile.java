/*
 * Groups a file name, a material-type flag and two lists read for a project. The lists start
 * empty, but their setters can replace them, even with null.
 */
package com.drametia.atom.cost.business.priceFix;

import java.util.ArrayList;
import java.util.List;

/** The price-fix file a project uses: material price-limit rates and adjusting fee rates. */
public class PriceFixFile {

	private String adjustRateFileName;

	/**
	 * False unless set.
	 */
	private boolean newMateType;

	/**
	 * The getter returns this live list, so callers can add entries to it directly.
	 */
	private List<FeeRateDictOption> adjustRateList = new ArrayList<FeeRateDictOption>();

	/**
	 * Also a live list, like the fee-rate list.
	 */
	private List<MatePriceFix> matePriceFixList = new ArrayList<MatePriceFix>();

	public String getAdjustRateFileName() {
		return adjustRateFileName;
	}

	public void setAdjustRateFileName(String adjustRateFileName) {
		this.adjustRateFileName = adjustRateFileName;
	}

	/** Whether the file uses the material types of the 2017 rules. */
	public boolean isNewMateType() {
		return newMateType;
	}

	public void setNewMateType(boolean newMateType) {
		this.newMateType = newMateType;
	}

	public List<FeeRateDictOption> getAdjustRateList() {
		return adjustRateList;
	}

	public void setAdjustRateList(List<FeeRateDictOption> adjustRateList) {
		this.adjustRateList = adjustRateList;
	}

	public List<MatePriceFix> getMatePriceFixList() {
		return matePriceFixList;
	}

	public void setMatePriceFixList(List<MatePriceFix> matePriceFixList) {
		this.matePriceFixList = matePriceFixList;
	}
}
