/*
 * Writes and reads 专业工程 captions for the V1.2 bid format. On export it adds the ZBMBMC template
 * name, stores the caption id in TZSY, and writes fixed placeholder child nodes for the
 * total-method and step-method layouts. On import it builds captions from the SpecListing and
 * business type that earlier steps put in the unmarshalling context. It then hands child parsing
 * to the inherited grouped-listing or step-cost readers.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17.BidCaptionConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 1vs1，专业工程写对象与待转换xml编写，V1_2对象有zbTempName字段，待转换是ZBMBMC字段
 */
public class BidCaptionConverter17V1_2 extends BidCaptionConverter17 {
    public BidCaptionConverter17V1_2(ConvertConfig config) {
        super(config);
    }

    // V1_2增加导出"招标模板名称"属性zbtempName
    @Override
    protected void writeFBAttr(HierarchicalStreamWriter writer, Caption caption, Project project) {
        super.writeFBAttr(writer, caption, project);
        writerStr(writer, "ZBMBMC", caption.getZbTempName());
    }

    // 1vs1,写待转换xml '特征说明'元素，保存caption的id
    @Override
    protected void writeTZSY(HierarchicalStreamWriter writer, Caption caption) {
        // The caption's numeric id takes the place of any description text; for example, id 42 is
        // written as "42".
        writerStr(writer, "TZSY", String.valueOf(caption.getId()));
    }

    /**
     * 写合计法费用项目
     * 
     * @param writer
     * @param context
     * @param caption
     * @param isQuotaPriceType
     */
    @Override
    protected void writeFXcaptionInCS(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            boolean isQuotaPriceType) {
        // -2 is passed as the precision to the total and cost-tab helpers. The FBGCFHJ value
        // itself is formatted with the project's Total precision for the caption's owner.
        int noUseOldDec = -2;
        wirteName(writer, caption);
        writerStr(writer, "ZBMBMC", caption.getZbTempName());
        // When only listings are exported, the total is written as 0 and not computed.
        if (config.isExportListing()) {
            writerStr(writer, "FBGCFHJ", "0");
        }
        else {
            Project project = (Project) caption.getRoot();
            int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
            writerDec(writer, "FBGCFHJ", getFXcaptionTotalInCS(caption, noUseOldDec), captionDec);
        }
        // 写空的取费条件、取费标准节点
        writer.startNode("QFTJ");
        writer.endNode();
        writer.startNode("QFBZ");
        writer.endNode();

        // DJCS holds one blank item whose shape follows the pricing type: a DEXM for quota
        // pricing, otherwise a QDXM. The caption's real measure costs go into ZJCS below.
        writer.startNode("DJCS");
        if (!isQuotaPriceType) {
            writeEmptyQDXM(writer);
        }
        else {
            writeEmptyDEXM(writer);
        }
        writer.endNode();
        writer.startNode("ZJCS");
        writeCostTabFromCaption(writer, context, caption, "ZJCSXM", noUseOldDec);
        writer.endNode();
    }

    // 步骤法
    @Override
    protected void writeCScaption(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing speclisting,
            Caption caption, boolean isQuotaPriceType) {
        wirteName(writer, caption);
        writerStr(writer, "FBGCFHJ", "0");// 合计法步骤法无此字段，亦空转换。
        writerStr(writer, "TZSY", "");// 合计法步骤法无此字段，亦空转换。
        // Unlike the total method, the step method writes real QFTJ and QFBZ from the spec listing
        // and writes the blank item directly, with no DJCS or ZJCS wrapper.
        writeQFTJAndQFBZ(writer, context, speclisting);

        if (!isQuotaPriceType) {
            writeEmptyQDXM(writer);
        }
        else {
            writeEmptyDEXM(writer);
        }
    }

    @Override
    protected void writeCSAttr(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            Project project, int noUseOldDec) {
        super.writeCSAttr(writer, context, caption, project, noUseOldDec);
        // An empty TZSY is added after the parent's measure attributes.
        writerStr(writer, "TZSY", "");
    }

    @Override
    protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
        // Blank QDXM nodes come from the shared V1.2 helper, which carries SBF, GF, SJ, GZNR and
        // ZYXM; writeEmptyQDXM below does not.
        BidConverterUtil17V1_2.writeBlankNode4QDXM(writer);
    }

    @Override
    protected void writeEmptyQDXM(HierarchicalStreamWriter writer) {
        // This is a placeholder bill item: texts are empty, amounts are 0, and only the fields
        // listed here are written.
        writer.startNode("QDXM");
        writerStr(writer, "XMBM", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", "0");

        // 清单的特征与计算规则
        writerStr(writer, "XMTZ", "");
        writerStr(writer, "JSGZ", "");

        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "FXF", "0");

        writerStr(writer, "LR", "0");

        writerStr(writer, "ZJFS", "");
        writerStr(writer, "ZBJSLB", "");
        writer.endNode();
    }

    /**
     * 待转换xml读取处理
     * 
     * @param reader
     * @param context
     * @return
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("FBGCMC");
        SpecListing specListing = (SpecListing) context.get("SPECLISTING_PROJECT");
        String businessType = (String) context.get("BUSINESS_TYPE");
        // Both context entries are required; without either one nothing is attached and the node
        // yields null.
        if (specListing == null || StringUtil.isStringEmptyOrNull(businessType)) {
            return null;
        }
        // A nameless node only carries the measure object's ZJCS section. For business type CS
        // backed by a StepCost, each ZJCS child is read into its cost tab and every other child is
        // skipped. Every nameless case returns null.
        if (name == null || "".equals(name)) {
            if ("CS".equals(businessType)) {
                IScript csObj = specListing.getObjectByName("CS");
                if (csObj instanceof StepCost) {
                    StepCost csCaption = (StepCost) csObj;
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        String nodeName = reader.getNodeName();
                        if ("ZJCS".equals(nodeName)) {
                            readZJCS(reader, csCaption.getCostTab());
                        }
                        reader.moveUp();
                    }
                }
            }
            return null;
        }

        Listing listing = null;
        BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);
        // The object named by the business type, such as FX or CS, owns the new caption, and the
        // ZBMBMC attribute becomes its template name.
        Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(name, owner);
        caption.setZbTempName(reader.getAttribute("ZBMBMC"));

        // Outside quota pricing, listing stays null and is passed on to either reader as null.
        if (CostItemUtil.isQuotaPricingType(specListing)){
            // 定额计价时添加默认清单
            listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(owner, caption);
        }
        // FX nodes are parsed as grouped listings; any other business type, CS included, goes
        // through the step-cost reader.
        if ("FX".equals(businessType)) { // 费用项目
            return readGrpListing(reader, specListing, context, caption, listing);
        }
        // 步骤法
        return readStepCost(reader, context, caption, listing);
    }
}
