/*
 * Builds the ordered scanner/dealer pairs that decide how each sheet row is imported.
 * createTupleChain puts the row-position pair first and then appends the item pairs that
 * addItemChains shares with the CX factory. Every dealer receives the same config object, and
 * QuotaDealer keeps its quotas across rows, so a chain belongs to one sheet import.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.shell.excel.deal.CaptionDealer;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.deal.ListingDealer;
import com.drametia.atom.shell.excel.deal.QuotaDealer;
import com.drametia.atom.shell.excel.deal.RowPositionDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.atom.shell.excel.scan.ListingRowScanner;
import com.drametia.atom.shell.excel.scan.QuotaRowScanner;
import com.drametia.atom.shell.excel.scan.RowPositionScanner;
import com.drametia.atom.shell.excel.scan.SpecListingRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * The scanner/dealer chain of a bill-of-quantities sheet, tried in order on every row: the data
 * area, spec titles, listings (when priced by listings) and quotas.
 */
public class TupleChainFactory {

	public static List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context,
			List<CellDescriptor> descriptors, Sheet sheet, SpecialExcelImportConfig config) {
		List<Tuple<IRowScanner, IRowDealer>> chains = new ArrayList<Tuple<IRowScanner, IRowDealer>>();
		// First in the list, so the data-area test comes before every item pair.
		chains.add(new Tuple<IRowScanner, IRowDealer>(new RowPositionScanner(), new RowPositionDealer()));
		addItemChains(chains, sheet, config, false);
		return chains;
	}

	/**
	 * Appends listing, quota and spec-title pairs in that order, and hands indentIsSpec to the
	 * spec scanner. The merged-cell map is built once here from the sheet and kept by that scanner
	 * for every row.
	 */
	static void addItemChains(List<Tuple<IRowScanner, IRowDealer>> chains, Sheet sheet,
			SpecialExcelImportConfig config, boolean indentIsSpec) {
		if (config.getType() == PricingType.LISTING) {
			chains.add(new Tuple<IRowScanner, IRowDealer>(new ListingRowScanner(), new ListingDealer(config)));
		}
		chains.add(new Tuple<IRowScanner, IRowDealer>(new QuotaRowScanner(config.getType()), new QuotaDealer(config)));
		chains.add(new Tuple<IRowScanner, IRowDealer>(
				new SpecListingRowScanner(HSSFUtil.generateRangeMapping(sheet), indentIsSpec), new CaptionDealer(config)));
	}
}
