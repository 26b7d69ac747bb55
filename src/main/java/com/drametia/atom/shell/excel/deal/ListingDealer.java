/*
 * Turns one listing row into a Listing, adds it to the container from ImportTarget and makes it
 * the current listing, which is what lets QuotaRowScanner accept the quota rows below it.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;

/** A listing row becomes a listing of the group: code and sub-code, name, features, unit, quantity (and control price). */
public class ListingDealer implements IRowDealer {

	private SpecialExcelImportConfig config;

	public ListingDealer(SpecialExcelImportConfig config) {
		this.config = config;
	}

	public void dealRow(Row row, SheetContext context) {
		Listing listing = new Listing();
		// Whitespace is removed, so "010101 001 001" becomes 010101001001.
		String code = HSSFUtil.getValue(row, context.getCodeIndex()).replaceAll("\\s", "");
		listing.setDispCode(code);
		listing.setName(getName(HSSFUtil.getValue(row, context.getNameIndex())));
		List<String> features = getFeatures(row, context);
		if (!features.isEmpty()) {
			listing.setFeatures(features);
		}
		String unit = HSSFUtil.getValue(row, context.getUnitIndex());
		listing.setCalcUnit(unit);
		listing.setSysUnit(unit);
		// The listing is attached before the sub-code step, because getRoot reaches the Project
		// only through the tree.
		ImportTarget.getContainer(context).add(listing);
		String qty = HSSFUtil.getValue(row, context.getQtyIndex());
		listing.setQtyExpr(qty.length() == 0 ? "0" : qty);
		if (config.isImportCtrlPrice()) {
			listing.setCtrlPrice(toDouble(HSSFUtil.getValue(row, context.getCtrlPriceIndex())));
		}
		if (config.isAutoSetSubCode() && listing.getSubCode() == null) {
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				listing.setSubCode(((Project) root).getListingSubCodeCreator().getListingSubCode(listing.getCode()));
			}
		}
		context.setCurrentListing(listing);
		context.addListingSize();
	}

	private static String getName(String text) {
		int index = text.indexOf('\n');
		// Only the first line of a multi-line name is kept, trimmed; the later lines are read as
		// features.
		return index < 0 ? text : text.substring(0, index).trim();
	}

	private List<String> getFeatures(Row row, SheetContext context) {
		List<String> features = new ArrayList<String>();
		// The feature column wins; when it is empty, the lines after the first line of the name
		// cell are used, and there are none when the name has a single line.
		String text = HSSFUtil.getValue(row, context.getFeatureIndex());
		if (text.length() == 0) {
			String name = HSSFUtil.getValue(row, context.getNameIndex());
			int index = name.indexOf('\n');
			text = index < 0 ? "" : name.substring(index + 1);
		}
		// Blank lines are dropped and each line is trimmed, so "a\r\n\r\n b" gives [a, b].
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0) {
				features.add(line.trim());
			}
		}
		return features;
	}

	/**
	 * Commas are removed before parsing, so "1,234.5" gives 1234.5; empty or unparsable text gives
	 * 0.
	 */
	static double toDouble(String text) {
		try {
			return text.length() == 0 ? 0 : Double.parseDouble(text.replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void dealAllDataGot(SheetContext context) {
	}
}
