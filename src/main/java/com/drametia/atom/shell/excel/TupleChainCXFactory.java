/*
 * Builds the row chain for CX sheets from the shared item pairs alone, so no stop row is ever set
 * at a next project's title.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * The chain for rows of a CX sheet already grouped by unit project: listings, quotas and spec
 * titles (a name indented by four spaces is a title too); no data-area check.
 */
public class TupleChainCXFactory {

	public static List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context,
			List<CellDescriptor> descriptors, Sheet sheet, SpecialExcelImportConfig config) {
		List<Tuple<IRowScanner, IRowDealer>> chains = new ArrayList<Tuple<IRowScanner, IRowDealer>>();
		// Passing true turns on the four-space indent test in SpecListingRowScanner.
		TupleChainFactory.addItemChains(chains, sheet, config, true);
		return chains;
	}
}
