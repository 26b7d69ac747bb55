/*
 * Writes one quota as XML: code, name, unit and quantity, price and total (full-cost values when
 * enabled), fee values, then its consumption list (DEXHL) and its cost-tab breakdown (ZHDJZC).
 * writeQFY returns the unit price it wrote, and writerCostTab appends that value as an extra FYXM
 * row when full-cost export is on. The config's isWithQuotaCode flag blanks the quota code and
 * replaces both the consumption list and the breakdown with blank nodes. The FullCostItem is
 * fetched from the context on each marshal call and is only changed briefly inside writeQFY.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidQuotaConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 定额导出转换器
 * ClassName: ZBXMQuotaConverter
 *
 */
public class ZBXMQuotaConverter   extends BidQuotaConverter17V1_2  {

    public ZBXMQuotaConverter(ConvertConfig config){

        super(config);


    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        Quota quota = (Quota)source;
        int dec = -2;//导出两位小数

        //定额编号
        String dispCode = quota.getDispCode();
        dispCode = dispCode==null?"":dispCode;
        String specvalue = getExportSpecValue(quota.getQuotaDef(), dispCode);
        // Without quota codes DEBH is written empty; otherwise the spec prefix from
        // getExportSpecValue is put in front of the display code.
        String code = config.isWithQuotaCode()?(specvalue+dispCode):"";
        writerStr(writer, "DEBH", code);

        //项目名称
        String name = quota.getDispName();
        if(config.isExportNameWithTag()) {
            name = quota.getTagName();
        }
        String remark = StringUtil.getStringWhetherNull(quota.getRemark());
        writerStr(writer, "XMMC", String.format("%s※※%s", name, remark));
        writerStr(writer, "JLDW", quota.getCalcUnit());
        writerStr(writer, "GCSL", quota.getFormatQty());

        //全费用综合单价和全费用合计
        double qfyPrice = writeQFY(writer, getFullCostItem(context), quota, dec);

        //计算规定，留空
        writerStr(writer, "JSGD", "");
        //换算记录（调整表达式）
        String hsjl = BidConverterUtil17.getListStringValue(quota.getDisplayAdjExprList(), "//");
        writerStr(writer,"HSJL",hsjl);

        ValueSet vs  = quota.getPriceValueSet();
        writerDec(writer,"RGF",vs.getValue("RGFHJ"),dec);
        writerDec(writer,"CLF",vs.getValue("CLFHJ"),dec);
        writerDec(writer,"SBF", vs.getValue("YGSBFHJ"),dec);

        writerDec(writer, "JXF", CalcUtil.getJXFHJ(vs), dec);

        //暂无对应字段，固定导出0
        writerStr(writer, "ZHF", "0");

        // Only quotas owned by a Listing carry management fee, profit, charges and tax; other
        // quotas still get the four elements, written as empty strings.
        if(quota.getOwner() instanceof Listing) {
            writerDec(writer,"QGF",vs.getValue("QGF"),dec);
            writerDec(writer,"LR",  vs.getValue("LR"),dec);
            writerDec(writer,"GF",  vs.getValue("GF"),dec);
            writerDec(writer,"SJ",  vs.getValue("SJ"),dec);
        }else{//定额清单  单独定额 都不需要
            writerStr(writer,"QGF",  "");
            writerStr(writer,"LR",   "");
            writerStr(writer,"GF",   "");
            writerStr(writer,"SJ",   "");
        }


        // Consumption is written before the cost tab, and the cost tab needs qfyPrice computed
        // above.
        writerContents(writer, context, quota);
        writerCostTab(writer, quota, qfyPrice, dec);
    }

    //子项导出
    protected void writerCostTab(HierarchicalStreamWriter writer,Quota quota,double qfyPrice,int dec) {
        CostTab costtab = quota.getCostTab();
        if(costtab==null|| !costtab.hasChildren() ){
            BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
            return;
        }

        java.util.List<BaseItem> items = costtab.getChildren();
        // In A mode the children are replaced by the list addRCJitem returns, and XH becomes a
        // running number 1, 2, 3 over the fee rows actually written instead of each item's own
        // sno.
        if(costtab.isAMode()){
            items = addRCJitem(items,quota,dec);
        }
        if(!CollectionUtil.isEmpty(items) && config.isWithQuotaCode()){
            writer.startNode("ZHDJZC");
            writerStr(writer, "BZ", "");
            int xh = 0;
            for(BaseItem item:items){
                // Children that are not CalcCostItem are skipped and, in A mode, use up no XH
                // number.
                if(item instanceof CalcCostItem){
                    CalcCostItem costitem = (CalcCostItem)item;
                    writer.startNode("FYXM");
                    writerStr(writer, "XH", costtab.isAMode() ? String.valueOf(++xh) : costitem.getSno());

                    if("机械费".equals(costitem.getName())){
                        //机械费写成施工机械使用费
                        writerStr(writer, "XMMC", "施工机械使用费");
                    }else{
                        writerStr(writer, "XMMC", costitem.getName());
                    }


                    //费率为100时 费率导出0，计算基础导出表达式；否则费率取实际值
                     if(Math.abs(costitem.getRate() - 100.0f)<1e-07) {
                        writerStr(writer, "FL", "0");
                        writerStr(writer, "JSBF", costitem.getBaseExpression());
                    }else {
                        writerDec(writer, "FL", costitem.getRate(),3);
                        writerStr(writer, "JSBF", getJSBF(costitem, costtab.isAMode()));
                    }


                    writerDec(writer, "JE", costitem.getTotal(), dec);

                    writerStr(writer, "AQWMF", "0");
                    writer.endNode();
                }
            }

            // The full-cost row, if any, is the last FYXM inside ZHDJZC, after every fee row.
            writerQFYPrice(writer, qfyPrice, dec);
            writer.endNode();
        }else {
            BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
        }
    }

    private void writerQFYPrice(HierarchicalStreamWriter writer,
                                double qfyPrice, int dec) {
        if(!config.isExportQFY()) return;//无需导出全费用单价

        writer.startNode("FYXM");
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "全费用单价");
        writerStr(writer, "FL", "0");
        writerStr(writer, "JSBF", "");
        writerDec(writer, "JE", qfyPrice, dec);
        writerStr(writer, "AQWMF", "0");
        writer.endNode();
    }

    //工料机
    protected void writerContents(HierarchicalStreamWriter writer,MarshallingContext context,Quota quota){
        List<BaseItem> contents = quota.getChildren();
        if(CollectionUtil.isEmpty(contents) || !config.isWithQuotaCode()) {
            BidConverterUtil17.writeBlankNode4DEXHL(writer);
            return;
        }
        writer.startNode("DEXHL");

        for(BaseItem item : contents){
            if(item instanceof Content){
                Content qcontent = (Content)item;
                // Content items without a material are dropped; every other child, whatever its
                // type, is passed to writeObj as XHL.
                if(qcontent.getMaterial()==null){
                    continue;//跳过无材料的工料机
                }
            }
            writeObj(context, writer, "XHL", item);
        }
        writer.endNode();
    }

    private double writeQFY(HierarchicalStreamWriter writer,
                            FullCostItem fullCostItem, Quota quota, int dec) {
        double price = quota.getPrice();
        double total = quota.getTotal();

        //无需导出全费用信息
        if(!config.isExportQFY() || fullCostItem == null) {
            writePriceAndTotal(writer, dec, price, total);
            return price;
        }

        //获取根计算节点
        SpecListing specListing = (SpecListing)quota.getOwnerByClass(SpecListing.class);
        // The root is reached through the owning SpecListing, not through the quota itself.
        IBaseItem root = specListing.getRoot();
        if(!(root instanceof Project)) {
            writePriceAndTotal(writer, dec, price, total);
        } else {
            //临时加入定额计算全费用合计
            fullCostItem.addCostItem(quota);
            fullCostItem.calc(((Project)root).getProjectParam());
            total = fullCostItem.getCostSurvey().getValueByName("全费用合计");
            fullCostItem.removeCostItem(quota);
            double qty = quota.getQty();
            if(!NumberUtil.doubleIsZero(qty)) {
                price = total/qty;
            }
            writePriceAndTotal(writer, dec, price, total);
        }

        return price;
    }

    /**
     * 综合单价和合计
     * @param writer
     * @param dec
     * @param price
     * @param total
     */
    private void writePriceAndTotal(HierarchicalStreamWriter writer, int dec,
                                    double price, double total) {
        writerDec(writer,"ZHDJ",price,dec);
        writerDec(writer,"HJ",total,dec);
    }
}
