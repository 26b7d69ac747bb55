/*
 * Holds the two read sheets, the target cost item and the import options for one run of
 * FXBReader.importData. The caller fills it through its setters. FXBHelper reads the 11 content
 * and the caption flag, FXBReader reads the 05 content and the cost item, and the whole object is
 * handed on to DealSpeclisting. Every flag defaults to false and every reference to null until it
 * is set.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** Options and sources of one import of an 11/05 analysis sheet pair into a cost item. */
public class FXBContext {

	/**
	 * Parsed by FXBHelper.getFXB11Data into spec, listing and quota readers; null, or null rows or
	 * headers, yields no readers at all.
	 */
	private XlsContent content_11;

	/**
	 * Read by FXBReader.readQty; only its rows identified as "导入" count, and their quantities
	 * replace those of the 11 listings with the same code.
	 */
	private XlsContent content_05;

	/**
	 * When null, importData returns at once. Otherwise it receives the readers, and its root is
	 * the receiver of the undo command.
	 */
	private CostItem costItem;

	/**
	 * This flag and the ones below, except captionType, are not read by FXBReader or FXBHelper.
	 * They reach the import only through the context passed to DealSpeclisting.
	 */
	private boolean applyQuota;

	private boolean importSpec;

	private boolean fixWidth11Listing;

	private boolean changeQuotaProp;

	private boolean autoSetSubCode;

	private boolean citeListingQty;

	private boolean autoCombineSpec;

	/**
	 * Copied onto every SpecListingReader that FXBHelper creates, including the default one made
	 * for listings that come before any title row.
	 */
	private boolean captionType;

	private String escapeStr;

	private String specialSpec;

	public XlsContent getContent_11() {
		return content_11;
	}

	public void setContent_11(XlsContent content_11) {
		this.content_11 = content_11;
	}

	public XlsContent getContent_05() {
		return content_05;
	}

	public void setContent_05(XlsContent content_05) {
		this.content_05 = content_05;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	public boolean isApplyQuota() {
		return applyQuota;
	}

	public void setApplyQuota(boolean applyQuota) {
		this.applyQuota = applyQuota;
	}

	public boolean isImportSpec() {
		return importSpec;
	}

	public void setImportSpec(boolean importSpec) {
		this.importSpec = importSpec;
	}

	public boolean isFixWidth11Listing() {
		return fixWidth11Listing;
	}

	public void setFixWidth11Listing(boolean fixWidth11Listing) {
		this.fixWidth11Listing = fixWidth11Listing;
	}

	public boolean isChangeQuotaProp() {
		return changeQuotaProp;
	}

	public void setChangeQuotaProp(boolean changeQuotaProp) {
		this.changeQuotaProp = changeQuotaProp;
	}

	public boolean isAutoSetSubCode() {
		return autoSetSubCode;
	}

	public void setAutoSetSubCode(boolean autoSetSubCode) {
		this.autoSetSubCode = autoSetSubCode;
	}

	public boolean isCiteListingQty() {
		return citeListingQty;
	}

	public void setCiteListingQty(boolean citeListingQty) {
		this.citeListingQty = citeListingQty;
	}

	public boolean isAutoCombineSpec() {
		return autoCombineSpec;
	}

	public void setAutoCombineSpec(boolean autoCombineSpec) {
		this.autoCombineSpec = autoCombineSpec;
	}

	public boolean isCaptionType() {
		return captionType;
	}

	public void setCaptionType(boolean captionType) {
		this.captionType = captionType;
	}

	public String getEscapeStr() {
		return escapeStr;
	}

	public void setEscapeStr(String escapeStr) {
		this.escapeStr = escapeStr;
	}

	public String getSpecialSpec() {
		return specialSpec;
	}

	public void setSpecialSpec(String specialSpec) {
		this.specialSpec = specialSpec;
	}
}
