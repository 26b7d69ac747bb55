/*
 * Reads step-cost (measure) items from bid XML, adding the GZNR work content to every item it
 * touches. readCostTabCtrlPrice either appends a new item or updates the control total and rate of
 * an existing one.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.bid.xml.converter17.BidPrintStepCostConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintStepCostConverter17V3_0 extends BidPrintStepCostConverter17 {

    public BidPrintStepCostConverter17V3_0(ConvertConfig config) {
        super(config);
    }

    @Override
    protected void readCostTabExtendField(HierarchicalStreamReader reader, FlatCalcCostItem item) {
        if (item != null) {
            item.setWorkContent(readStrValue(reader, "GZNR"));
        }
    }

    @Override
    protected void readCostTabCtrlPrice(CostTab csCostTab, HierarchicalStreamReader reader) {
        String xmmc = readStrValue(reader, "XMMC");
        if (StringUtil.isStringEmptyOrNull(xmmc)) {
            return;
        }
        // XMMC is mapped through impOpt.code2Name and the result is looked up as an item code; an
        // empty XMMC skips the row.
        String code = impOpt.code2Name(xmmc);
        int index = csCostTab.getItemIndexByCode(code);
        FlatCalcCostItem item = null;

        if (index < 0) {//新增
            item = new FlatCalcCostItem();
            String strReadName = readStrValue(reader, "XMMC");
            if (strReadName != null) {
                item.setName(strReadName);
            }
            String strReadSno = readStrValue(reader, "XH");
            if (strReadSno != null) {
                item.setSno(strReadSno);
            }
            // A new item gets the ZJCS prefix plus config.getFYXMCode(); its JE and FL are not
            // read here.
            item.setCode("ZJCS" + config.getFYXMCode());
            csCostTab.add(item);
        } else {
            item = (FlatCalcCostItem) csCostTab.getItem(index);
            double readJE = readDecValue(reader, "JE");
            // A zero JE returns early, so the rate and the work content of that item stay
            // unchanged.
            if (NumberUtil.doubleIsZero(readJE)) {
                return;
            }
            item.setCtrlTotal(readJE);
            double fl = readDecValue(reader, "FL");
            // An FL of 0 means a rate of 100, so FL 0 gives 100 and FL 80 gives 80.
            item.setRate(fl == 0 ? 100 : fl);
        }
        readCostTabExtendField(reader, item);
    }

    @Override
    protected String getNewItemPreCode() {
        return "ZJCS";
    }
}
