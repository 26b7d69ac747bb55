/*
 * Converts Caption objects to and from the bid XML through XStream, choosing the layout from the
 * BUSINESS_TYPE value in the context. "FX" writes a sub-item section with its listings or quotas.
 * "CS" writes a measure section whose DJCS part holds listings or quotas and whose ZJCS part holds
 * the measure cost table. The context flag CS_COSTTAB_EXPORTED is shared by all captions
 * marshalled with the same context, so the cost table is written in full once; later captions get
 * an empty node and leave its total out of theirs. Reading creates the caption under the spec
 * listing child named by BUSINESS_TYPE, may add a default listing, then walks the child nodes,
 * taking QFTJ fee conditions only from a caption that sits first in its container.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * Relies on inherited helpers such as writerStr, writerDec, writeObj, writeQFTJAndQFBZ,
 * readCondSet, readZJCSXM and writeCSCostTab, and on the inherited config field, which carries
 * export options and the condition-read state shared across captions.
 */
public class BidCaptionConverter17 extends BidBaseStepConverter17 implements Converter {

    public BidCaptionConverter17(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        // Any other value, including a missing one, leaves the caption element with no content.
        String dealSpecType = (String) context.get("BUSINESS_TYPE");
        if ("FX".equals(dealSpecType)) {
            writeFX(obj, writer, context);
        } else if ("CS".equals(dealSpecType)) {
            writeCS(obj, writer, context);
        }
    }

    /**
     * A caption owned by a group listing (isFBFX) is written in full. Any other caption, such as
     * one owned by a step cost, is written as a placeholder with a zero total.
     */
    protected void writeFX(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        Caption caption = (Caption) obj;
        Project project = (Project) caption.getRoot();

        // Only the exact survey text 定额计价 selects quota pricing and quota output; every other
        // pricing method exports listings.
        String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
        boolean isQuotaPriceType = costtype.equals("定额计价");

        // May be null when the caption's owner is neither a GrpListing nor a StepCost.
        SpecListing speclisting = getSpecListing(caption);

        if (caption.isFBFX()) { //FB下的Caption
            writeFBAttr(writer, caption, project);
            writeQFTJAndQFBZ(writer, context, speclisting);

            if (!isQuotaPriceType) { // 非定额

                List<Listing> items = caption.getRelatedListing();
                // A null or empty listing list still produces one blank QDXM, so the section is
                // never left without a listing child.
                if (items != null && !items.isEmpty()) {
                    for (Listing item : items) {
                        writeObj(context, writer, "QDXM", item);
                    }
                } else {
                    writeBlankQDXM(writer);
                }
            } else {
                // 套定额，工料机
                writeFXquotas(writer, context, caption);
            }

        } else {// CS下的单价措施
            writeCScaption(writer, context, speclisting, caption, isQuotaPriceType);

        }
    }

    /**
     * Writes the name, the FBGCFHJ total and TZSY, in that order.
     */
    protected void writeFBAttr(HierarchicalStreamWriter writer, Caption caption, Project project) {
        wirteName(writer, caption);

        // In listing-only export the total is written as the literal "0" instead of the caption's
        // computed total.
        if (config.isExportListing()) {
            writerStr(writer, "FBGCFHJ", "0");
        } else {
            // The decimal count comes from the project parameters for the owner's "Total" field,
            // so captions under different owners may round differently.
            int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
            writerDec(writer, "FBGCFHJ", caption.getTotal(), captionDec);
        }

        writeTZSY(writer, caption);
    }

    protected void wirteName(HierarchicalStreamWriter writer, Caption caption) {
        writerStr(writer, "FBGCMC", caption.getName());
    }

    /**
     * The TZSY value comes from the config, not from the caption, so every caption written with
     * the same config carries the same text.
     */
    protected void writeTZSY(HierarchicalStreamWriter writer, Caption caption) {
        writerStr(writer, "TZSY", config.getLastTZSY());
    }

    protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
        BidConverterUtil17.writeBlankNode4QDXM(writer);
    }


    @Override
    protected IGuidExportMapping getGuidMapping() {
        // Supplies the base class with the format-17 GUID mapping built for the current config.
        return Guid17ExportManager.getGuidExportMapping(config);
    }

    /**
     * Quotas are written only when the shared bid controller allows quota export and the caption
     * has related quotas. In every other case a single blank DEXM node is written so the element
     * keeps its expected shape.
     */
    protected void writeFXquotas(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption) {
        BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;

        if (ctrl.isExportQuota()) {
            List<Quota> quotas = caption.getRelatedQuotaChildren();
            if (!CollectionUtil.isEmpty(quotas)) {
                for (Quota quota : quotas) {
                    writeObj(context, writer, "DEZM", quota);
                }
            } else {
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            }
        } else {
            BidConverterUtil17.writeBlankNode4DEXM(writer);
        }
    }

    /**
     * Placeholder for an FX export of a caption that is not owned by a group listing: the name, a
     * zero total and the spec's QFTJ/QFBZ are followed by exactly one empty QDXM or DEXM, chosen
     * by the pricing method.
     */
    protected void writeCScaption(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing speclisting, Caption caption, boolean isQuotaPriceType) {
        wirteName(writer, caption);
        writerStr(writer, "FBGCFHJ", "0");
        writeQFTJAndQFBZ(writer, context, speclisting);
        if (!isQuotaPriceType) {
            writeEmptyQDXM(writer);
        } else {
            writeEmptyDEXM(writer);
        }
    }

    /**
     * Every QDXM field is present: text fields are empty and amounts are "0", so a reader that
     * expects the full field set still finds it.
     */
    protected void writeEmptyQDXM(HierarchicalStreamWriter writer) {
        writer.startNode("QDXM");
        writerStr(writer, "XMBM", "");//项目编码
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", "0");

        writerStr(writer, "XMTZ", "");
        writerStr(writer, "JSGZ", "");
        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "FXF", "0");
        writerStr(writer, "LR", "0");
        writerStr(writer, "ZJFS", "");

        writer.endNode();
    }

    /**
     * Builds DEXM with its fields, one DEXHL/XHL consumption row and one ZHDJZC/FYXM fee row. Each
     * startNode has a matching endNode, so the writer is back at the caller's level afterwards.
     */
    protected void writeEmptyDEXM(HierarchicalStreamWriter writer) {
        writer.startNode("DEXM");

        writerStr(writer, "DEBH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", "0");

        writerStr(writer, "QFLB", "");
        writerStr(writer, "JSGD", "");
        writerStr(writer, "HSJL", "");
        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "FXF", "0");
        writerStr(writer, "LR", "0");

        // XHL is closed first and DEXHL second, so the next fields land as siblings of DEXHL
        // inside DEXM.
        writer.startNode("DEXHL");
        writer.startNode("XHL");
        writerStr(writer, "BH", "");
        writerStr(writer, "YBH", "");
        writerStr(writer, "MC", "");
        writerStr(writer, "GG", "");
        writerStr(writer, "DW", "");
        writerStr(writer, "SL", "0");
        writerStr(writer, "DJ", "0");
        writerStr(writer, "LB", "");
        writerStr(writer, "GYFS", "");
        writerStr(writer, "ZYCL", "false");
        writer.endNode();
        writer.endNode();

        // BZ is a field of ZHDJZC; FYXM is its only child row. The two endNode calls below close
        // FYXM and ZHDJZC, and the last one closes DEXM.
        writer.startNode("ZHDJZC");
        writerStr(writer, "BZ", "");

        writer.startNode("FYXM");
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "FL", "0");
        writerStr(writer, "JE", "0");
        writerStr(writer, "JSBF", "");
        writerStr(writer, "AQWMF", "0");
        writerStr(writer, "GF", "0");

        writer.endNode();
        writer.endNode();

        writer.endNode();
    }

    /**
     * Returns the container the caption was added to (a GrpListing or StepCost), not the Caption
     * itself, or null when the input or context is insufficient.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("FBGCMC");
        // A missing or empty FBGCMC attribute skips the node entirely, and no caption is created.
        if (name == null || "".equals(name)) {
            return null;
        }

        // Both the spec listing and the business type must have been placed in the context by the
        // caller; without either, nothing is created.
        SpecListing specListing = (SpecListing) context.get("SPECLISTING_PROJECT");
        String businessType = (String) context.get("BUSINESS_TYPE");
        if (specListing == null || StringUtil.isStringEmptyOrNull(businessType)) {
            return null;
        }

        Listing listing = null;
        // The owner is the spec listing child whose name equals the business type. The readers
        // below expect a GrpListing for "FX" and a StepCost otherwise, and they return null for
        // any other owner type.
        BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);
        Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(name, owner);

        //如果定额计价，创建默认清单项，在定额计价上创建
        if (CostItemUtil.isQuotaPricingType(specListing)) {
            // Under quota pricing, quotas need a listing to hang on, so a default one is created
            // up front. Otherwise the readers create it lazily when the first DEZM appears.
            listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(owner, caption);
        }

        // Every business type other than "FX", not just "CS", takes the step-cost path.
        if ("FX".equals(businessType)) {
            return readGrpListing(reader, specListing, context, caption, listing);
        } else {
            return readStepCost(reader, context, caption, listing);
        }
    }

    /**
     * Reads QDXM listings into the group listing, DEZM quotas into the default listing and QFTJ
     * conditions. Any other child node is stepped into and out of without being read.
     */
    protected GrpListing readGrpListing(HierarchicalStreamReader reader, SpecListing specListing, UnmarshallingContext context, Caption caption, Listing listing) {
        GrpListing grplisting = null;
        if (caption == null || !(caption.getOwner() instanceof GrpListing)) {
            return grplisting;
        }
        grplisting = (GrpListing) caption.getOwner();
        String nodeName = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            if ("QDXM".equals(nodeName)) {
                // The group listing is passed as the current object, so the Listing converter
                // receives it as the parent for the new listing.
                context.convertAnother(grplisting, Listing.class);
            } else if ("DEZM".equals(nodeName)) { //清单项下的定额，把定额读到上面去
                // A DEZM without a prior default listing creates one on demand, and later DEZM
                // nodes reuse it.
                if (listing == null) {
                    listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(grplisting, caption);
                }
                // If the controller returns no listing, the quota node is skipped rather than
                // converted.
                if (listing != null) {
                    context.convertAnother(listing, Quota.class);
                }
            } else if ("QFTJ".equals(nodeName)) {

                // Only the caption at index 0 in the group reads QFTJ. Conditions repeated on
                // later captions are ignored, and the spec listing is then marked as read in the
                // config.
                int indexOf = grplisting.indexOf(caption);
                if (indexOf == 0) {
                    readQFTJNode(reader, specListing);
                    config.readSpecCondSet(specListing.getId());
                }
            }
            reader.moveUp();
        }

        return grplisting;
    }

    /**
     * Reads the condition set and merges it into the unit project owning the spec listing. It then
     * applies it and sets the config's project-condition flag.
     */
    private void readQFTJNode(HierarchicalStreamReader reader, SpecListing speclisting) {
        UnitProject unitPrj = (UnitProject) speclisting.getOwner();
        // 读取条件，并赋值给prj
        CondSet readAllCs = readCondSet(reader, speclisting);
        // When no condition set is read, the project is left untouched and the flag stays as it
        // was.
        if (readAllCs == null) {
            return;
        }
        // The first time, conditions are assigned before the unneeded ones are removed. Once the
        // project already has a set, the removal runs first and the assignment comes second.
        if (!config.isHaveSetPrjCondSet()) {
            assignCond(unitPrj, readAllCs);// 可以把条件加到空prj上，然后去掉 specItem下的条件
            removeAboveUnNeedCs(unitPrj, readAllCs);
        } else {
            removeAboveUnNeedCs(unitPrj, readAllCs);
            assignCond(unitPrj, readAllCs);
        }

        // Set only after a set was actually merged, so later calls take the remove-then-assign
        // branch.
        config.setHaveSetPrjCondSet(true);

        applyCondSet(unitPrj, readAllCs);
    }

    /**
     * Reads DJCS listings and quotas, the ZJCS measure cost items and QFTJ conditions into the
     * step cost that owns the caption.
     */
    protected StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, Caption caption, Listing listing) {
        StepCost stepcost = null;
        if (caption == null || !(caption.getOwner() instanceof StepCost)) {
            return stepcost;
        }
        stepcost = (StepCost) caption.getOwner();
        CostTab csCostTab = stepcost.getCostTab();

        String nodeName = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            // DJCS has its own child loop. Each inner moveDown is paired with an inner moveUp, and
            // the outer moveUp below leaves DJCS itself.
            if ("DJCS".equals(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    nodeName = reader.getNodeName();
                    if ("QDXM".equals(nodeName)) {
                        context.convertAnother(stepcost, Listing.class);
                    } else if ("DEZM".equals(nodeName)) { //清单项下的定额，把定额读到上面去
                        if (listing == null) {
                            listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(stepcost, caption);
                        }
                        if (listing != null) {
                            context.convertAnother(listing, Quota.class);
                        }
                    }
                    reader.moveUp();
                }
            } else if ("ZJCS".equals(nodeName)) {
                readZJCS(reader, csCostTab);
            } else if ("QFTJ".equals(nodeName)) {

                SpecListing specListing = (SpecListing) stepcost.getOwnerByClass(SpecListing.class);
                // Unlike the group path, this also requires that the spec listing's conditions
                // were not read before. The caption must also be first in the step cost.
                if (!config.hasReadSpecCondSet(specListing.getId())) {
                    int indexOf = stepcost.indexOf(caption);
                    if (indexOf == 0) {
                        readQFTJNode(reader, specListing);
                        config.readSpecCondSet(specListing.getId());
                    }
                }
            }
            reader.moveUp();
        }
        return stepcost;
    }

    /**
     * Each child is handed to readZJCSXM whatever its node name, so ZJCS is expected to hold only
     * cost-item rows.
     */
    protected void readZJCS(HierarchicalStreamReader reader, CostTab csCostTab) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            readZJCSXM(csCostTab, reader);
            reader.moveUp();
        }
    }

    /**
     * Only the exact Caption class matches; subclasses are not claimed by this converter.
     */
    public boolean canConvert(Class type) {
        return Caption.class.equals(type);
    }


    /**
     * Returns the owner's owner as a SpecListing, but only for captions owned by a GrpListing or
     * StepCost; any other owner gives null.
     */
    protected SpecListing getSpecListing(Caption caption) {
        BaseItem owner = (BaseItem) caption.getOwner();

        if (!(owner instanceof GrpListing) && !(owner instanceof StepCost)) {
            return null;
        }

        return (SpecListing) owner.getOwner();
    }


    // ---------------------------------------------------CS
    protected void writeCS(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        // A caption owned by a step cost (isCSFX) gets full measure output. Any other caption,
        // such as one owned by a group listing, gets placeholders plus its share of the measure
        // cost table.
        Caption caption = (Caption) obj;
        Project project = (Project) caption.getRoot();

        String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
        boolean isQuotaPriceType = costtype.equals("定额计价");

        if (caption.isCSFX()) { // CS下的分部
            // The same rounding argument is passed to the total calculation and to the cost-table
            // writer, so both round alike.
            int dec = -2;
            // The attributes must be written before ZJCS. The total reads CS_COSTTAB_EXPORTED
            // before writeCostTabFromCaption sets it, which lets the first caption include the
            // cost-table total.
            writeCSAttr(writer, context, caption, project, dec);
            writeQFTJAndQFBZ(writer, context, getSpecListing(caption));

            // 根据计价方式判断调哪个方法
            writer.startNode("DJCS");
            // DJCS holds listings or quotas by the same pricing rule as the FX export, including
            // the single blank node when there are none.
            if (!isQuotaPriceType) {
                List<Listing> items = caption.getRelatedListing();
                if (items != null && !items.isEmpty()) {
                    for (Listing item : items) {
                        writeObj(context, writer, "QDXM", item);
                    }
                } else {
                    writeBlankQDXM(writer);
                }
            } else {
                // 套定额，工料机
                writeCSquotas(writer, context, caption);
            }
            writer.endNode();

            writer.startNode("ZJCS");
            writeCostTabFromCaption(writer, context, caption, "ZJCSXM", dec);
            writer.endNode();
        } else {// FB下的分包法分部分项
            // The caption is owned by a group listing, so only its share of the measure costs is
            // exported.
            writeFXcaptionInCS(writer, context, caption, isQuotaPriceType);
        }

    }

    /**
     * Example: with a caption total of 1000 and a cost-table total of 300, the first caption
     * written in this context gets 1300. Once the table has been exported, later captions get
     * 1000.
     */
    protected void writeCSAttr(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption, Project project, int dec) {
        wirteName(writer, caption);

        if (config.isExportListing()) { // 清单导出
            writerStr(writer, "FBGCFHJ", "0");
        } else {
            int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
            double costTabTotal = calcCSCaptoinTotal(context, caption, dec);
            writerDec(writer, "FBGCFHJ", caption.getTotal() + costTabTotal, captionDec);
        }
    }

    /**
     * A missing or non-Boolean flag counts as not exported. The full table is then written and the
     * flag set; when the flag is true, an empty node with blank GUID attributes is written
     * instead.
     */
    protected void writeCostTabFromCaption(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption, String nodeName, int dec) {

        Object object = context.get("CS_COSTTAB_EXPORTED");
        if (object == null || !(object instanceof Boolean)) {
            exportCSCostTab(writer, context, caption, nodeName, dec);
        } else {
            boolean exported = (boolean) object;
            if (!exported) {
                exportCSCostTab(writer, context, caption, nodeName, dec);
            } else {
                writeEmptyCostTab(writer, config, nodeName);
            }
        }

    }

    /**
     * The flag is set only after writing, so every later caption marshalled with this context sees
     * the table as already exported.
     */
    private void exportCSCostTab(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption, String nodeName, int dec) {
        writeCSCostTab(writer, getCostTab(caption), exptOpt, config, nodeName, dec);
        context.put("CS_COSTTAB_EXPORTED", true);
    }


    /**
     * Same rule as writeFXquotas: quotas are written only when export is allowed and quotas exist,
     * and a blank DEXM is written otherwise.
     */
    protected void writeCSquotas(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption) {
        BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;

        if (ctrl.isExportQuota()) {
            List<Quota> quotas = caption.getRelatedQuotaChildren();
            if (!CollectionUtil.isEmpty(quotas)) {
                for (Quota quota : quotas) {
                    writeObj(context, writer, "DEZM", quota);
                }
            } else {
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            }
        } else {
            BidConverterUtil17.writeBlankNode4DEXM(writer);
        }
    }

    /**
     * Keeps the ZJCS structure for captions after the first: one node with blank GUID fee
     * attributes and no rows.
     */
    @Override
    protected void writeEmptyCostTab(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName) {
        writer.startNode(nodeName);
        BidConverterUtil17.writeBlankAttr16Guid4FY(writer);
        writer.endNode();
    }


    /**
     * CS下的分部分项的导出
     */
    protected void writeFXcaptionInCS(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption, boolean isQuotaPriceType) {
        // The rounding argument matches the one used for CS captions, so the share total and the
        // cost-table output round alike.
        int dec = -2;
        wirteName(writer, caption);

        if (config.isExportListing()) {
            writerStr(writer, "FBGCFHJ", "0");
        } else {
            Project project = (Project) caption.getRoot();
            int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
            // The total is the caption's pro-rata share of the CS step cost's table, not the
            // caption's own total.
            writerDec(writer, "FBGCFHJ", getFXcaptionTotalInCS(caption, dec), captionDec);
        }
        // QFTJ and QFBZ are written empty here, whereas step-cost captions get the spec's
        // conditions.
        writer.startNode("QFTJ");
        writer.endNode();
        writer.startNode("QFBZ");
        writer.endNode();
        writer.startNode("DJCS");
        // DJCS gets exactly one empty QDXM or DEXM, chosen by the pricing method.
        if (!isQuotaPriceType) {
            writeEmptyQDXM(writer);
        } else {
            writeEmptyDEXM(writer);
        }
        writer.endNode();
        writer.startNode("ZJCS");
        // For a group-listing owner, getCostTab resolves to the CS step cost's table, so the first
        // caption exported in this context writes that full table here.
        writeCostTabFromCaption(writer, context, caption, "ZJCSXM", dec);
        writer.endNode();
    }


    /**
     * A GrpListing owner resolves to the sibling CS step cost's table, and a StepCost owner to its
     * own table. Any other owner gives null.
     */
    private CostTab getCostTab(Caption caption) {

        BaseItem owner = (BaseItem) caption.getOwner();

        CostTab costTab = null;
        if (owner instanceof GrpListing) {
            costTab = getStepCostCostTab(caption);
        } else if (owner instanceof StepCost) {
            costTab = ((StepCost) owner).getCostTab();
        }
        return costTab;
    }


    /**
     * Goes up to the SpecListing and takes its child named "CS" as a StepCost. Null is returned
     * only when the caption's owner is not a GrpListing.
     */
    private CostTab getStepCostCostTab(Caption caption) {
        BaseItem owner = (BaseItem) caption.getOwner();
        if (owner instanceof GrpListing) {
            GrpListing grpListing = (GrpListing) owner;
            SpecListing spec = (SpecListing) grpListing.getOwner();
            StepCost stepCost = (StepCost) spec.getObjectByName("CS");
            return stepCost.getCostTab();
        }
        return null;
    }


    /**
     * fbfx的div算出总价
     */
    protected double getFXcaptionTotalInCS(Caption caption, int dec) {
        // Example: a caption total of 200 in a group whose ALL value is 1000 gives a ratio of 0.2.
        // CalcCostItem totals of 500 and 300 then contribute 100 and 60, for 160 after rounding
        // each term.
        CostTab costTab = getStepCostCostTab(caption);
        List<BaseItem> children;
        double costTabTotal = 0f;
        if (costTab == null) {
            return costTabTotal;
        }

        children = costTab.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return costTabTotal;
        }

        for (BaseItem item : children) {
            // Only CalcCostItem children count; any other child item adds nothing.
            if (!(item instanceof CalcCostItem)) {
                continue;
            }

            // Each term is rounded after scaling, so the result is a sum of rounded parts rather
            // than a rounded sum.
            costTabTotal += FuncMath.roundFloatTo(((CalcCostItem) item).getTotal() * getRatio(caption), dec);
        }
        return costTabTotal;
    }

    /**
     * Returns the step cost's table total only while that table has not yet been exported in this
     * context. It returns 0 for non-step-cost owners, a missing or childless table, or a table
     * already exported.
     */
    private double calcCSCaptoinTotal(MarshallingContext context, Caption caption, int dec) {
        BaseItem owner = (BaseItem) caption.getOwner();
        if (!(owner instanceof StepCost)) {
            return 0f;
        }
        StepCost stepCost = (StepCost) owner;
        CostTab costTab = stepCost.getCostTab();
        if (costTab == null || !costTab.hasChildren()) {
            return 0f;
        }

        // The same flag test as writeCostTabFromCaption, so the total and the ZJCS output agree on
        // which caption carries the table.
        Object object = context.get("CS_COSTTAB_EXPORTED");
        if (object == null || (!(object instanceof Boolean))) {
            return costTab.getTotal();
        }
        boolean exported = (boolean) object;
        if (!exported) {
            return costTab.getTotal();
        }
        return 0f;

    }

    /**
     * caption的总价占所属项合计的比例
     */
    private double getRatio(Caption caption) {
        // Returns 0 when the owner is not a CostItem or its ALL value is missing or zero, so the
        // division below never divides by zero. Example: a caption total of 250 against an ALL
        // value of 1000 gives 0.25.
        BaseItem owner = (BaseItem) caption.getOwner();
        if (!(owner instanceof CostItem)) {
            return 0f;
        }

        Double fxHj = ((CostItem) owner).getValueByName("ALL");
        if (fxHj == null) {
            return 0f;
        }
        if (NumberUtil.doubleIsZero(fxHj)) {
            return 0f;
        }
        return caption.getTotal() / fxHj;
    }


    @Override
    protected String[] getProperties() {
        // Supplies no property-name array for this converter.
        return null;
    }

}
