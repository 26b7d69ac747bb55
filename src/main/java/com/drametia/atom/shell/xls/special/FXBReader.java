/*
 * Ties the 11 and 05 sheets together and writes the result into the cost item. First FXBHelper
 * builds the readers from the 11 sheet. Then readQty sums the 05 quantities by listing code and
 * applyQty overwrites the matching listing quantities. Last, DealSpeclisting puts the readers into
 * the cost item, either directly or inside a ChildrenSnapshotCommand so that CommandHistoryManager
 * can undo it.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;

import java.util.List;
import java.util.Map;

/**
 * Imports an 11 analysis sheet and its 05 listing sheet into a cost item: the 05 quantities
 * replace the listings' quantities, then the readers are put in; optionally as one undoable step.
 */
public class FXBReader {

	/**
	 * True by default. When false the import runs directly and nothing is recorded in the command
	 * history.
	 */
	private boolean needUndo = true;

	public void setNeedUndo(boolean needUndo) {
		this.needUndo = needUndo;
	}

	/**
	 * The order is fixed: the quantities must be applied to the readers before DealSpeclisting
	 * reads them, in both the undo and the direct path.
	 */
	public void importData(final FXBContext context) {
		if (context.getCostItem() == null) {
			return;
		}
		final List<SpecListingReader> readers = FXBHelper.getFXB11Data(context.getContent_11(), context.isCaptionType());
		applyQty(readers, readQty(context.getContent_05()));
		if (!needUndo) {
			new DealSpeclisting(readers, context).importData();
			return;
		}
		// The snapshot covers the cost item, its children and their children only, all taken
		// before anything changes. Deeper descendants are not remembered by this command.
		CommandHistoryManager.getInstance().execute(new ChildrenSnapshotCommand() {
			@Override
			protected Result doExecute() {
				remember(context.getCostItem());
				for (BaseItem child : context.getCostItem().getChildren()) {
					remember(child);
					for (BaseItem group : child.getChildren()) {
						remember(group);
					}
				}
				new DealSpeclisting(readers, context).importData();
				return Result.ok();
			}

			@Override
			public String getDescription() {
				return "导入Excel";
			}

			@Override
			public Object getReceiver() {
				return context.getCostItem().getRoot();
			}
		});
	}

	/**
	 * Only rows whose identity type is "导入" count. Their codes get the same line-break stripping
	 * as the 11 listing codes. The same code on two rows adds up, for example 10 and 2.5 give
	 * 12.5.
	 */
	private static QTYReader readQty(XlsContent content) {
		QTYReader reader = new QTYReader();
		if (content == null || content.getHeaders() == null) {
			return reader;
		}
		XlsProc proc = new XlsProc(content.getHeaders());
		for (XlsRow row : content.getRows()) {
			if (!"导入".equals(row.getIdentityType())) {
				continue;
			}
			String code = proc.getTrimString(row, "清单编号").replaceAll("\n|\r", "");
			reader.addItem(code, proc.getDouble(row, "清单工程量"));
		}
		return reader;
	}

	/**
	 * A listing whose code is absent from the map keeps its 11 quantity. A matched one gets the
	 * double's text form, so 12 becomes "12.0".
	 */
	private static void applyQty(List<SpecListingReader> readers, QTYReader qtyReader) {
		Map<String, Double> qtyMap = qtyReader.getQtyMap();
		// An empty 05 sheet, or one with no headers, leaves every listing quantity as read from
		// the 11 sheet.
		if (qtyMap.isEmpty()) {
			return;
		}
		for (SpecListingReader reader : readers) {
			for (ListingReader listing : reader.getListings()) {
				Double qty = qtyMap.get(listing.getCode());
				if (qty != null) {
					listing.setQty(String.valueOf(qty));
				}
			}
		}
	}
}
