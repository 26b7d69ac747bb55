/*
 * Writes a measure-item step cost: its attributes and QFTJ/QFBZ data, then a DJCS block, then a
 * ZJCS block of fee rows. What goes into DJCS depends on the project survey's "计价方式" value and on
 * the static BidProjectHelper.bidprojectCtrl, which ZBXMPersist.export sets before saving. For
 * "定额计价" the quotas under each child listing are written directly, or a blank DEXM node stands in;
 * otherwise child listings and captions are written. writeCSCostItemValue writes each cost-tab
 * item, taking the amount with or without full cost according to the config.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidStepCostConverter17V1_2;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 分部分项（措施项目）
 * <p>ClassName: ZBXMStepCostConverter</p>
 *
 */
public class ZBXMStepCostConverter extends BidStepCostConverter17V1_2 {

    public ZBXMStepCostConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        StepCost stepcost = (StepCost) source;
        // The owner is expected to be a SpecListing and the root below a Project; both are cast
        // without checks.
        SpecListing speclisting = (SpecListing)stepcost.getOwner();
        int dec = -2;//导出两位小数
        writeAttr(writer, stepcost, speclisting, dec);
        writeQFTJAndQFBZ(writer, context, speclisting);

        //子节点 <DJCS>
        writer.startNode("DJCS");
        String costtype = SurveyUtil.getSurveyItemValue(((Project)stepcost.getRoot()).getSurvey(), "计价方式");

        //1、定额计价：导出子清单下的定额<DEZM>
        //2、无子节点或不导出定额时，导出空定额节点
        //3、其他计价方式：直接导出子节点，清单为QDXM
        if(costtype.equals("定额计价")) {
            java.util.List<BaseItem> items = stepcost.getChildren();
            BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
            // A blank DEXM node is written in each of three cases: no children, quota export off
            // in the control object, or no child listing holding any quotas.
            if(items==null|| items.isEmpty()) {//无子节点
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            }else if(!ctrl.isExportQuota()) {//不导出定额
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            }else {//子节点为清单 导出定额
                boolean hasQuota = false;
                for(BaseItem item : items) {
                    if(item instanceof Listing) {
                        List<BaseItem> qitems = ((Listing)item).getChildren();
                        if(qitems != null && !qitems.isEmpty()) {
                            hasQuota = true;
                            for(BaseItem qitem : qitems) {
                                // Every child of a listing is cast to Quota and written as DEZM;
                                // the listings themselves are not written in this mode.
                                writeObj(context, writer, "DEZM", (Quota)qitem);
                            }
                        }
                    }
                }
                if(!hasQuota) BidConverterUtil17.writeBlankNode4DEXM(writer);
            }
        }else {//非定额计价 直接导出子节点
            writeChildrenByListingPriceType(writer, context, stepcost);
        }
        writer.endNode();

        // 费用项 <ZJCS>
        writer.startNode("ZJCS");
        writeCSCostItemValue(writer, "ZJCSXM", stepcost.getCostTab(), dec);
        writer.endNode();
    }

    /**
     * 子节点导出
     *
     * @param writer
     * @param context
     * @param stepcost
     */
    private void writeChildrenByListingPriceType(HierarchicalStreamWriter writer,
            MarshallingContext context, StepCost stepcost) {
        java.util.List<BaseItem> items = stepcost.getChildren();
        // An empty child list yields a blank QDXM node; children that are neither Listing nor
        // Caption are skipped.
        if(CollectionUtil.isEmpty(items)) {
            writeBlankQDXM(writer);
            return;
        }
        for(BaseItem item : items) {
            if(item instanceof Listing) {
                writeObj(context, writer, "QDXM", (Listing)item);
            }else if (item instanceof Caption) {
                writeCaption(writer, context, (Caption)item);
            }
        }
    }

    @Override
    protected void writeCSCostItemValue(HierarchicalStreamWriter writer,
                                        String name,CostTab costtab,int dec)
    {
        // A null cost tab is treated like an empty one and yields the blank FLCSJL node.
        java.util.List<BaseItem> items = costtab == null ? null : costtab.getChildren();
        if(CollectionUtil.isEmpty(items)){
            BidConverterUtil17.writeBlankNode4FLCSJL(writer, config);
            return;
        }
        for(BaseItem item : items){
            // Every child of the cost tab is cast to CalcCostItem; a different item type would
            // fail here.
            CalcCostItem costitem = (CalcCostItem)item;
            writer.startNode(name);

            writerStr(writer, "XH", costitem.getSno());

            writerStr(writer, "XMMC", getFeeName(config, exptOpt, costitem));
            writerStr(writer, "JSS", costitem.getBaseExpression());
            writerDec(writer, "JSJC", costitem.getBaseValue(), dec);
            // A rate of 100, within tolerance, is written as FL 0; any other rate goes through
            // writerDec with 3 decimals.
            if(Math.abs(costitem.getRate() - 100.0f)<1e-07) {
                writerStr(writer, "FL", "0");
            } else {
                writerDec(writer, "FL", costitem.getRate(), 3);
            }

            //按是否导出全费用取金额
            writerDec(writer, "JE", getCalcCostItemTotal(costitem, config.isExportQFY()), dec);
            writer.endNode();
        }
    }
}
