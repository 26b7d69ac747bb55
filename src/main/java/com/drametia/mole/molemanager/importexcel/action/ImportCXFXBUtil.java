/*
 * Imports FXB data already parsed into spec-listing readers. Listing quantities from a separate 05
 * table, which genFXB05Data turns into a code-to-quantity QTYReader, first overwrite the matching
 * listings. Each quota under such a listing gets a quantity expression that multiplies the new
 * listing quantity. DealSpeclisting then runs the import with a fixed FXBContext; passing a null
 * QTYReader keeps the readers' own quantities.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.shell.xls.special.DealSpeclisting;
import com.drametia.atom.shell.xls.special.FXBContext;
import com.drametia.atom.shell.xls.special.ListingReader;
import com.drametia.atom.shell.xls.special.QTYReader;
import com.drametia.atom.shell.xls.special.QuotaReader;
import com.drametia.atom.shell.xls.special.SpecListingReader;
import com.drametia.atom.shell.xls.special.XlsContent;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

/** 从分析器中读取到的FXB数据的导入工具.
 *
 *	@ClassName  ImportCXFXBUtil 
 */
public class ImportCXFXBUtil {

    /** 导入数据
     * @Title  doImport
     * @param costItem
     * @param readers
     * @param qtyReader
     * @param errors
     * @param isAutoListingCode
     */
    public static void doImport(CostItem costItem, List<SpecListingReader> readers, QTYReader qtyReader, List<String> errors, boolean isAutoListingCode) {

        // With no readers, nothing is imported and the quantity reader is not used.
        if(CollectionUtil.isEmpty(readers)) {
            return;
        }

        // Quantities are rewritten before the import so DealSpeclisting reads the 05-table values.
        reSetQty(readers, qtyReader);

        FXBContext config = getConfig(costItem, isAutoListingCode);
        new DealSpeclisting(readers, config).importData();


    }

    private static FXBContext getConfig(CostItem costItem, boolean isAutoListingCode) {
        FXBContext fxbContext = new FXBContext();
        fxbContext.setApplyQuota(true);
        fxbContext.setImportSpec(true);
        fxbContext.setFixWidth11Listing(true);
        fxbContext.setChangeQuotaProp(false);
        // Only sub-code numbering follows the caller's flag; the other settings are fixed.
        fxbContext.setAutoSetSubCode(isAutoListingCode);
        fxbContext.setCiteListingQty(true);
        fxbContext.setEscapeStr("T,H,S,换");
        fxbContext.setApplyQuota(true);
        fxbContext.setCostItem(costItem);
        fxbContext.setSpecialSpec("TJ02");
        fxbContext.setAutoCombineSpec(true);
        return fxbContext;
    }

    /**
     * 用05表的数据重设清单工程量
     * @Title  reSetQty
     * @param readers
     * @param qtyReader
     */
    private static void reSetQty(List<SpecListingReader> readers, QTYReader qtyReader) {
        // A null reader or an empty map leaves all quantities unchanged.
        if(qtyReader == null) {
            return;
        }
        Map<String, Double> qtyMap = qtyReader.getQtyMap();
        if(CollectionUtil.isEmpty(readers) || qtyMap.isEmpty()) {
            return;
        }
        for (SpecListingReader reader : readers) {
            reSetListingQty(reader, qtyMap);
        }
    }

    private static void reSetListingQty(SpecListingReader reader, Map<String, Double> qtyMap) {
        List<ListingReader> listingReaders = reader.getListings();
        if(CollectionUtil.isEmpty(listingReaders )) {
            return;
        }

        for (ListingReader listingReader : listingReaders) {
            String code = listingReader.getCode();
            // Listings are matched by exact code; codes absent from the map keep their own
            // quantity and quotas.
            Double value = qtyMap.get(code);
            if(value == null) {
                continue;
            }
            // String.valueOf writes a Double such as 12.5 as "12.5", and the same text feeds the
            // quota expressions.
            listingReader.setQty(String.valueOf(value));
            reSetQuotaQty(listingReader, String.valueOf(value));
        }
    }

    private static void reSetQuotaQty(ListingReader listingReader, String listingQty) {
        List<QuotaReader> quotaReaders = listingReader.getQuotas();
        if(CollectionUtil.isEmpty(quotaReaders)) {
            return;
        }
        for (QuotaReader quotaReader : quotaReaders) {
            String qty = quotaReader.getQty();
            if(StringUtil.isStringEmptyOrNull(qty)) {
                // An empty quota quantity counts as 1, so the quota takes the listing quantity
                // itself, e.g. "12.5*1".
                qty = "1";
            }
            String newQtyExp =null;
            // A numeric listing quantity gives "12.5*0.3"; anything else is bracketed, as in
            // "(a+b)*0.3", so the factor applies to the whole expression.
            if(NumberUtil.isDouble(listingQty)) {
                newQtyExp = listingQty +"*"+qty;
            }else {
                newQtyExp = "(" +listingQty +")*"+qty;
            }

            quotaReader.setQty(newQtyExp);
        }

    }


    /** 将05表解析为QTYReader(即清单工程量)
     * @param content
     * @Title  genFXB05Data
     * @return
     */
    public static QTYReader genFXB05Data(XlsContent content) {
        List<XlsHeader> headers = content.getHeaders();
        List<XlsRow> currentRows = content.getRows();
        // Returns null when headers or rows are empty, which makes doImport keep the readers'
        // quantities.
        if(CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(currentRows)) {
            return null;
        }
        XlsProc proc = new XlsProc(headers);
        return import05Data(proc, currentRows);
    }

    private static QTYReader import05Data(XlsProc proc, List<XlsRow> currentRows) {
        QTYReader qtyReader = new QTYReader();
        for (XlsRow row : currentRows) {
            String type = row.getIdentityType();
            // Only rows whose identity type is "导入" are read.
            if(!"导入".equals(type)) {
                continue;
            }

            String code = proc.getTrimString(row, "清单编号");
            // Line breaks inside the code cell are removed so it matches listing codes exactly.
            code = code.replaceAll("\n|\r", "");
            double qty = proc.getDouble(row, "清单工程量");
            qtyReader.addItem(code, qty);
        }
        return qtyReader;
    }


}
