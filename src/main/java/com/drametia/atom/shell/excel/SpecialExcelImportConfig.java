/*
 * Holds the switches one sheet import reads: the chain factories pick scanner pairs from the
 * pricing type, and the listing, quota and caption dealers read the rest while rows are imported.
 * Every setter stores its value and returns the same object, so a config is built in one chained
 * expression before the chain is made. Values that are not set keep the Java defaults of false and
 * null, except the pricing type (LISTING) and the scan type (NUMBER).
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.project.PricingType;

/** Options of one sheet import, set in a chain of calls. */
public class SpecialExcelImportConfig {

	/** Which column tells data rows apart: the 序号 column or the code column. */
	public enum ScanType {
		NUMBER, CODE
	}

	/**
	 * When false, CaptionDealer drops every title row, so no caption or spec listing is made.
	 */
	private boolean importSpec;

	private boolean fixWidth11Listing;

	private boolean autoSetSubCode;

	private boolean importCtrlPrice;

	private boolean importCtrlTotal;

	private boolean changeQuotaProp;

	/**
	 * Comma-separated suffixes that QuotaDealer strips from quota codes; null leaves codes as they
	 * are.
	 */
	private String escapeStr;

	/**
	 * When true, QuotaDealer fills every imported quota from the quota library once the sheet is
	 * read.
	 */
	private boolean applyQuota;

	private boolean importFeature;

	private String specialSpec;

	/**
	 * LISTING adds the listing pair to the chain; QUOTA lets quota rows be imported with no
	 * listing above them.
	 */
	private PricingType type = PricingType.LISTING;

	/**
	 * Class of the group that rows go into; null means GrpListing, and StepCost puts them into a
	 * 措施项目 group.
	 */
	private Class<?> importPostion;

	private ScanType scanType = ScanType.NUMBER;

	/**
	 * When true, a spec title reuses an existing spec listing of the same name instead of adding
	 * one.
	 */
	private boolean autoCombineSpec;

	/**
	 * When true, title rows become captions even when the root is a unit project.
	 */
	private boolean captionType;

	private String costQuotaName;

	public SpecialExcelImportConfig importSpec(boolean importSpec) {
		this.importSpec = importSpec;
		return this;
	}

	public SpecialExcelImportConfig fixWidth11Listing(boolean fixWidth11Listing) {
		this.fixWidth11Listing = fixWidth11Listing;
		return this;
	}

	public SpecialExcelImportConfig autoSetSubCode(boolean autoSetSubCode) {
		this.autoSetSubCode = autoSetSubCode;
		return this;
	}

	public SpecialExcelImportConfig importCtrlPrice(boolean importCtrlPrice) {
		this.importCtrlPrice = importCtrlPrice;
		return this;
	}

	public SpecialExcelImportConfig importCtrlTotal(boolean importCtrlTotal) {
		this.importCtrlTotal = importCtrlTotal;
		return this;
	}

	public SpecialExcelImportConfig changeQuotaProp(boolean changeQuotaProp) {
		this.changeQuotaProp = changeQuotaProp;
		return this;
	}

	public SpecialExcelImportConfig escapeStr(String escapeStr) {
		this.escapeStr = escapeStr;
		return this;
	}

	public SpecialExcelImportConfig applyQuota(boolean applyQuota) {
		this.applyQuota = applyQuota;
		return this;
	}

	public SpecialExcelImportConfig importFeature(boolean importFeature) {
		this.importFeature = importFeature;
		return this;
	}

	public SpecialExcelImportConfig specialSpec(String specialSpec) {
		this.specialSpec = specialSpec;
		return this;
	}

	public SpecialExcelImportConfig pricingType(PricingType type) {
		this.type = type;
		return this;
	}

	public SpecialExcelImportConfig importPosition(Class<?> importPostion) {
		this.importPostion = importPostion;
		return this;
	}

	public SpecialExcelImportConfig scanType(ScanType scanType) {
		this.scanType = scanType;
		return this;
	}

	public SpecialExcelImportConfig autoCombineSpec(boolean autoCombineSpec) {
		this.autoCombineSpec = autoCombineSpec;
		return this;
	}

	public SpecialExcelImportConfig captionType(boolean captionType) {
		this.captionType = captionType;
		return this;
	}

	public SpecialExcelImportConfig costQuotaName(String costQuotaName) {
		this.costQuotaName = costQuotaName;
		return this;
	}

	public boolean isImportSpec() {
		return importSpec;
	}

	public boolean isFixWidth11Listing() {
		return fixWidth11Listing;
	}

	public boolean isAutoSetSubCode() {
		return autoSetSubCode;
	}

	public boolean isImportCtrlPrice() {
		return importCtrlPrice;
	}

	public boolean isImportCtrlTotal() {
		return importCtrlTotal;
	}

	public boolean isChangeQuotaProp() {
		return changeQuotaProp;
	}

	public String getEscapeStr() {
		return escapeStr;
	}

	public boolean isApplyQuota() {
		return applyQuota;
	}

	public boolean isImportFeature() {
		return importFeature;
	}

	public String getSpecialSpec() {
		return specialSpec;
	}

	public PricingType getType() {
		return type;
	}

	public Class<?> getImportPostion() {
		return importPostion;
	}

	public ScanType getScanType() {
		return scanType;
	}

	public boolean isAutoCombineSpec() {
		return autoCombineSpec;
	}

	public boolean isCaptionType() {
		return captionType;
	}

	public String getCostQuotaName() {
		return costQuotaName;
	}
}
