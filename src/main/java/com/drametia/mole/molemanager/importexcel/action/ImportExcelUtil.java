/*
 * Imports one spreadsheet sheet into a cost item tree by reading its header into cell descriptors
 * and passing each row through a chain of scanner/dealer pairs that share one SheetContext.
 * doImport builds the descriptors and calls importData. It turns a null result or any exception
 * into one error message. importData resumes from the row recorded for the sheet in SheetInfoModel
 * and stores the new stop row for the next import. It then lets every dealer finish before
 * building a summary from the context counts.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.excel.TupleChainFactory;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.atom.shell.excel.scan.RowPositionScanner;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportExcelUtil {
	
	public static void doImport(SheetInfoModel sheetInfoModel, CostItem costItem, Sheet sheet, List<String> errors,
			SpecialExcelImportConfig config) {
		// result stays null if importData throws or returns null, and both cases add the same
		// error naming the sheet; the exception is only printed.
		String result = null;
		try {
			result = importData(sheetInfoModel, costItem, sheet, getUserDefines(sheet), config);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			errors.add(String.format("导入%s失败，未能导入数据", sheet.getSheetName()));
		}
	}

	public static String importData(SheetInfoModel sheetInfoModel, CostItem root, Sheet sheet,
			List<CellDescriptor> descriptors, SpecialExcelImportConfig config) {
		if (root == null || sheet == null || descriptors == null || config == null) {
			return null;
		}
		// The root is accepted only if its owner is a SpecListing or it is itself a UnitProject;
		// anything else returns null, which doImport reports as a failure.
		if (!(root.getOwner() instanceof SpecListing) && !(root instanceof UnitProject)) {
			return null;
		}

		SheetContext context = new SheetContext();
		context.initIndexes(descriptors);
		context.setRoot(root);
		// 导入位置
		context.setImportPosition(config.getImportPostion());
		context.setNextTitleName(sheetInfoModel.getNextTitleName());
		// 该sheet上次导入停止的行, 之前的行都略过
		Integer preRowIndex = sheetInfoModel.getSheetName2Map(sheet.getSheetName());

		List<Tuple<IRowScanner, IRowDealer>> chains = TupleChainFactory.createTupleChain(context, descriptors, sheet,
				config);
		for (Row row : sheet) {
			if (row == null) {
				continue;
			}
			int rowNum = row.getRowNum();
			// -1 means no earlier import was recorded. A recorded value of 12 skips rows 0 to 11,
			// so row 12 itself is read again.
			if (preRowIndex != -1 && preRowIndex > rowNum) {
				continue;
			}
			// The first chain whose scanner accepts the row handles it and ends the loop. A
			// RowPositionScanner works the other way: a row it accepts falls through to the next
			// chain, and a row it rejects goes to its own dealer.
			for (Tuple<IRowScanner, IRowDealer> chain : chains) {
				if (chain.left().canDealRow(row, context)) {
					if (chain.left() instanceof RowPositionScanner) {
						continue;
					}
					chain.right().dealRow(row, context);
					break;
				} else if (chain.left() instanceof RowPositionScanner) {
					chain.right().dealRow(row, context);
					break;
				}
			}

			// Once a dealer sets a stop row, reading ends after that row; while it stays -1 the
			// whole sheet is read, and -1 is then stored so the next import starts from the top.
			if (context.getStopDataRowNum() != -1 && context.getStopDataRowNum() == rowNum) {
				break;
			}
		}
		// 记录导入位置, 用于下一次导入
		sheetInfoModel.getSheetName2Map().put(sheet.getSheetName(), context.getStopDataRowNum());
		
		// dealAllDataGot runs for every chain after the row loop, including chains that handled no
		// rows.
		for (Tuple<IRowScanner, IRowDealer> chain : chains) {
			chain.right().dealAllDataGot(context);
		}
		return getImportResult(config, context);
	}

	/**
	 * Any pricing type other than LISTING or QUOTA yields null, which doImport reports as a
	 * failure even when rows were read.
	 */
	private static String getImportResult(SpecialExcelImportConfig config, SheetContext context) {
		if (config.getType() == PricingType.LISTING) {
			return String.format("导入完成，共导入%d条清单，%d条定额", context.getListingSize(), context.getQuotaSize());
		} else if (config.getType() == PricingType.QUOTA) {
			return String.format("导入完成，共导入%d条定额", context.getQuotaSize());
		}
		return null;
	}

	/**
	 * guessProperty is called only for its effect on the descriptor list that HeaderAnalyzer
	 * found, and that same list is returned.
	 */
	private static List<CellDescriptor> getUserDefines(Sheet sheet) {
		HeaderAnalyzer analyzer = new HeaderAnalyzer();
		List<CellDescriptor> cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);
		HSSFUtil.guessProperty(cellDescriptors);
		return cellDescriptors;
	}
}
