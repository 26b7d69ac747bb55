/*
 * Base for the 2017-format step converters, which reads a ZJCSXM element into a measure cost tab.
 * The constructor loads two options from the guide rule options, and impOpt maps the XMMC name to
 * a code for matching. readZJCSXM either creates a new item with a name, serial number, generated
 * code and base expression, or sets an existing item's control total from JE. In both cases it
 * then applies the FL rate rounded to three decimals.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BidBaseStepConverter17 extends BidQFTJConvert17 {

    protected Option exptOpt;
    protected Option impOpt;

    public BidBaseStepConverter17(ConvertConfig config) {
        super(config);
        exptOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectCSCostTab");
        impOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_UnitProjectCSCostTab");
    }

    protected FlatCalcCostItem readZJCSXM(CostTab csCostTab, HierarchicalStreamReader reader) {
        String xmmc = this.readStrValue(reader, "XMMC");
        if (StringUtil.isStringEmptyOrNull(xmmc)) {
            return null;
        }
        // A negative index means that no item in the tab has the mapped code, so a new item is
        // built.
        String code = impOpt.code2Name(xmmc);
        int index = csCostTab.getItemIndexByCode(code);
        FlatCalcCostItem item = null;
        if (index < 0) {
            item = new FlatCalcCostItem();
            String strReadName = readStrValue(reader, "XMMC");
            if (strReadName != null)
                item.setName(strReadName);
            String strReadSno = readStrValue(reader, "XH");
            if (strReadSno != null)
                item.setSno(strReadSno);
            // The code is the prefix ("CSXM" unless a subclass overrides getNewItemPreCode)
            // followed by the config's FYXMCode.
            String preCode = getNewItemPreCode();
            item.setCode(preCode + this.config.getFYXMCode());
            String strExpr = readStrValue(reader, "JSS");
            strExpr = (strExpr == null ? "" : strExpr);
            // Everything from the last "*费率" onward is dropped and JSJC is appended in braces: JSS
            // "A*费率" with JSJC "B" gives "A{B}".
            int optIndex = strExpr.lastIndexOf("*费率");
            if (optIndex >= 0) {
                strExpr = strExpr.substring(0, optIndex);
            }
            strExpr = strExpr + "{" + readStrValue(reader, "JSJC") + "}";
            item.setBaseExpression(strExpr);
            csCostTab.add(item);
        }
        else {
            item = (FlatCalcCostItem) csCostTab.getItem(index);
            double readJE = this.readDecValue(reader, "JE");
            // A zero JE leaves the existing control total unchanged.
            if (!NumberUtil.doubleIsZero(readJE)) {
                item.setCtrlTotal(readJE);
            }
        }
        String strReadRate = readStrValue(reader, "FL");
        if (!StringUtil.isStringEmptyOrNull(strReadRate) && NumberUtil.isDouble(strReadRate)) {
            // BigDecimal with HALF_UP at scale 3 rounds "2.5555" to 2.556.
            BigDecimal rate = new BigDecimal(strReadRate);
            double tempRate = rate.setScale(3, RoundingMode.HALF_UP).doubleValue();
            // A rate that rounds to zero becomes 100 when JE is nonzero (FL "0.0004" with JE 5000
            // gives 100); when JE is also zero, the item is returned with no rate set.
            if (NumberUtil.doubleIsZero(tempRate)) {
                double readJE = this.readDecValue(reader, "JE");
                if (NumberUtil.doubleIsZero(readJE)) {
                    return item;
                }
                tempRate = 100d;
            }
            item.setRate(tempRate);
            return item;
        }
        return item;
    }

    /**
     * Subclasses may override this prefix for newly created item codes.
     */
    protected String getNewItemPreCode() {
        return "CSXM";
    }



}
