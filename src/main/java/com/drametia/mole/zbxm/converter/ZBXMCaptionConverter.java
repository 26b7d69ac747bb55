/*
 * Writes caption nodes of the indicator-analysis XML through XStream, overriding the writeFX and
 * writeCS hooks of BidCaptionConverter17V1_2. Both hooks read the project survey's "计价方式" item.
 * When it equals "定额计价", children go to the inherited quota writers; otherwise listings and nested
 * captions are written in order. FBFX captions get a header, the QFTJ/QFBZ data of their spec
 * listing, then their children. CSFX captions get the same kind of header, a DJCS node with their
 * children and a ZJCS node with the ZJCSXM cost table rows, and other captions go to inherited
 * writers.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter17V1_2.BidCaptionConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 导出指标分析文件captionConverter类
 * 
 */
public class ZBXMCaptionConverter extends BidCaptionConverter17V1_2 {

    public ZBXMCaptionConverter(ConvertConfig config) {
        super(config);
    }

    /**
     * 写入Caption分析数据
     */
    @Override
    protected void writeFX(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        Caption caption = (Caption) obj;
        Project project = (Project) caption.getRoot();
        // 计价方式
        String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
        // This is an exact string comparison, so any other survey value takes the non-quota
        // branch.
        boolean isQuotaPriceType = costtype.equals("定额计价");
        SpecListing speclisting = getSpecListing(caption);

        // Captions for which isFBFX is false are written by the inherited writeCScaption with the
        // same spec listing and pricing flag.
        if (caption.isFBFX()) {
            writeFBAttr(writer, context, caption, project);
            writeQFTJAndQFBZ(writer, context, speclisting);
            writeFXChildren(writer, context, caption, isQuotaPriceType);
        } else {
            writeCScaption(writer, context, speclisting, caption, isQuotaPriceType);
        }
    }

    /**
     * Writes FBGCMC, FBGCFHJ, TZSY and ZBMBMC in that order. The total's precision is the "Total"
     * precision of the caption's owner, not of the caption itself.
     */
    private void writeFBAttr(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            Project project) {
        writerStr(writer, "FBGCMC", caption.getName());
        // 专用于计算小数位数
        int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
        writerDec(writer, "FBGCFHJ", getQFYTotal(context, caption), captionDec);
        writeTZSY(writer, caption);
        writerStr(writer, "ZBMBMC", caption.getZbTempName());
    }

    private void writeFXChildren(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            boolean isQuotaPriceType) {
        if (isQuotaPriceType) {
            // 写入DEGL
            writeFXquotas(writer, context, caption);
        } else {
            // 写入清单调整后的信息
            writeChildrenByListingPriceType(writer, context, caption);

        }
    }

    /**
     * 写入Caption措施数据
     */
    @Override
    protected void writeCS(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        Caption caption = (Caption) obj;
        Project project = (Project) caption.getRoot();
        // 计价方式
        String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
        boolean isQuotaPriceType = costtype.equals("定额计价");
        // Only captions with isCSFX get the DJCS/ZJCS layout; other captions go to
        // writeFXcaptionInCS.
        if (caption.isCSFX()) {
            // 专用于计算小数位数
            int dec = -2;
            writeCSAttr(writer, context, caption, project, dec);
            writeQFTJAndQFBZ(writer, context, getSpecListing(caption));
            // DJCS is closed before ZJCS opens, so the two are written as siblings under the
            // caption node.
            writer.startNode("DJCS");

            writeCSChildren(writer, context, caption, isQuotaPriceType);
            writer.endNode();

            writer.startNode("ZJCS");
            writeCostTabFromCaption(writer, context, caption, "ZJCSXM", dec);
            writer.endNode();
        } else
            writeFXcaptionInCS(writer, context, caption, isQuotaPriceType);
    }

    protected void writeCSAttr(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            Project project, int dec) {
        writerStr(writer, "FBGCMC", caption.getName());
        // 专用于计算小数位数
        int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
        writerDec(writer, "FBGCFHJ", getQFYTotal(context, caption), captionDec);// 分部工程/措特项的合计(全费用合计)
        // TZSY is always written empty here, whereas writeFBAttr passes it to writeTZSY.
        writerStr(writer, "TZSY", "");
    }

    /**
     * Writes one nodeName element per child of the table, or the empty-table form when the table
     * is null or has no children. Every child must be a CalcCostItem, because each is cast without
     * a check.
     */
    protected void writeCSCostTab(HierarchicalStreamWriter writer, CostTab costTab, Option opt, ConvertConfig config,
            String nodeName, int dec) {
        if (costTab != null && costTab.hasChildren()) {
            List<BaseItem> items = costTab.getChildren();
            for (BaseItem item : items) {
                CalcCostItem costitem = (CalcCostItem) item;
                writer.startNode(nodeName);
                writerStr(writer, "XH", costitem.getSno());
                writerStr(writer, "XMMC", getFeeName(config, opt, costitem));
                String baseExpression = costitem.getBaseExpression();
                // For XML types up to XML2016 in enum order, the base expression goes into JSJC.
                // For later types it goes into JSS, and JSJC holds the calculated base value at
                // precision dec.
                if (config.getXmlType().ordinal() <= XML_TYPE.XML2016.ordinal()) {
                    writerStr(writer, "JSJC", baseExpression);
                } else {
                    writerStr(writer, "JSS", baseExpression);
                    writerDec(writer, "JSJC", costitem.getBaseValue(), dec);
                }
                double rate = costitem.getRate();
                // A rate equal to 100 by sameDouble is written as 0, so 100 gives FL 0 while 12.5
                // stays 12.5. FL uses precision 3, and JE follows the config's full-cost flag.
                if (NumberUtil.sameDouble(rate, 100)) {
                    rate = 0;
                }
                writerDec(writer, "FL", rate, 3);
                writerDec(writer, "JE", getCalcCostItemTotal(costitem, config.isExportQFY()), dec);
                writer.endNode();
            }
        } else {
            writeEmptyCostTab(writer, config, nodeName);
        }
    }

    private void writeCSChildren(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption,
            boolean isQuotaPriceType) {
        if (isQuotaPriceType) {
            // 写入DEGL
            writeCSquotas(writer, context, caption);
        } else {
            // 写入清单调整后的信息
            writeChildrenByListingPriceType(writer, context, caption);
        }
    }

    /**
     * 写入清单调整后的信息
     */
    private void writeChildrenByListingPriceType(HierarchicalStreamWriter writer, MarshallingContext context,
            Caption caption) {
        // Reads getRelatedChildren. An empty or null list writes one blank QDXM node instead of
        // none. Nested captions recurse through writeCaption, listings become QDXM nodes, and any
        // other child type is skipped.
        List<BaseItem> children = caption.getRelatedChildren();
        if (CollectionUtil.isEmpty(children)) {
            writeBlankQDXM(writer);
            return;
        }
        for (BaseItem baseItem : children) {
            if (baseItem instanceof Caption) {
                writeCaption(writer, context, (Caption) baseItem);
            } else if (baseItem instanceof Listing) {
                writeObj(context, writer, "QDXM", baseItem);
            }
        }
    }

}
