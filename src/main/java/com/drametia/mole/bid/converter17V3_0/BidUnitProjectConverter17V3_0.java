/*
 * Converts a unit project to and from the 3.0 XML exchange format, reusing
 * BidUnitProjectConverter17V2_1_1 and overriding how other-item fees, cost tab rows, the main
 * labour, material, equipment and machinery summary, and fee rows are written or read through
 * XStream's writer and reader. Most choices depend on config.isSListingCalcType(), which adds rows
 * and attributes on export and decides where imported fees are stored. The qtxmnodes set is shared
 * by the export and import paths to pick node names that carry extra attributes. Blank placeholder
 * nodes are written by BidConverterUtil17V3_0 or BidConverterUtil17. Imported fees are added to
 * the QT or ZJHZ cost tabs of the project's SpecListing children.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V2_1_1.BidUnitProjectConverter17V2_1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 3.0版 导出 & 导入 规则转换实现类
 *
 */
public class BidUnitProjectConverter17V3_0 extends BidUnitProjectConverter17V2_1_1 {
    /** 暂定金额费用名称 */
    private static final String ZDJE_NAME = "暂定金额";

    /** 模拟清单不可预见费名称 */
    private static final String BKYJF_NAME = "模拟清单不可预见费";
    
    /**
     * Node names that get the extended handling: in listing mode they are written with XMTZ, JLDW,
     * GCLJSGZ and GZNR and read by readSLQTXMItem; outside listing mode writeCostTabItemByCode
     * writes them as blank nodes; writeZLJECostItemNull always sends them to the V3.0 blank
     * writer.
     */
    Set<String> qtxmnodes = CollectionUtil.createSet("MNQDBKYJF","YZGCZJF","SDDEGQZJF","YCJKXTZLF","GCZYCBPWF","ZTSNF");
    
    /**
     * Shared by the ZYCL, ZYSB and ZYJX writers, which use it to add up each material's total for
     * the given uid.
     */
    private MainMateNSBUtil zyclsbUtil = new MainMateNSBUtil();

    public BidUnitProjectConverter17V3_0(ConvertConfig config) {
        super(config);
    }
    
    /**
     * In listing mode an empty ZCBF element is written in place of the parent's content; the
     * parent handles all other modes.
     */
    @Override
    protected void writeZCBNode(HierarchicalStreamWriter writer, Option option, UnitProject unitProject, int dec) {
        if(config.isSListingCalcType()) {
            writer.startNode("ZCBF");
            writer.endNode();
        }else {
            super.writeZCBNode(writer, option, unitProject, dec);
        }
       
    }
    
    /**
     * Writes the ZDJE item first, then the MNQDBKYJF row looked up by fee code. Outside listing
     * mode the second row is always blank, because MNQDBKYJF is in qtxmnodes and
     * writeCostTabItemByCode returns early for it.
     */
    @Override
    protected void writeQTSLItem(HierarchicalStreamWriter writer, Option option, UnitProject unitProject, int dec) {
        //导出暂定金额项
        writeQTZDJEItem(writer, option, unitProject, dec);
        //导出模拟清单不可预见费
        writeCostTabItemByCode(writer, unitProject, option, BKYJF_NAME, "MNQDBKYJF", "MNQDBKYJF", dec);
    }
    
    /**
     * 清单模式 其他项目费用处理
     */
    @Override
    protected void writeQTCostItemValue(HierarchicalStreamWriter writer, Option option, String nodeName,
                                        String childnodeName, String tabCode, UnitProject unitProject, int dec){
        // Only ZLJE in listing mode is turned into a blank node, using the BidConverterUtil17
        // helper rather than the V3.0 one. Every other node name and mode goes to the parent.
        if("ZLJE".equalsIgnoreCase(nodeName) && config.isSListingCalcType()) {
            BidConverterUtil17.writeBlankNode4QTFY(writer,config,nodeName,childnodeName);
        }else {
            super.writeQTCostItemValue(writer, option, nodeName, childnodeName, tabCode, unitProject, dec);
        }
        
    }
    
    /**
     * Blank other-fee nodes come from the V3.0 utility, so the parent's calls produce the 3.0
     * layout.
     */
    @Override
    protected void writeBlankNode4QTFY(HierarchicalStreamWriter writer, String nodeName, String childnodeName) {
        BidConverterUtil17V3_0.writeBlankNode4QTFY(writer, config, nodeName, childnodeName);
    }

    /**
     * Same routing for the blank node that takes only a child node name.
     */
    @Override
    protected void writeBlankNode4QTFYZC(HierarchicalStreamWriter writer, String childnodeName){
        BidConverterUtil17V3_0.writeBlankNode4QTFYZC(writer, config, childnodeName);
    }
    
    /**
     * 导出暂定金额
     * @param writer
     * @param option
     * @param unitProject
     * @param dec
     */
    private void writeQTZDJEItem(HierarchicalStreamWriter writer, Option option, UnitProject unitProject, int dec) {
        // The amount is the QTFY entry of the project's result value set. A row is only written
        // when that amount is non-zero and the mode is listing. For example, an amount of 0, or
        // any amount outside listing mode, gives the blank ZDJE node.
        double zdjehj = ValueSetUtil.getValue("QTFY", unitProject.getResultValueSet());
        if (!NumberUtil.doubleIsZero(zdjehj)&& config.isSListingCalcType()) {
            // A CostTabSum is built here only to carry XH "1", the ZDJE_NAME text and the amount
            // into the Object overload of writeQTCostItemValue. It is not added to any cost tab.
            CostTabSum ctSum = new CostTabSum();
            ctSum.setSno("1");
            ctSum.setName(ZDJE_NAME);
            ctSum.setTotal(zdjehj);
            // In listing mode that overload writes JE as the total with dec decimals. If
            // getFeeName returns an empty name, nothing at all is written for ZDJE, not even the
            // blank node.
            writeQTCostItemValue(writer, option, "ZDJE", ctSum, dec);
        } else {
            BidConverterUtil17V3_0.writeBlankNode4QTFYZDJE(writer, config);
        }

    }

    @Override
    protected void writeCostTabItemByCode(HierarchicalStreamWriter writer, UnitProject unitProject, Option option,
                                          String expFeeName, String expNodeName, String feeCode, int dec) {
        //非清单模式导出空节点qtxmnodes
        if(!config.isSListingCalcType() && qtxmnodes.contains(expNodeName)) {
            // The node name is passed with an empty XMMC, and the return comes before the global
            // flag below is changed, so there is nothing to restore.
            writeZLJECostItemNull(writer, expNodeName, "");
            return;
        }
        
        // REPORT_FEE_CODE_AUTO is saved and forced to false while the QT row is found and named.
        // It is restored after both branches.
        boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", false);
        List<BaseItem> items = getTabByCode(unitProject,"QT");
        // A negative index means no QT row matches feeCode. The blank row then carries the
        // caller's expFeeName so the reader still sees the fee's name.
        int findIndex = getQTSpecCostItemIndex(items, feeCode);
        if (findIndex < 0) {
            writeZLJECostItemNull(writer, expNodeName, expFeeName);
        } else {
            // The row found in the QT tab is cast to CostTabSum, which the writers below need for
            // getXMTZ, getJSGZ and the other getters.
            CostTabSum costitem = (CostTabSum) items.get(findIndex);
            String code = costitem.getCode();
            String feeName = getFeeName(config, option, costitem.getName(), code);
            writeZLJECostItemValue(writer, feeName, expNodeName, costitem, dec);
        }
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", autoCode);
    }
    
    @Override
    protected void writeQTCostItemValue(HierarchicalStreamWriter writer, Option option, String nodeName, Object obj,
            int dec) {
        // A null object writes nothing. An empty fee name from getFeeName skips the whole element.
        if (obj != null) {
            CostTabSum costitem = (CostTabSum) obj;
            String feeName = getFeeName(config, option, costitem.getName(), costitem.getCode());
            if(StringUtil.sameStr(feeName,"")) {
                return;
            }
            writer.startNode(nodeName);
            writerStr(writer, "XH", costitem.getSno());
            writerStr(writer, "XMMC", feeName);
            // This set is rebuilt on every call and holds only QTXMFZC, the one node that gets a
            // GZNR attribute here.
            Set<String> nodes = CollectionUtil.createSet("QTXMFZC");
            if(nodes.contains(nodeName)) {
                writerStr(writer, "GZNR", costitem.getWorkContent());
            }
            // The JE rules: listing mode always writes the total. Otherwise the two named fees
            // always write the total, export-listing writes the literal "0", and anything else
            // writes the total.
            if(config.isSListingCalcType()) {
                writerDec(writer, "JE", costitem.getTotal(), dec);
            }else {
                // The check uses the display name returned by getFeeName, not the stored item
                // name.
                if ("专业工程暂估价".equals(feeName) || "暂列金额".equals(feeName)) {
                    writerDec(writer, "JE", costitem.getTotal(), dec);
                } else if (config.isExportListing()) {
                    writerStr(writer, "JE", "0");
                } else {
                    writerDec(writer, "JE", costitem.getTotal(), dec);
                }
            }
            writerStr(writer, "BZ", costitem.getRemark());

            writer.endNode();
        }
    }
    
    
    
    @Override
    protected void writeZLJECostItemValue(HierarchicalStreamWriter writer,String feeName, String nodeName, Object obj, int dec) {
        // A null object becomes a blank row with an empty name. Otherwise XMBM holds the sequence
        // number, and only qtxmnodes names add the four extended attributes.
        if(obj!=null){
            CostTabSum costitem = (CostTabSum) obj;
            writer.startNode(nodeName);
            writerStr(writer, "XMBM", costitem.getSno());
            writerStr(writer, "XMMC", feeName);
            if(qtxmnodes.contains(nodeName)){
                writerStr(writer, "XMTZ", costitem.getXMTZ());
                writerStr(writer, "JLDW", costitem.getUnit());
                writerStr(writer, "GCLJSGZ", costitem.getJSGZ());
                writerStr(writer, "GZNR", costitem.getWorkContent());
            }
            //计算基础保留5位小数
            Double jsjc = FuncMath.roundFloatTo(costitem.getBaseExpressionValue(), 5); 
            writerStr(writer, "JSJC", StringUtil.formatDoubleValue(jsjc));
            // 【费率】是100 的，导出费率处填【0】
            if(Math.abs(costitem.getRate() - 100.0) < 1e-07) {
                writerStr(writer, "FL", "0");
            }else {
                writerDec(writer, "FL", costitem.getRate(), 3);
            }
            writerDec(writer, "JE", costitem.getTotal(), dec);
          
            writer.endNode();
        }else{
            writeZLJECostItemNull(writer,nodeName,"");
        }
    }

    @Override
    protected void writeZLJECostItemNull(HierarchicalStreamWriter writer, String nodeName, String XMMC) {
        // qtxmnodes names get the V3.0 blank layout. Every other name keeps the parent's blank
        // row.
        if(qtxmnodes.contains(nodeName)) {
            writeZLJECostItemNullV30(writer,nodeName,XMMC);
            return;
        }
        super.writeZLJECostItemNull(writer, nodeName, XMMC);
    }
    
    private void writeZLJECostItemNullV30(HierarchicalStreamWriter writer, String nodeName, String XMMC){
        // The node name and XMMC are passed through so the blank row keeps the caller's element
        // name and fee name.
        BidConverterUtil17V3_0.writeBlankNOde4QTFYZC(writer,config,nodeName,XMMC);
    }
    
    @Override
    protected void writeZYCLSB(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
        // The wrapper element is always ZYGLJ, whatever nodeName holds. Attributes are written
        // before child nodes, as the writer needs.
        writer.startNode("ZYGLJ");
        writeZYCLSBAttr(writer, unitproject);
        writeZYCLSBSubNode(writer, unitproject);
        writer.endNode();
    }
    
    @Override
    public void writeZYCLSBSubNode(HierarchicalStreamWriter writer, UnitProject unitproject ){
        //导出【人工费】
        writeRGFNode(writer,unitproject);
        super.writeZYCLSBSubNode(writer, unitproject);
    }
    
    private void writeRGFNode(HierarchicalStreamWriter writer, UnitProject unitproject ){
        // Outside listing mode no RGF element is written, which is why the later summaries start
        // at "一".
        if(!config.isSListingCalcType()) return;
        writer.startNode("RGF");
        Double rgf = unitproject.getValueByName("RGFHJ");
        // The amount is RGFHJ. It becomes 0 when the value is missing or when either the price or
        // the quantity export flag is off.
        if(rgf == null || !config.isExportZYPrice() || !config.isExportZYQty()){
            rgf = 0.0;
        }
        writeAdditionAttr(writer, "一", "人工费", "元", rgf, -2);
        writer.endNode();
    }
    
    @Override
    public void writeZYCLNode(HierarchicalStreamWriter writer, String costQuotaName, List<Material> mainMatelist, long uid) {
        writer.startNode("ZYCL");
        Double clf = 0.0;
        // The amount is only summed when both export flags are on. For example, two materials with
        // totals 10.5 and 4.5 give JE 15.0; with either flag off, JE is 0.0.
        if (!mainMatelist.isEmpty() && config.isExportZYPrice() && config.isExportZYQty()) {
            for(Material material : mainMatelist){
                clf = clf + zyclsbUtil.getMateTotal(material, uid);
            }
        }
        // "二" in listing mode, where RGF takes "一"; otherwise "一".
        String xh = config.isSListingCalcType()?"二":"一";
        
        writeAdditionAttr(writer, xh, "主要材料", "元", clf, -2);
        // The CLXX rows are written whatever the flags, so detail rows can appear under a JE of 0.
        if (!mainMatelist.isEmpty()) {
            for (Material mate : mainMatelist) {
                writeCLXX(writer, costQuotaName, uid, mate, true);
            }
        }
        writer.endNode();
    }
    
    
    @Override
    public void writeZYSBNode(HierarchicalStreamWriter writer, String costQuotaName, List<Equipment> mainSblist, long uid) {
        writer.startNode("ZYSB");
        Double sbf = 0.0;
        // Each element is cast to MateEquipment, and its wrapped Material is what gets totalled.
        // The list must hold only MateEquipment.
        if (!mainSblist.isEmpty() && config.isExportZYPrice() && config.isExportZYQty()) {
            for(Equipment mateEquip : mainSblist){
                MateEquipment mEq = (MateEquipment) mateEquip;
                Material mate = mEq.getMaterial();
                sbf = sbf + zyclsbUtil.getMateTotal(mate, uid);
            }
        }
        // The label moves the same way as for ZYCL: "三" in listing mode, "二" otherwise.
        String xh = config.isSListingCalcType()?"三":"二";
        writeAdditionAttr(writer, xh, "主要设备", "元", sbf, -2);
        if (!mainSblist.isEmpty()) {
            for (Equipment mateEquip : mainSblist) {
                writeSBXX(writer, costQuotaName, uid, mateEquip, true);
            }
        }
        writer.endNode();
    }
    
    
    
    @Override
    public void writeZYJXNode(HierarchicalStreamWriter writer, String costQuotaName, List<Material> mainJXList, long uid) {
        writer.startNode("ZYJX");
        Double jxf = 0.0;
        // Same flag rule and summing as for ZYCL. The machinery rows are then written as JXXX
        // material nodes.
        if (!mainJXList.isEmpty() && config.isExportZYPrice() && config.isExportZYQty()) {
            for(Material material : mainJXList){
                jxf = jxf + zyclsbUtil.getMateTotal(material, uid);
            }
        }
        // "四" in listing mode, "三" otherwise, so the four summary nodes are numbered one to four
        // in order.
        String xh = config.isSListingCalcType()?"四":"三";
        writeAdditionAttr(writer, xh, "主要机械", "元", jxf, -2);
        if (!mainJXList.isEmpty()) {
            for (Material mate : mainJXList) {
                writeMaterialNode(writer, "JXXX", mate, uid, costQuotaName, true);
            }
        }
        writer.endNode();
    }
    
    /**
     * 输出属性
     * @param writer
     * @param xh
     * @param mc
     * @param dw
     * @param je
     * @param dec
     */
    private void writeAdditionAttr(HierarchicalStreamWriter writer, String xh, String mc,String dw,Double je, int dec){
        // XH, MC, DW and JE are written in this order. Only JE uses dec.
        writerStr(writer, "XH", xh);
        writerStr(writer, "MC", mc);
        writerStr(writer, "DW", dw);
        writerDec(writer, "JE", je, dec);
    }
    
    /**
     * 导入 其他项目费用处理
     */
    @Override
    protected void readQTXM(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Each child is entered with moveDown and left with moveUp. Names that match no branch are
        // skipped, but the reader still returns to the parent level, so later siblings are read
        // correctly.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            // In listing mode qtxmnodes children are read as single fee rows. Otherwise they fall
            // through to the name dispatch below, which does not list them, so they are ignored.
            if(config.isSListingCalcType() && qtxmnodes.contains(nodeName)) {
                readSLQTXMItem(reader, unitproject, nodeName);
            }else {
                if ("QTXMFHZ".equals(nodeName)) {
                    readQTFYTab(reader, unitproject);
                } else if ("ZLJE".equals(nodeName)) {
                    readZLJE(reader, unitproject);
                } else if("ZCBF".equals(nodeName)) {
                    readZCBF(reader, unitproject);
                }
                else if("ZYZGJ".equals(nodeName)) {
                    readZYGCZGJ(reader, unitproject);
                }
            }
            
            reader.moveUp();
        }
    }
    
    protected void readSLQTXMItem(HierarchicalStreamReader reader, UnitProject unitproject,String nodeName) {
        // Only the first SpecListing's QT tab is used. Without a SpecListing the node is ignored.
        SpecListing spec = getFirstSpecLisintg(unitproject);
        int count = 0;
        if(spec == null) return;
        CostTab iCost = spec.getCostTabByCode("QT");
        String mc =  reader.getAttribute("XMMC");
        // Rows are matched by the XMMC name. Only a new row takes XH as its sequence number and
        // gets a generated code.
        CalcCostItem iCostItem = getCalcCostItemByName(iCost, mc);
        if(iCostItem == null) {
            iCostItem = new FlatCalcCostItem();
            iCost.add(iCostItem);
            iCostItem.setSno(reader.getAttribute("XH"));
            String code;
            // The first unused ZLJE code is picked. For example, with ZLJE1 and ZLJE2 already
            // present, count goes 1, 2, 3 and the row gets ZLJE3.
            do {
                code = new StringBuilder("ZLJE").append(++count).toString();
            } while (iCost.getItemByCode(code) != null);
            iCostItem.setCode(code);
            iCostItem.setName(mc);
           }
        // These attributes are copied on every import, so an existing row's unit, features, rule
        // and work content are replaced, with null when an attribute is absent.
        iCostItem.setUnits(reader.getAttribute("JLDW"));
        iCostItem.setXMTZ(reader.getAttribute("XMTZ"));
        iCostItem.setJSGZ(reader.getAttribute("GCLJSGZ"));
        iCostItem.setWorkContent(reader.getAttribute("GZNR"));
        // The rate is only replaced when FL parses as a non-zero number. An empty value, "0" or
        // "0.000" leave the existing rate unchanged.
        String strReadRate = readStrValue(reader, "FL");
        if(StringUtil.isStringEmptyOrNull(strReadRate)) {
        	
        }else {
            if(NumberUtil.isDouble(strReadRate)) {
                if(!"0".equals(strReadRate)) {
                    double tempRate = Double.valueOf(strReadRate);
                    if(!NumberUtil.doubleIsZero(tempRate)) {
                            iCostItem.setRate(tempRate);
                    }
               }
            
           }
      }
    
    }
    
    @Override
    protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject){
        /*********导入基础费用，按名称新增没有的费用项***********/
        List<String> mcList = new ArrayList<String>();
        List<String> bzList = new ArrayList<String>();
        List<String> xhList = new ArrayList<String>();
        List<String> gznrList = new ArrayList<String>();
        List<String> jsjcList = new ArrayList<String>();
        // Every child adds one entry to each list, null when an attribute is missing, so index i
        // in all five lists refers to the same source row.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            mcList.add(reader.getAttribute("XMMC"));
            bzList.add(reader.getAttribute("BZ"));
            xhList.add(reader.getAttribute("XH"));
            gznrList.add(reader.getAttribute("GZNR"));
            jsjcList.add(reader.getAttribute("JE"));
            reader.moveUp();
        }
        // The same imported rows are applied to every SpecListing that has a QT CostTab. Other
        // children are skipped.
        if(!mcList.isEmpty() && unitproject.hasChildren()){
            boolean isfirst = true;
            for(BaseItem baseItem : unitproject.getChildren()){
                if(!(baseItem instanceof SpecListing)){
                    continue;
                }
                SpecListing spec = (SpecListing) baseItem;
                IScript qt = spec.getObjectByName("QT");
                if(!(qt instanceof CostTab)){
                    continue;
                }
                CostTab qtCostTab = (CostTab) qt;
                for(int i = 0; i < mcList.size(); i++){
                    String mc = mcList.get(i);
                    CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
                    // An existing row with this name always gets rate 100, before the base
                    // expression check below.
                    if("专业工程暂估价".equals(mc) && calc != null) {
                       calc.setRate(100);
                    }
                    if(calc == null){
                        calc = qtCostTab.createCalcCostItem();
                        calc.setName(mc);
                        calc.setSno(xhList.get(i));
                        //默认费率：100
                        calc.setRate(100);
                        calc.setDefaultRate(100);
                        // JE is used as the base expression of a new row only in listing mode and
                        // only for the first SpecListing handled.
                        if(config.isSListingCalcType() && isfirst) {
                            calc.setBaseExpression(jsjcList.get(i));
                           }
                        // The code is built from the child count taken before the add. For
                        // example, a tab with 3 children gives CODE3.
                        calc.setCode(new StringBuilder("CODE").append(qtCostTab.subSize()).toString());
                        calc.setWorkContent(gznrList.get(i));
                        qtCostTab.add(calc);
                    }else{
                        // An existing row takes JE as its base expression, with rate 100, only
                        // when its own expression is empty and JE is not the literal "0".
                        if(!"0".equals(jsjcList.get(i)) && StringUtil.isStringEmptyOrNull(calc.getBaseExpression()) ){
                            //已经存在当前项目, 判断表达式是否为空, 写进去
                            calc.setBaseExpression(jsjcList.get(i));
                            calc.setRate(100);
                        }
                    }
                    // BZ is copied onto every matched or new row, so a missing BZ clears the
                    // comment to null.
                    calc.setComment(bzList.get(i));
                }
                //合计项：先按合计编码查找，再按名称查找，都没有则新建
                CalcCostItem sumItem = qtCostTab.getItemByCode(qtCostTab.getSumCode());
                // When the sum row is found by name or newly created, it is given the tab's sum
                // code so later lookups by code succeed.
                if(sumItem == null){
                    sumItem = qtCostTab.getItemByName("合计");
                    if(sumItem == null){
                        sumItem = new FlatCalcCostItem();
                        sumItem.setName("合计");
                        qtCostTab.add(sumItem);
                    }
                    sumItem.setCode(qtCostTab.getSumCode());
                }
                sumItem.setRate(100);
                sumItem.setDefaultRate(100);
                //合计项的计算基础为其他所有费用项编码之和
                StringBuilder sb = new StringBuilder();
                for(BaseItem bItem : qtCostTab.getChildren()) {
                	if(bItem == sumItem || !(bItem instanceof CalcCostItem)) {
                		continue;
                	}
                	sb.append(((CalcCostItem) bItem).getCode()).append("+");
                }
                if(sb.length()>0) {
                	sb.deleteCharAt(sb.length()-1);
                }
                sumItem.setBaseExpression(sb.toString());
                //合计项移到最后
                int idx = qtCostTab.indexOf(sumItem);
                if(idx != qtCostTab.subSize() -1) {
                    qtCostTab.move(idx, qtCostTab.subSize() -1);
                }
                // This is only reached after a SpecListing with a QT CostTab has been handled, so
                // skipped children do not use up the first-listing base expressions.
                isfirst = false;
            }
            
            
        }
        
    }
    
    
    /**
     * 17版费用表节点导出规则
     */
    @Override
    protected void writeCSCostTab(HierarchicalStreamWriter writer, CostTab costTab, Option opt, ConvertConfig config, String nodeName, int dec){
        // Every child is cast to CalcCostItem and written as one nodeName row. A null or empty tab
        // produces the blank node instead.
        if (costTab != null && costTab.hasChildren()) {
            List<BaseItem> items = costTab.getChildren();
            for (BaseItem item : items) {
                CalcCostItem costitem = (CalcCostItem) item;
                writer.startNode(nodeName);
                writerStr(writer, "XH", costitem.getSno());
                writerStr(writer, "XMMC", getFeeName(config, opt, costitem));
                writerStr(writer, "GZNR", costitem.getWorkContent());
                
                // The calculation base is written by writeStepCostJSJC before the rate and amount.
                writeStepCostJSJC(writer, config, dec, costitem);
                
                // 清单导出时，费率、金额设置为0
                if(config.isExportListing()){
                    writerStr(writer, "FL", "0");
                    writerStr(writer, "JE", "0");
                }else{
                    double rate = costitem.getRate();
                    if(NumberUtil.sameDouble(rate, 100)) {
                        rate = 0.0;
                    }
                    writerDec(writer, "FL", rate, 3);
                    writerDec(writer, "JE", costitem.getTotal(), dec);
                }
                writer.endNode();
            }
        }else{
            writeEmptyCostTab(writer,config,nodeName);
        }
    }

    
    /**
     * 17版导入分部分项工程费
     */
    @Override
    protected CostTab readDWGCF(HierarchicalStreamReader reader,
    UnmarshallingContext context,UnitProject unitproject) {
        // With children, rows go straight into the ZJHZ tabs and null is returned. Because
        // readFYXM consumes the reader's children, only the first SpecListing with a ZJHZ CostTab
        // gets rows; later ones find none left.
        if (unitproject.hasChildren()) {
            for(BaseItem baseItem : unitproject.getChildren()){
                if(baseItem instanceof SpecListing){
                    SpecListing spec = (SpecListing) baseItem;
                    IScript qt = spec.getObjectByName("ZJHZ");
                    if(!(qt instanceof CostTab)){
                        continue;
                    }
                    CostTab qtCostTab = (CostTab) qt;
                    readFYXM(reader, qtCostTab);
                }
            }
            return null;
        } else {
            // Without children the rows are kept in a temporary tab and returned for
            // addFBDWGCFNewItem.
            CostTab tempTab = new CostTab();
            readFYXM(reader, tempTab);
            return tempTab;
        }
    }
    
    
    /**
     * 分部单位工程费 转化为 标段下 分部分项工程费 
     */
    @Override
    protected void addFBDWGCFNewItem(UnitProject unitproject, CostTab tempTab) {
        // Only the project's first child is used. A null tempTab, which readDWGCF returns when the
        // project had children, does nothing.
        if (unitproject.hasChildren() && tempTab != null) {
            BaseItem baseItem = unitproject.getItem(0);
            if (baseItem instanceof SpecListing) {
                SpecListing spec = (SpecListing) baseItem;
                IScript qt = spec.getObjectByName("ZJHZ");
                if (!(qt instanceof CostTab)) {
                    return;
                }
                CostTab qtCostTab = (CostTab) qt;
                for (BaseItem item : tempTab.getChildren()) {
                    if (item instanceof CalcCostItem) {
                        readFBTempFYXM((CalcCostItem) item, qtCostTab);
                    }
                }
            }
        }
    }
   
    /**
     * 分部单位工程费节点
     * 新增临时费用项
     * @param tempItem
     * @param qtCostTab
     * void
     */
    protected void readFBTempFYXM(CalcCostItem tempItem,CostTab qtCostTab) {
        String mc = tempItem.getName();
        // The 分部分项工程费 row is filtered out, as in readFYXM.
        if (tempItem.getName().equals("分部分项工程费")) {
            return;
        }
        CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
        // Existing rows with the same name are left unchanged. New rows get the source sequence
        // number and the code getNewItemPreCode() plus config.getFYXMCode().
        if (calc == null) {
            calc = qtCostTab.createCalcCostItem();
            calc.setName(mc);
            calc.setSno(tempItem.getSno());
            String preCode = this.getNewItemPreCode();
            calc.setCode(new StringBuilder(String.valueOf(preCode)).append(config.getFYXMCode()).toString());
            qtCostTab.add(calc);
        }
    }
    
    @Override
    protected void readFYXM(HierarchicalStreamReader reader, CostTab qtCostTab) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String mc = reader.getAttribute("XMMC");
            // The filtered row calls moveUp before continue so the reader stays level with its
            // siblings; its nested children are not read.
            if(mc.equals("分部分项工程费")) {//过滤项
                reader.moveUp();
                continue;
            }
            CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
            if (calc == null) {
                calc = qtCostTab.createCalcCostItem();
                calc.setName(mc);
                String xh = reader.getAttribute("XH");
                // The XH value is only copied when present, so a new row keeps the sequence number
                // that createCalcCostItem gave it.
                if(xh!=null) {
                    calc.setSno(xh);
                }
                String preCode = this.getNewItemPreCode();
                calc.setCode(new StringBuilder(String.valueOf(preCode)).append(config.getFYXMCode()).toString());
                qtCostTab.add(calc);
            }
            //递归导入其他节点
            readFYXM(reader, qtCostTab);
            reader.moveUp();
        }
    }

    @Override
    protected String getNewItemPreCode() {
        // Prefix used for codes of new rows in readFYXM and readFBTempFYXM.
        return "HZ";
    }

    /**
     * 费用表为空时导出空节点
     * @param writer
     * @param config
     * @param nodeName
     */
    @Override
    protected void writeEmptyCostTab(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName){
        // The ZJCSXM blank node is written whatever nodeName holds.
        BidConverterUtil17V3_0.writeBlankNode4ZJCSXM(writer, config);
        
    }

    @Override
    protected void writeEmptyCSXM(HierarchicalStreamWriter writer,boolean quotaPriceType){
        // The quota price type is passed to the V3.0 utility with the converter's own config, not
        // a caller's.
        BidConverterUtil17V3_0.writeBlankNode4CSXM(writer, config, quotaPriceType);
    }
}
