/*
 * Imports two sheets through FXBReader. sheet11 is read with FXBIdentify and sheet05 with
 * QtyIdentify, each into an XlsContent. getConfig places both contents, the cost item and the two
 * caller flags into an FXBContext and fixes every other option. The reader then runs on that
 * context with undo turned off.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.xls.impl.FXBIdentify;
import com.drametia.atom.shell.xls.impl.QtyIdentify;
import com.drametia.atom.shell.xls.special.FXBContext;
import com.drametia.atom.shell.xls.special.FXBReader;
import com.drametia.atom.shell.xls.special.XlsContent;

import org.apache.poi.ss.usermodel.Sheet;

public class ImportFXBUtil {

	/**
	 * isCaptionType and isAutoListingCode are only copied into the context; they change nothing
	 * else here.
	 */
	public static void doImport(CostItem costItem, Sheet sheet11, Sheet sheet05, boolean isCaptionType,
			boolean isAutoListingCode) {
		XlsContent content_11 = XLSContentUtil.createXlsContent(new FXBIdentify(), sheet11, true);
		XlsContent content_05 = XLSContentUtil.createXlsContent(new QtyIdentify(), sheet05, true);

		// Both sheets must already be turned into XlsContent, because the context holds content
		// rather than sheets.
		FXBContext fxbContext = getConfig(costItem, content_11, content_05, isCaptionType, isAutoListingCode);
		FXBReader reader = new FXBReader();
		reader.setNeedUndo(false);
		reader.importData(fxbContext);
	}

	private static FXBContext getConfig(CostItem costItem, XlsContent content_11, XlsContent content_05,
			boolean isCaptionType, boolean isAutoListingCode) {
		FXBContext fxbContext = new FXBContext();

		fxbContext.setContent_11(content_11);
		fxbContext.setContent_05(content_05);
		// 分析定额
		fxbContext.setApplyQuota(true);
		// 导入特征
		fxbContext.setImportSpec(true);
		// 固定11表清单宽度
		fxbContext.setFixWidth11Listing(true);
		fxbContext.setChangeQuotaProp(false);
		// 是否自动补码
		fxbContext.setAutoSetSubCode(isAutoListingCode);

		// 引用清单工程量
		fxbContext.setCiteListingQty(true);
		// 跳过分部分项匹配符
		fxbContext.setEscapeStr("T,H,S,换");
		// 分析定额
		fxbContext.setApplyQuota(true);

		fxbContext.setCostItem(costItem);

		// 特殊特征封装类
		fxbContext.setSpecialSpec("TJ02");
		// 是否合并特征
		fxbContext.setAutoCombineSpec(true);

		// 清单类型
		fxbContext.setCaptionType(isCaptionType);

		return fxbContext;
	}
}
