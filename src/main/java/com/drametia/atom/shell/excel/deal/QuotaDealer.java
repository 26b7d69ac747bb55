/*
 * Turns quota rows into Quota items and keeps each in a list for the whole sheet, so
 * dealAllDataGot can fill them from the quota library in one pass at the end. Quantities are
 * divided by the unit's formula ratio and kept as expressions.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.quota.util.QuotaAssistant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;

/**
 * A quota row becomes a quota of the last listing (of the group when quotas are priced alone);
 * once the sheet is read the quotas are filled from the quota library when asked.
 */
public class QuotaDealer implements IRowDealer {

	private SpecialExcelImportConfig config;

	private List<Quota> quotas = new ArrayList<Quota>();

	public QuotaDealer(SpecialExcelImportConfig config) {
		this.config = config;
	}

	public void dealRow(Row row, SheetContext context) {
		Quota quota = new Quota();
		quota.setCode(stripEscape(HSSFUtil.getValue(row, context.getCodeIndex()).replaceAll("\\s", "")));
		quota.setName(HSSFUtil.getValue(row, context.getNameIndex()));
		quota.setCalcUnit(HSSFUtil.getValue(row, context.getUnitIndex()));
		// Without a current listing, the quota goes into the group container instead.
		if (context.getCurrentListing() != null) {
			context.getCurrentListing().add(quota);
		} else {
			ImportTarget.getContainer(context).add(quota);
		}
		quota.setQty(toNaturalQty(HSSFUtil.getValue(row, context.getQtyIndex()), quota.getCalcUnit()));
		quotas.add(quota);
		context.addQuotaSize();
	}

	public static String toNaturalQty(String qty, String unit) {
		if (qty.length() == 0) {
			return "0";
		}
		double ratio = UnitSyncUtil.getFormulaRatio(unit);
		if (ratio == 1d) {
			return qty;
		}
		// With a unit ratio of 10 and a quantity of "5" the result is "(5)*0.1"; a ratio of 1
		// keeps the text, and an empty cell gives "0".
		return "(" + qty + ")*" + BigDecimal.valueOf(1d / ratio).stripTrailingZeros().toPlainString();
	}

	private String stripEscape(String code) {
		String escape = config.getEscapeStr();
		if (escape == null) {
			return code;
		}
		// The loop runs until no mark matches, so stacked suffixes are all removed: with "H,换" the
		// code A1-1换H becomes A1-1换 and then A1-1. A mark is never stripped when that would leave
		// the code empty.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (String mark : escape.split(",")) {
				mark = mark.trim();
				if (mark.length() > 0 && code.length() > mark.length() && code.endsWith(mark)) {
					code = code.substring(0, code.length() - mark.length());
					changed = true;
				}
			}
		}
		return code;
	}

	public void dealAllDataGot(SheetContext context) {
		if (!config.isApplyQuota() || quotas.isEmpty()) {
			return;
		}
		// The first quota's root stands for all of them; nothing is applied unless that root is a
		// Project.
		IBaseItem root = quotas.get(0).getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		QuotaAssistant assistant = new QuotaAssistant(true, config.getSpecialSpec());
		for (Quota quota : quotas) {
			assistant.applyQuota((Project) root, quota, config.isChangeQuotaProp());
		}
	}
}
