/*
 * Reads and writes a spec listing's step cost as a CS node. Writing emits FBGCMC and FBGCFHJ, then
 * the QFTJ and QFBZ parts, then DJCS with listings or quotas depending on the pricing method, then
 * ZJCS with the rows of the step cost's cost tab. Reading finds the spec listing by name through
 * the shared BidProjectCtrl and passes DJCS children to the Listing and Quota converters. It then
 * reads ZJCS rows into the existing cost tab and applies QFTJ conditions once per spec listing,
 * tracked in config.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 措施项目(CS)节点的读写转换：DJCS、ZJCS 以及取费条件、费率
 */
public class BidStepCostConverter17 extends BidBaseStepConverter17 implements Converter {

    public BidStepCostConverter17(ConvertConfig config) {
        super(config);
    }

    @Override
    protected String[] getProperties() {
        return null;
    }

    public void marshal(
            Object source,
            HierarchicalStreamWriter writer,
            MarshallingContext context
    ) {
        StepCost stepcost = (StepCost) source;
        // The step cost's owner must be a SpecListing, which supplies the name and the conditions
        // for QFTJ and QFBZ.
        SpecListing speclisting = (SpecListing) stepcost.getOwner();
        int dec = -2;

        writeAttr(writer, stepcost, speclisting, dec);
        // 写取费条件和费率
        writeQFTJAndQFBZ(writer, context, speclisting);

        writer.startNode("DJCS");

        // The "计价方式" survey value picks the DJCS content: "定额计价" writes quotas, any other value
        // writes listings.
        String costtype = SurveyUtil.getSurveyItemValue(((Project) stepcost.getRoot()).getSurvey(), "计价方式");
        // 如果是定额计价 则清单不输出，但子节点中的定额要输出来
        if (costtype.equals("定额计价")) {
            List<BaseItem> items = stepcost.getChildren();
            BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
            if (items != null && !items.isEmpty()) {
                //查看是否需要导出定额
                if (ctrl.isExportQuota()) {
                    // Every child of a listing is cast to Quota, so listing children must be
                    // quotas here. If no listing has children, or quota export is off, or there
                    // are no items, one blank DEXM node is written instead.
                    boolean hasQuota = false;
                    for (BaseItem item : items) {
                        if (item instanceof Listing) {
                            Listing listing = (Listing) item;
                            //查看子节点
                            List<BaseItem> qitems = listing.getChildren();
                            if (qitems != null && !qitems.isEmpty()) {
                                hasQuota = true;

                                for (BaseItem qitem : qitems) {

                                    writeObj(context, writer, "DEZM", (Quota) qitem);
                                }

                            }
                        }
                    }
                    if (!hasQuota) {
                        BidConverterUtil17.writeBlankNode4DEXM(writer);
                    }
                } else {
                    BidConverterUtil17.writeBlankNode4DEXM(writer);
                }

            } else {
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            }
        } else {
            List<BaseItem> items = stepcost.getChildren();
            // Only Listing children become QDXM nodes; the blank QDXM appears only when there are
            // no children at all, so children of other types alone leave DJCS empty.
            if (items != null && !items.isEmpty()) {
                for (BaseItem item : items) {
                    if (item instanceof Listing) {

                        writeObj(context, writer, "QDXM", (Listing) item);
                    }
                }
            } else {
                this.writeBlankQDXM(writer);
            }
        }
        writer.endNode();
        writer.startNode("ZJCS");
        // ZJCS always follows DJCS and holds one ZJCSXM per cost-tab row.
        writeCSCostItemValue(writer, "ZJCSXM", stepcost.getCostTab(), dec);
        writer.endNode();
    }

    protected void writeAttr(
            HierarchicalStreamWriter writer,
            StepCost stepcost,
            SpecListing speclisting,
            int dec
    ) {

        this.writeName(writer, speclisting);
        if (config.isExportListing()) {//导出分部分项小计时，合计写0
            this
                    .writerStr(writer, "FBGCFHJ", "0");
        } else {
            this
                    .writerDec(writer, "FBGCFHJ", stepcost.getTotal(), dec);
        }

    }

    protected void writeName(HierarchicalStreamWriter writer, SpecListing speclisting) {

        writerStr(writer, "FBGCMC", speclisting.getName());
    }

    protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
        BidConverterUtil17.writeBlankNode4QDXM(writer);
    }

    protected void writeCSCostItemValue(HierarchicalStreamWriter writer, String nodeName, CostTab costtab, int dec) {

        if (costtab != null) {
            List<BaseItem> items = costtab.getChildren();
            if (items != null && !items.isEmpty()) {
                for (BaseItem item : items) {
                    // Every cost-tab child is cast to CalcCostItem, so the tab may hold only
                    // calculated items.
                    CalcCostItem costitem = (CalcCostItem) item;
                    writer.startNode(nodeName);
                    writerStr(writer, "XH", costitem.getSno());
                    writerStr(writer, "XMMC", getFeeName(config, exptOpt, costitem));
                    writerStr(writer, "JSS", costitem.getBaseExpression());
                    writerDec(writer, "JSJC", costitem.getBaseValue(), dec);
                    if (config.isExportListing()) {//如果分部分项小计，则费率和金额全写0。
                        writerStr(writer, "FL", "0");
                        writerStr(writer, "JE", "0");
                    } else {
                        // A rate within 1E-7 of 100 is written as "0"; any other rate, e.g. 2.5,
                        // is written with 3 decimals.
                        if (Math.abs(costitem.getRate() - 100) < 1E-7) {
                            writerStr(writer, "FL", "0");
                        } else {
                            writerDec(writer, "FL", costitem.getRate(), 3);
                        }
                        writerDec(writer, "JE", costitem.getTotal(), dec);
                    }

                    writer.endNode();
                }
            } else {
                BidConverterUtil17.writeBlankNode4FLCSJL(writer, config);
            }
        } else {
            // A missing cost tab, like an empty one, writes the blank FLCSJL node instead of rows.
            BidConverterUtil17.writeBlankNode4FLCSJL(writer, config);
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("FBGCMC");    // 分部工程名称
        // A missing or empty FBGCMC yields null, and no step cost is filled.
        if (name == null || "".equals(name)) {
            return null;
        }

        // 根据分部名称获取分部
        SpecListing speclisting = BidProjectHelper.bidprojectCtrl.getSpecListing(
                BidProjectHelper.bidprojectCtrl.stepindex,
                name,
                "CS");

        return readStepCost(reader, context, speclisting);
    }

    private StepCost readStepCost(
            HierarchicalStreamReader reader,
            UnmarshallingContext context,
            SpecListing speclisting
    ) {
        StepCost stepcost = null;
        if (speclisting != null) {
            // The existing "CS" child of the spec listing is filled rather than a new step cost;
            // with no spec listing, the whole node is skipped and null is returned.
            stepcost = (StepCost) speclisting.getObjectByName("CS");

            CostTab csCostTab = stepcost.getCostTab();
            String nodeName = "";
            while (reader.hasMoreChildren()) {
                // Each moveDown is paired with a moveUp, so the reader is back on the CS node
                // after every child, handled or not.
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("DJCS".equals(nodeName)) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        nodeName = reader.getNodeName();
                        if ("QDXM".equals(nodeName)) {
                            // QDXM listings are converted with the step cost as their parent.
                            context.convertAnother(stepcost, Listing.class);

                        } else if ("DEZM".equals(nodeName)) {
                            // DEZM quotas go under the listing the controller currently holds and
                            // are skipped when it holds none.
                            Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
                            if (listing != null) {
                                context.convertAnother(listing, Quota.class);

                            }
                        }
                        reader.moveUp();
                    }
                } else if ("ZJCS".equals(nodeName)) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        // Each ZJCS child is read into the step cost's own cost tab.
                        this.readZJCSXM(csCostTab, reader);
                        reader.moveUp();
                    }
                } else if ("QFTJ".equals(nodeName)) {
                    // 每个专业的取费条件只读取一次
                    if (!config.hasReadSpecCondSet(speclisting.getId())) {
                        this.readQFTJNode(reader, speclisting);
                        config.readSpecCondSet(speclisting.getId());
                    }

                }

                reader.moveUp();
            }
        }
        return stepcost;
    }

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // Matches the StepCost class exactly, not its subclasses.
        return StepCost.class.equals(type);
    }

    private void readQFTJNode(HierarchicalStreamReader reader, SpecListing speclisting) {
        CostItem owner = (CostItem) speclisting.getOwner();
        // Position 0 marks the first spec listing under its owner. Only that one sets conditions
        // on the unit and its ancestors; the others get their own set only when they differ from
        // the unit.
        int indexOf = owner.indexOf(speclisting);

        CondSet readAllCs = this.readCondSet(reader, speclisting);
        if (readAllCs == null) {
            return;
        }

        // The owner is cast to UnitProject, so the spec listing must sit directly under a unit
        // project.
        UnitProject unit = (UnitProject) speclisting.getOwner();// 单位工程
        if (indexOf == 0) {
            // 如果已进行过单位工程条件集处理（第一次添加条件时只需对单位工程赋值，并不需要处理与上级的关联关系）
            if (config.isHaveSetPrjCondSet()) {
                // 首先判断跳过上级不需要条件
                this.removeAboveUnNeedCs(unit, readAllCs);
                // 把条件值赋给单位工程及其上级
                this.assignCond(unit, readAllCs);
            } else {
                // On the first unit handled, values are assigned up the chain before the names
                // above the unit are removed, so ancestors take the read values. Later units
                // remove those names first, so assignCond reaches only the unit's own conditions
                // and the ancestors keep the first unit's values.
                config.setHaveSetPrjCondSet(true);
                // 把条件值赋给单位工程及其上级
                this.assignCond(unit, readAllCs);
                // 跳过上级不需要条件
                this.removeAboveUnNeedCs(unit, readAllCs);
            }

            // 进行费率条件等赋值操作
            this.applyCondSet(unit, readAllCs);
        } else {

            // 首先判断跳过上级不需要条件
            this.removeAboveUnNeedCs(unit, readAllCs);

            // 与单位工程条件有不同时才生成并设置本项条件集
            if (this.isDifferentUnitCs(unit, readAllCs)) {
                // 生成本项的条件集 本项条件为单位工程条件集+自身不同配置的条件项
                CondSet genCondSet = this.genCondSet(unit, readAllCs);
                // 本项设置生成的条件集
                speclisting.setCondSet(genCondSet);
                // 使用条件集
                this.applyCondSet(speclisting, genCondSet);
            }

        }

    }

}
