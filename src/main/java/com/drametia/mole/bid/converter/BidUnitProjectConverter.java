/*
 * Exports one unit project to a bid XML fragment through an XStream Converter, and reads such a
 * fragment back into a new unit project. marshal writes the unit's header fields first, then its
 * itemised work, measures, other items, fees, tax and resource lists, always in a fixed node order
 * that depends on the configured XML type. Most sections are built by getTabByCode, which merges
 * the unit's cost tables into summary rows, and then by small writers that fill each node. marshal
 * also sets the instance fields totalDec, totalWithoutSBF and projectParam, and later writers read
 * them, so they must run after marshal has set them. unmarshal creates the unit through the shared
 * project controller, calls initRead, and then sends each known child node to a matching reader
 * that adds to or changes the unit's first spec listing.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.ContractorCostTabSum;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.DayWorkCostTabSum;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.GFCostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.InterimCostTabSum;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.ZYGCZGCostTabSum;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 招标单位工程xml转换类（单位工程节点）
 */
public class BidUnitProjectConverter extends BidAbstractConverter implements Converter {

    /**
     * The name that writeQTCostItemValue compares against the mapped fee name, so that this row's
     * JE is written even during a listing export. It is also the name given to the single row that
     * is built when no table rows exist but the ZYGCZGJHJ result is not zero.
     */
    private static final String ZYGCZGJ_NAME = "专业工程暂估价";
    /**
     * The only professional categories unmarshal accepts. Any ZYLB value that is empty or not in
     * this list is replaced by "土建" before the unit is created.
     */
    private static final List<String> SUPPORT_UNITS;

    static {
        SUPPORT_UNITS = CollectionUtil.createList(new String[]{"土建", "安装", "市政", "园林", "修缮", "装饰", "爆破", "市政维护", "构筑物", "仿古建筑", "古建筑保护修复"});
    }

    /**
     * Export settings read by almost every writer: the XML type, which decides node names and
     * which nodes appear, and the flags for listing, equipment-fee, quantity and price export.
     * writeZYGCZGJ changes the export-listing flag for a moment and then puts it back.
     */
    protected ConvertConfig config;

    /**
     * Set only in marshal, and only when the unit's root is a Project. It is used there to look up
     * the "Total" precision of this unit.
     */
    private IProjectParam projectParam;

    /**
     * Rule option for measure cost-table names. writeEmptyCs passes it to writeCSCostTab when a
     * unit-cost spec listing has no measure captions.
     */
    protected Option csTabOption;

    /**
     * Rule option used by the four-argument writeQTCostItemValue to turn each other-item row's
     * name and code into the exported fee name.
     */
    protected Option qtTabOption;

    /**
     * Rule option used by writeGFSubItem, through handleName, to name fee rows. getTabByCode also
     * passes it to trancFeeName for both the "QT" and the "GF" tables.
     */
    protected Option gfTabOption;

    /**
     * Rule option used to rename the summary rows of the unit cost node in
     * writeUnitProjectCostItemValue, and to name the tax row in writeSJCostItemValue.
     */
    protected Option zjhzTabOption;

    /**
     * Looks up the four name-mapping options once, by their fixed option names, so the writers
     * don't have to query the guide rule options for every row.
     */
    public BidUnitProjectConverter(ConvertConfig config) {
        this.config = config;
        this.csTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectCSCostTab");
        this.qtTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectQTCostTab");
        this.gfTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjecGFCostTab");
        this.zjhzTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectZJHZCostTab");
    }

    /**
     * Returns null. This converter writes every field by hand in marshal instead of using a
     * property list.
     */
    @Override
    protected String[] getProperties() {
        return null;
    }

    /**
     * 总造价（不含设备费）
     */
    protected double totalWithoutSBF = 0.00;
    /**
     * 总价精度
     */
    protected int totalDec = -2;

    /**
     * 将对象转换成xml格式
     *
     * @param source
     * @param writer
     * @param context
     */
    @SuppressWarnings("unchecked")
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

        // Clears the context flag that records whether a measure cost table has already been
        // exported. Converters called through context.convertAnother can then start from false for
        // this unit; writeCScaptions clears it again before it writes captions.
        context.put("CS_COSTTAB_EXPORTED", false);

        // The cast relies on canConvert, which accepts only the UnitProject class, so XStream only
        // sends UnitProject instances here.
        UnitProject unitproject = (UnitProject) source;

        // Precision handed to the section writers for row amounts. It is separate from totalDec,
        // which is used only for the unit totals.
        int dec = -2;
        // 总价精度
        IBaseItem root = unitproject.getRoot();
        // Only a Project root supplies precision settings. With any other root, totalDec keeps the
        // value it already holds, which is -2 on a new converter.
        if (root instanceof Project) {
            this.projectParam = ((Project) root).getProjectParam();
            this.totalDec = projectParam.getPrecision(unitproject, "Total");
        }
        // The bid total of the unit, rounded to totalDec. writeDWGCZJInfo and the "合计" row of
        // writeUnitProjectCostItemValue both write this value as JE.
        this.totalWithoutSBF = FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unitproject), this.totalDec);

        // For XML types older than XML2016, the equipment fee is subtracted from the total unless
        // the configuration asks for it to be exported. For example, a total of 1,000,000 with
        // 200,000 of equipment fee gives 800,000 before rounding.
        if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()) {
            // 总价中不包含设备费
            double sbfhj = this.getAllSBF(unitproject);
            if (!config.isExportSBF()) {
                this.totalWithoutSBF = FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unitproject) - sbfhj, this.totalDec);
            }
        }

        // Header fields are written in this fixed order: XH, DWGCMC, then JE, AQWMF and GF, then
        // ZYLB, JGXXSY and TZSY.
        this.writeXH(writer, unitproject);// 序号

        // 单位工程名称
        this.writerStr(writer, "DWGCMC", unitproject.getName());
        // A listing-only export writes the three header amounts as literal "0" and never reads the
        // computed totals.
        if (config.isExportListing()) {
            // 工程总金额
            this.writerStr(writer, "JE", "0");
            // 安全文明费
            this.writerStr(writer, "AQWMF", "0");
            // 规费
            this.writerStr(writer, "GF", "0");
        } else {
            // 工程总金额
            this.writeDWGCZJInfo(writer, unitproject);
        }

        // 专业类别
        if (unitproject.getCondSet() != null) {
            // Turns the unit's "单位工程类别" condition value into the exported ZYLB value through the
            // P2G_ZYLB rule option. unmarshal does the reverse through G2P_ZYLB.
            this.writerStr(writer, "ZYLB", BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),
                    "P2G_ZYLB", unitproject.getCondSet().getCondValue("单位工程类别")));
        } else {
            // If the unit has no condition set, an empty ZYLB is still written so that the node is
            // present.
            this.writerStr(writer, "ZYLB", "");
        }

        // 价格信息索引
        this.writerStr(writer, "JGXXSY", this.ordinalStrOfMonCode(unitproject));
        // 投资索引

        writeTZSY(writer, unitproject);

        // 导出期间临时开启REPORT_FEE_CODE_AUTO，结束后恢复
        boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
        // Forces REPORT_FEE_CODE_AUTO on while the fee sections below are written. The previous
        // value is saved in autoCode and put back as the last step of marshal.
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", true);

        // 单位工程费
        writeUnitProjectCostItemValue(writer, "DWGCF", unitproject, context, dec);


        // With no spec listings, placeholder FBFX and CSXM nodes are written. Their form depends
        // on whether the root project uses quota pricing; a non-Project root counts as not quota
        // pricing.
        List<BaseItem> items = unitproject.getChildren();
        if (items == null || items.isEmpty()) {

            // Defaults to false, so a unit whose root is not a Project gets the non-quota
            // placeholder form.
            boolean quotaPriceType = false;
            if (root instanceof Project) {
                quotaPriceType = ((Project) root).isQuotaPricingType();
            }

            BidConverterUtil.writeBlankNode4FBFX(writer, quotaPriceType);
            BidConverterUtil.writeBlankNode4CSXM(writer, config, quotaPriceType);
        } else {
            // 分部分项
            writer.startNode("FBFX");
            // The first child decides how both FBFX and CSXM are written; see writeFBFXs and
            // writeCSXMs.
            this.writeFBFXs(writer, context, items);
            writer.endNode();

            // 措施项目
            writer.startNode("CSXM");
            // Written right after FBFX, with the same children list and the same first-child rule.
            this.writeCSXMs(writer, context, items);
            writer.endNode();

        }

        // 其他项目
        writer.startNode("QTXM");

        // 其他费用
        this.writeQTCostItemValue(writer, "QTFY", "QTFYZC", "QT", unitproject, dec);

        // 暂列金额
        this.writeQTCostItemValue(writer, "ZLJ", "ZLJZC", "ZLJE", unitproject, dec);

        // 计日工
        this.writeJRGCostItem(writer, "JRG", unitproject, dec);

        // 总承包服务费
        this.writeZCBCostItemValue(writer, "ZCBF", unitproject, dec);

        // 专业工程暂估价
        this.writeZYGCZGJ(writer, unitproject, dec);

        // Closes QTXM. The five other-item nodes inside it are always written in this order, and
        // each writer emits a blank node when it has no data.
        writer.endNode();

        // Sequence number of the tax row. It starts at 1 and is raised once before the tax row,
        // plus once more when an XML2011 labour price-difference node comes first. So SJ gets XH
        // "2" normally and "3" under XML2011.
        int sNo = 1;
        // 规费项目
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            // From XML2016 on, fee sub-rows are nested as XMZC under their parent row. Older types
            // write flat GFXM rows.
            this.writeGuid16GFCostItemValue(writer, "GF", unitproject, dec);
        } else {
            this.writeGFCostItemValue(writer, "GF", unitproject, dec);
        }

        // 人工价差的节点位置
        if (config.getXmlType() == XML_TYPE.XML2011) {
            // The labour price-difference node, whose XH is fixed at "2", takes the second slot,
            // which pushes the tax sequence number to 3.
            sNo += 1;
            this.writeRGJCNode(writer, unitproject, context);
        }

        // 税金项目
        sNo += 1;
        // Writes the tax row using the sequence number worked out above, which writeSJXMMX also
        // uses to number its child row.
        this.writeSJCostItemValue(writer, "SJ", unitproject, sNo, dec);

        // 专业材料设备
        if (config.getXmlType() == XML_TYPE.XML2016_v1_1) {
            // The ZYCLSB node, holding main materials and main equipment, is written only for
            // XML2016_v1_1.
            this.writeZYCLSB(writer, "ZYCLSB", unitproject);
        }

        // 人材机及设备表
        if (config.isExportListing()) {
            // For a listing export the RG, CL and JX lists are written through writeNode, while
            // the SB equipment node is still filled by writeSBNodes.
            writer.startNode("YSJG");
            this.writeNode(writer, "RG");
            this.writeNode(writer, "CL");
            this.writeNode(writer, "JX");
            writer.startNode("SB");
            // Equipment rows are written here even in a listing export. writeEquipments then
            // writes their prices and totals as "0".
            this.writeSBNodes(writer, unitproject);
            writer.endNode();
            writer.endNode();
        } else {
            // Outside a listing export, the full resource and equipment lists are written, with
            // quantities and prices for this unit.
            this.writeMaterialList(writer, "YSJG", unitproject);
        }

        // Restores REPORT_FEE_CODE_AUTO to the value it had before marshal started, so the change
        // stays local to this export.
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", autoCode);

    }

    /**
     * Writes the unit's header amounts. JE is the precomputed totalWithoutSBF, not a fresh total,
     * so marshal must have set it for this unit first.
     */
    protected void writeDWGCZJInfo(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // All three header amounts use totalDec, the project's "Total" precision, rather than the
        // dec value used for rows.
        this.writerDec(writer, "JE", this.totalWithoutSBF, this.totalDec);
        // The AQWMF value comes from the inherited getAQWMF for this unit.
        this.writerDec(writer, "AQWMF", this.getAQWMF(unitproject), this.totalDec);

        // GF comes from the unit's GFHJ value, the same value that the GF section writers use for
        // their JE.
        this.writerDec(writer, "GF", unitproject.getValueByName("GFHJ"), this.totalDec);
    }

    /**
     * 生成专业材料设备单,包括材料设备列表
     *
     * @param writer
     * @param nodeName
     * @param unitproject
     */
    private void writeZYCLSB(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
        // Builds ZYCL from this unit's main materials and ZYSB from its main equipment. Materials
        // are scanned project-wide, and those with zero quantity in this unit are skipped.
        writer.startNode(nodeName);
        Project project = (Project) unitproject.getRoot();
        List<Material> mainMatelist = new ArrayList<>();
        List<Equipment> mainSblist = new ArrayList<>();
        // The material list belongs to the whole project. Per-unit use is checked through
        // getAllQty with the unit id.
        List<BaseItem> matelist = project.getMaterialList().getChildren();
        long uid = unitproject.getId();

        if (matelist != null && !matelist.isEmpty()) {
            for (BaseItem bitem : matelist) {
                Material mate = (Material) bitem;
                // A material that this unit does not use has a zero quantity for its id, so it is
                // skipped.
                if (NumberUtil.doubleIsZero(mate.getAllQty(uid))) {
                    continue;
                }
                // Only main materials of the types C, Z, CB, CS, CZ and G are kept. These are the
                // same types that writeMaterialList puts under CL.
                if (mate.isMainMate()
                        && ("C".equals(mate.getRCJType()) || "Z".equals(mate.getRCJType())
                        || "CB".equals(mate.getRCJType()) || "CS".equals(mate.getRCJType())
                        || "CZ".equals(mate.getRCJType()) || "G".equals(mate.getRCJType()))) {
                    mainMatelist.add(mate);
                }
            }
        }
        EquipmentList equipmentList = project.getEquipmentList();
        // Equipment is taken in quota order for this unit. Only material-backed equipment whose
        // material is marked as main goes into ZYSB.
        List<Equipment> equipments = equipmentList.getEquipsByQuotaOrders(unitproject);
        if (!CollectionUtil.isEmpty(equipments)) {
            for (Equipment equip : equipments) {
                if (equip instanceof MateEquipment) {
                    MateEquipment mateEquipment = (MateEquipment) equip;
                    Material material = mateEquipment.getMaterial();
                    if (material.isMainMate()) {
                        mainSblist.add(equip);
                    }
                }
            }
        }

        // ZYCL and ZYSB are always opened and closed, so empty lists still give empty nodes.
        writer.startNode("ZYCL");
        if (!mainMatelist.isEmpty()) {
            for (Material mate : mainMatelist) {
                this.writeMaterialValue(writer, "CLXM ", mate, uid);
            }
        }
        writer.endNode();

        writer.startNode("ZYSB");
        if (!mainSblist.isEmpty()) {
            for (Equipment mateEquip : mainSblist) {
                // Each kept entry is a MateEquipment, because only those were added above, so the
                // cast holds.
                this.writeMainEquipmentValue(writer, "SBXM", (MateEquipment) mateEquip, uid);
            }
        }
        writer.endNode();
        writer.endNode();
    }

    /**
     * 写出专业工程暂估价
     *
     * @param writer
     * @param unitproject
     */
    protected void writeZYGCZGJ(HierarchicalStreamWriter writer, UnitProject unitproject, int dec) {
        // Returns without writing anything when the XML type's ordinal is below 2.
        if (config.getXmlType().ordinal() < 2) {
            return;
        }
        ValueSet resultValueSet = unitproject.getResultValueSet();
        Set<String> flags = resultValueSet.getFlags();
        // When the result flags exist but lack ZYGCZGJHJ, a blank ZYZGJ node with a blank ZYZGJZC
        // child is written. Null flags fall through to the full writer.
        if (flags != null && !flags.contains("ZYGCZGJHJ")) {
            writer.startNode("ZYZGJ");
            BidConverterUtil.writeBlankNode4QTFYZC(writer, config, "ZYZGJZC");
            writer.endNode();
        } else {
            // The export-listing flag is switched off while this section is written, so its
            // amounts are written even in a listing export. The original flag is put back right
            // after.
            boolean isExportListing = config.isExportListing();
            config.setExportListing(false);
            this.writeQTCostItemValue(writer, "ZYZGJ", "ZYZGJZC", "ZYGCZGJ", unitproject, dec);
            config.setExportListing(isExportListing);
        }
    }

    /**
     * 写出项目序号
     *
     * @param writer
     * @param unitproject
     */
    protected void writeXH(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // XH is the unit's 1-based position among its owner's children. For example, the third
        // unit gives "3". This assumes the owner is a BaseItem.
        this.writerStr(writer, "XH", String.valueOf(((BaseItem) unitproject.getOwner()).indexOf(unitproject) + 1));
    }

    @SuppressWarnings("unchecked")
    private void writeFBFXs(HierarchicalStreamWriter writer, MarshallingContext context, List<BaseItem> items) {

        // Only the first child is checked. If it is not unit-cost, every child is treated as a
        // SpecListing and its "FX" GrpListing is written as one FXGC. Otherwise only the captions
        // of the first spec listing are written.
        BaseItem firstSpecListing = items.get(0);

        if (!CostItemUtil.isUnitCost(firstSpecListing)) {
            for (BaseItem item : items) {
                SpecListing speclisting = (SpecListing) item;
                GrpListing grplisting = (GrpListing) speclisting.getObjectByName("FX");
                // writeObj hands each GrpListing to the registered converter inside an FXGC node.
                writeObj(context, writer, "FXGC", grplisting);
            }
            return;
        }

        if (firstSpecListing instanceof SpecListing) {
            // In unit-cost mode only the first spec listing is used; any further children are not
            // written.
            this.writeFXCaptions(context, writer, (SpecListing) firstSpecListing);
        }
    }

    private void writeCSXMs(HierarchicalStreamWriter writer, MarshallingContext context, List<BaseItem> items) {

        // Mirrors writeFBFXs for measures: non-unit-cost children give one CSFXGC per "CS"
        // StepCost, and unit-cost mode writes the first spec listing's measure captions.
        BaseItem firstSpecListing = items.get(0);

        if (!CostItemUtil.isUnitCost(firstSpecListing)) {
            for (BaseItem item : items) {
                SpecListing speclisting = (SpecListing) item;
                StepCost stepcost = (StepCost) speclisting.getObjectByName("CS");
                writeObj(context, writer, "CSFXGC", stepcost);
            }
            return;
        }

        if (firstSpecListing instanceof SpecListing) {
            this.writeCScaptions(context, writer, (SpecListing) firstSpecListing);
        }
    }

    // 写出分部分项清单XM
    private void writeFXCaptions(MarshallingContext context, HierarchicalStreamWriter writer, SpecListing specListing) {

        // BUSINESS_TYPE "FX" is put in the context before the caption converters run, so they know
        // they are writing itemised-work captions and not measure captions.
        context.put("BUSINESS_TYPE", "FX");
        List<Caption> captions = this.getSpecListingFXCaptions(specListing);
        // A spec listing with no captions still gets one placeholder FXGC node, so FBFX is never
        // empty.
        if (CollectionUtil.isEmpty(captions)) {
            // 费用项目为空
            this.writeEmptyFx(writer, specListing);
            return;
        }

        for (Caption caption : captions) {
            writer.startNode("FXGC");
            context.convertAnother(caption);
            writer.endNode();
        }
    }

    /**
     * Writes the FXGC placeholder: an empty name, a zero amount, one empty item block and empty
     * QFTJ and QFBZ nodes.
     */
    private void writeEmptyFx(HierarchicalStreamWriter writer, SpecListing specListing) {
        writer.startNode("FXGC");
        this.writerStr(writer, "FXGCMC", "");
        this.writerStr(writer, "GCZJ", "0");
        // Non-quota pricing gets a QDXM item placeholder, and quota pricing gets a DEXM
        // placeholder.
        if (!CostItemUtil.isQuotaPricingType(specListing)) {
            writeEmptyQDXM(writer);
        } else {
            writeEmptyDEXM(writer);
        }
        writer.startNode("QFTJ");
        writer.endNode();
        writer.startNode("QFBZ");
        writer.endNode();
        writer.endNode();
    }

    private void writeEmptyQDXM(HierarchicalStreamWriter writer) {
        // Placeholder QDXM with every text field empty and every amount "0". writeEmptyFx and
        // writeEmptyCs both use it.
        writer.startNode("QDXM");
        this.writerStr(writer, "XMBM", "");
        this.writerStr(writer, "XMMC", "");
        this.writerStr(writer, "JLDW", "");
        this.writerStr(writer, "GCSL", "0");
        this.writerStr(writer, "ZHDJ", "0");
        this.writerStr(writer, "HJ", "0");
        this.writerStr(writer, "GCNR", "");
        this.writerStr(writer, "XMTZ", "");
        this.writerStr(writer, "JSGZ", "");
        this.writerStr(writer, "RGF", "0");
        this.writerStr(writer, "CLF", "0");
        this.writerStr(writer, "JXF", "0");
        this.writerStr(writer, "QGF", "0");
        this.writerStr(writer, "FXF", "0");
        this.writerStr(writer, "LR", "0");
        this.writerStr(writer, "ZJFS", "");
        writer.endNode();
    }

    private void writeEmptyDEXM(HierarchicalStreamWriter writer) {
        // Placeholder DEXM. It holds one empty XHL under DEXHL and one empty FYXM under ZHDJZC, so
        // each nested level exists once.
        writer.startNode("DEXM");
        this.writerStr(writer, "DEBH", "");
        this.writerStr(writer, "XMMC", "");
        this.writerStr(writer, "JLDW", "");
        this.writerStr(writer, "GCSL", "0");
        this.writerStr(writer, "ZHDJ", "0");
        this.writerStr(writer, "HJ", "0");
        this.writerStr(writer, "QFLB", "");
        this.writerStr(writer, "JSGD", "");
        this.writerStr(writer, "HSJL", "");
        this.writerStr(writer, "RGF", "0");
        this.writerStr(writer, "CLF", "0");
        this.writerStr(writer, "JXF", "0");
        this.writerStr(writer, "QGF", "0");
        this.writerStr(writer, "FXF", "0");
        this.writerStr(writer, "LR", "0");
        writer.startNode("DEXHL");
        writer.startNode("XHL");
        this.writerStr(writer, "BH", "");
        this.writerStr(writer, "YBH", "");
        this.writerStr(writer, "MC", "");
        this.writerStr(writer, "GG", "");
        this.writerStr(writer, "DW", "");
        this.writerStr(writer, "SL", "0");
        this.writerStr(writer, "DJ", "0");
        this.writerStr(writer, "LB", "");
        this.writerStr(writer, "GYFS", "");
        // ZYCL is written as "false" instead of left empty because the field must have a value.
        this.writerStr(writer, "ZYCL", "false");//必填字段
        writer.endNode();
        writer.endNode();
        writer.startNode("ZHDJZC");
        this.writerStr(writer, "BZ", "");
        writer.startNode("FYXM");
        this.writerStr(writer, "XH", "");
        this.writerStr(writer, "XMMC", "");
        this.writerStr(writer, "FL", "0");
        this.writerStr(writer, "JE", "0");
        this.writerStr(writer, "JSBF", "");
        this.writerStr(writer, "AQWMF", "0");
        this.writerStr(writer, "GF", "0");
        writer.endNode();
        writer.endNode();
        writer.endNode();
    }

    // 获取分部分项清单下的分部分项工程
    private List<Caption> getSpecListingFXCaptions(SpecListing specListing) {

        List<Caption> captions = new ArrayList<Caption>();

        // Takes the spec listing's "FX" group listing and keeps only the Caption entries that
        // CalcUtil.getItems returns at level 0.
        GrpListing grplisting = (GrpListing) specListing.getObjectByName("FX");

        // filterAndCastToType drops entries that are not Captions, so the result may be shorter
        // than the item list.
        List<Caption> fxCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
        if (!CollectionUtil.isEmpty(fxCaptions)) {
            captions.addAll(fxCaptions);
        }

        return captions;
    }

    // 获取措施项目清单下的措施项目
    private List<Caption> getSpecListingCSCaptions(SpecListing specListing, Map<Caption, Caption> map) {
        // Same approach for measures: the "CS" StepCost items at level 0, filtered to Captions.
        // The map parameter is not read.
        List<Caption> captions = new ArrayList<Caption>();
        StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
        List<Caption> csCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(stepCost, 0), Caption.class);
        if (!CollectionUtil.isEmpty(csCaptions)) {
            captions.addAll(csCaptions);
        }
        return captions;
    }

    // 写出措施项目清单XM
    private void writeCScaptions(MarshallingContext context, HierarchicalStreamWriter writer, SpecListing specListing) {

        // BUSINESS_TYPE "CS" tells the caption converters they are writing measures, and the
        // export flag is cleared again before any caption is written.
        context.put("BUSINESS_TYPE", "CS");
        context.put("CS_COSTTAB_EXPORTED", false);


        Map<Caption, Caption> map = new HashMap<Caption, Caption>();
        List<Caption> captions = this.getSpecListingCSCaptions(specListing, map);
        // With no measure captions, one placeholder CSFXGC is written instead; see writeEmptyCs.
        if (CollectionUtil.isEmpty(captions)) {
            // 措施项目为空
            this.writeEmptyCs(writer, specListing);
            return;
        }

        for (Caption caption : captions) {
            writer.startNode("CSFXGC");
            context.convertAnother(caption);
            writer.endNode();
        }
    }

    private void writeEmptyCs(HierarchicalStreamWriter writer, SpecListing specListing) {

        // Placeholder CSFXGC. In unit-cost mode it still carries the real total and rows of the
        // measure cost table; otherwise it holds only empty nodes.
        writer.startNode("CSFXGC");
        this.writerStr(writer, "FXGCMC", "");
        StepCost stepCost = (StepCost) specListing.getObjectByName("CS");

        // For a unit-cost spec listing, GCZJ is the measure cost table's total, written with -2 as
        // the precision argument.
        if (CostItemUtil.isUnitCost(specListing)) {
            this.writerDec(writer, "GCZJ", stepCost.getCostTab().getTotal(), -2);
        } else {
            this.writerStr(writer, "GCZJ", "0");
        }

        // 定额措施清单
        String csqdNodeName = "DECS";
        // The node name depends on the XML type: DECS for types before XML2016, DJCS from XML2016
        // on.
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            csqdNodeName = "DJCS";
        }
        writer.startNode(csqdNodeName);
        if (!CostItemUtil.isQuotaPricingType(specListing)) {
            writeEmptyQDXM(writer);
        } else {
            writeEmptyDEXM(writer);
        }
        writer.endNode();

        // 分类措施项目
        String csCostNodeName = "FLCS";
        String csCostSubNodeName = "FLCSJL";
        // The cost node and row names also depend on the XML type: FLCS and FLCSJL before XML2016,
        // ZJCS and ZJCSXM from XML2016 on.
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            csCostNodeName = "ZJCS";
            csCostSubNodeName = "ZJCSXM";
        }
        writer.startNode(csCostNodeName);
        if (CostItemUtil.isUnitCost(specListing)) {
            // Writes the real measure cost-table rows, named through csTabOption. Non-unit-cost
            // listings get an empty cost table under the same node name.
            this.writeCSCostTab(writer, stepCost.getCostTab(), csTabOption, config, csCostSubNodeName, -2);
        } else {
            this.writeEmptyCostTab(writer, config, csCostSubNodeName);
        }
        writer.endNode();

        // 清费条件
        writer.startNode("QFTJ");
        writer.endNode();

        // 清费标准
        writer.startNode("QFBZ");
        writer.endNode();

        writer.endNode();
    }

    /**
     * 构造价格信息索引序号
     *
     * @param unitProject
     * @return
     */
    private String ordinalStrOfMonCode(UnitProject unitProject) {
        // Turns the unit's comma-separated price-file names into their sorted 1-based positions in
        // the project's price-file list. For example, "B,A" with the list [A, B, C] gives "1,2".
        String monCodes = unitProject.getMonCodes();
        if (StringUtil.isStringEmptyOrNull(monCodes)) {
            return "";
        }

        if (unitProject.getRoot() instanceof Project) {
            Project project = (Project) unitProject.getRoot();

            List<MonFile> monList = project.getMaterialList().getMpriceSrcs().getMonFileList();
            // Names that are not in the list are dropped. If none match, the result is an empty
            // string.
            String[] codes = monCodes.split(",");
            StringBuilder builder = new StringBuilder();
            List<Integer> indexs = new ArrayList<Integer>();
            for (String code : codes) {
                int index = this.findIndexOfMoncodes(monList, code);
                if (index != -1) {
                    indexs.add(index);
                }
            }
            if (CollectionUtil.isEmpty(indexs)) {
                return "";
            }
            // The positions are sorted, so the output order does not follow the order of the names
            // in monCodes.
            Collections.sort(indexs);
            for (Integer index : indexs) {
                builder.append(index + ",");
            }
            String temp = builder.toString();
            // The builder always ends with a comma when at least one position was added, so this
            // cuts off that final comma. The else branch returns "" only if that were not the
            // case.
            if (temp.endsWith(",")) {
                return temp.substring(0, temp.length() - 1);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns the 1-based position of the first price file whose name equals the code. It returns
     * -1 when the list is empty or nothing matches.
     */
    private int findIndexOfMoncodes(List<MonFile> monList, String code) {
        if (CollectionUtil.isEmpty(monList)) {
            return -1;
        }
        for (int i = 0; i < monList.size(); i++) {
            if (monList.get(i).getName().equals(code)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * 写出投资索引
     *
     * @param writer
     * @param unitproject
     */
    protected void writeTZSY(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // TZSY is always written as an empty string here. Subclasses can override this method to
        // supply a value.
        this.writerStr(writer, "TZSY", "");
    }


    /**
     * 生成人工费价差节点。
     * <p>单位工程无子项时写出空节点。
     *
     * @param writer
     * @param unit
     * @param context
     */
    private void writeRGJCNode(HierarchicalStreamWriter writer, UnitProject unit, MarshallingContext context) {
        // A unit with no children gets the blank labour price-difference node and nothing else.
        if (!unit.hasChildren()) {
            BidConverterUtil.writeBlankNode4RGFJC(writer);
            return;
        }
        final RGPriceDiffSum rgPriceDiffSum = unit.getRGPriceDiffSum();

        RGPriceDiffSum rgJCSum = null;
        // A missing price-difference sum is replaced by a new, empty one, so the code below can
        // read its children without a null check.
        if (rgPriceDiffSum == null) {
            rgJCSum = new RGPriceDiffSum();
        } else {
            rgJCSum = rgPriceDiffSum;
        }

        writer.startNode("RGFJC");

        // The parent row's XH is fixed at "2", the slot marshal reserves under XML2011. Child rows
        // are numbered "2.1", "2.2", and so on.
        this.writerStr(writer, "XH", "2");
        this.writerStr(writer, "XMMC", "人工费价差");
        this.writerStr(writer, "JSJC", "0");
        this.writerStr(writer, "FL", "0");
        boolean isExportListing = config.isExportListing();
        if (isExportListing) {
            this.writerStr(writer, "JE", "0");
        } else {
            // JE is the sum of the children's totals (see calcTotal), written with -2 as the
            // precision argument.
            double total = this.calcTotal(rgJCSum);
            this.writerDec(writer, "JE", total, -2);
        }

        List<RGPriceDiffSumItem> items = TypeCastUtil.filterAndCastToType(rgJCSum.getChildren(), RGPriceDiffSumItem.class);
        // With no price-difference rows, one empty RGFJCXM placeholder is written so the node is
        // not empty.
        if (items == null || items.isEmpty()) {
            writer.startNode("RGFJCXM");
            this.writerStr(writer, "XH", "");
            this.writerStr(writer, "XMMC", "");
            this.writerStr(writer, "JSJC", "0");
            this.writerStr(writer, "FL", "0");
            this.writerStr(writer, "JE", "0");
            writer.endNode();
        } else {
            int index = 1;
            for (RGPriceDiffSumItem item : items) {
                writer.startNode("RGFJCXM");
                this.writerStr(writer, "XH", "2." + String.valueOf(index));
                this.writerStr(writer, "XMMC", item.getName());
                // JSJC carries the item's base value in every case; only FL and JE are zeroed for
                // a listing export.
                this.writerDec(writer, "JSJC", item.getBase(), 2);
                if (isExportListing) {
                    this.writerStr(writer, "FL", "0");
                    this.writerStr(writer, "JE", "0");
                } else {
                    this.writerDec(writer, "FL", item.getPrice(), 3);
                    this.writerDec(writer, "JE", item.getTotal(), 2);
                }
                writer.endNode();
                index++;
            }
        }

        writer.endNode();

    }

    /**
     * Adds up getTotal of the direct children that are CostItems and skips other child types. It
     * returns 0 for a null sum or a sum with no children.
     */
    private double calcTotal(RGPriceDiffSum rgPriceDiffSum) {
        if (rgPriceDiffSum == null || !rgPriceDiffSum.hasChildren()) {
            return 0;
        }

        List<BaseItem> children = rgPriceDiffSum.getChildren();

        double total = 0.0;
        for (BaseItem child : children) {
            if (!(child instanceof CostItem)) {
                continue;
            }
            CostItem ci = (CostItem) child;
            total += (ci.getTotal());
        }
        return total;
    }


    /**
     * 单位工程费
     *
     * @param writer
     * @param nodeName
     * @param unitproject
     * @param context
     */
    public void writeUnitProjectCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject,
                                              MarshallingContext context, int dec) {
        // Builds the "ZJHZ" summary rows, drops the rows named "按企业核定类别" under an XM cost quota,
        // and writes the rest as FYXM rows under the node named nodeName. With no rows it writes
        // the blank DWGCF node.
        List<BaseItem> sumItems = this.getTabByCode(unitproject, "ZJHZ");
        filterZJHZQYItems(unitproject, sumItems);

        if (sumItems != null && !sumItems.isEmpty()) {
            writer.startNode(nodeName);
            // Renames every summary row in place through zjhzTabOption before anything is written,
            // so the names written below are already the mapped fee names.
            this.procCostSumItemName(sumItems, this.zjhzTabOption);

            int exportCnt = 0;
            // The index i is also moved forward inside the loop when sub-rows are used up. For
            // example, rows with sequence numbers 1, 2, 2.1, 2.2, 3: at row 2 the inner loop
            // writes 2.1 and 2.2 as FYXMZC children, and i moves ahead so the outer loop goes on
            // at 3.
            for (int i = 0; i <= sumItems.size() - 1; i++) {
                CostTabSum sumItem = (CostTabSum) sumItems.get(i);

                // 2016以前版本不导出设备费时跳过设备费项
                if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()
                        && StringUtil.getStringWetherNull(sumItem.getName()).contains("设备") && !config.isExportSBF()) {
                    // For XML types before XML2016, a row whose name contains "设备" is skipped when
                    // the equipment fee is not exported. This matches removing it from
                    // totalWithoutSBF.
                    continue;
                }
                // The total row is found by the code "ZJHZ" or the name "合计". It is written only
                // for XML types before XML2016_v1_1, with JE taken from totalWithoutSBF rather
                // than from the row itself.
                if ("ZJHZ".equalsIgnoreCase(sumItem.getCode()) || "合计".equals(sumItem.getName())) {
                    if (config.getXmlType().ordinal() < XML_TYPE.XML2016_v1_1.ordinal()) {
                        exportCnt++;
                        writer.startNode("FYXM");
                        this.writerStr(writer, "XH", sumItem.getSno());
                        this.writerStr(writer, "XMMC", "合计");
                        this.writerStr(writer, "FL", "0");
                        if (config.isExportListing()) {
                            this.writerDec(writer, "JE", 0.00, this.totalDec);
                        } else {
                            this.writerDec(writer, "JE", this.totalWithoutSBF, this.totalDec);
                        }
                        // The base expression is written without its equipment-fee codes when
                        // equipment fees are not exported; see removeSBFExp.
                        this.writerStr(writer, "JSBF", this.removeSBFExp(sumItem.getBaseExpression()));
                        this.writerStr(writer, "AQWMF", "0");
                        this.writerStr(writer, "GF", "0");
                        writer.endNode();
                    }
                } else {
                    exportCnt++;
                    writer.startNode("FYXM");
                    // An ordinary row is written by its own converter. FYXM is left open so that
                    // child FYXMZC rows can be added below it.
                    context.convertAnother(sumItem);

                    // An "FXHJ" row gets one child for each unit-cost caption, or one per spec
                    // listing otherwise. Children are numbered as the parent's sequence number, a
                    // dot and a running j that continues across spec listings. For example, a row
                    // "1" with two captions gives "1.1" and "1.2".
                    if (sumItem.getCode().equals("FXHJ")) {
                        List<BaseItem> items = unitproject.getChildren();
                        if (!CollectionUtil.isEmpty(items)) {
                            int j = 1;
                            for (BaseItem item : items) {
                                SpecListing speclisting = (SpecListing) item;
                                GrpListing grplisting = (GrpListing) speclisting.getObjectByName("FX");
                                // A spec listing without an "FX" group listing adds no child and
                                // does not use up a j number.
                                if (grplisting == null) {
                                    continue;
                                }
                                if (CostItemUtil.isUnitCost(grplisting)) {
                                    List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
                                    if (CollectionUtil.isEmpty(captions)) {
                                        continue;
                                    }
                                    for (Caption caption : captions) {
                                        exportCnt++;
                                        writer.startNode("FYXMZC");
                                        this.writerStr(writer, "XH", sumItem.getSno() + "." + String.valueOf(j++));
                                        this.writerStr(writer, "XMMC", caption.getName());
                                        this.writerStr(writer, "FL", "0");
                                        if (config.isExportListing()) {
                                            this.writerStr(writer, "JE", "0");
                                        } else {
                                            this.writerDec(writer, "JE", caption.getTotal(), dec);
                                        }
                                        this.writerStr(writer, "JSBF", "");
                                        this.writerStr(writer, "AQWMF", "0");
                                        this.writerStr(writer, "GF", "0");
                                        writer.endNode();
                                    }
                                } else {
                                    exportCnt++;
                                    writer.startNode("FYXMZC");
                                    this.writerStr(writer, "XH", sumItem.getSno() + "." + String.valueOf(j++));
                                    this.writerStr(writer, "XMMC", speclisting.getName());
                                    this.writerStr(writer, "FL", "0");
                                    if (config.isExportListing()) {
                                        this.writerStr(writer, "JE", "0");
                                    } else {
                                        this.writerDec(writer, "JE", grplisting.getTotal(), dec);
                                    }
                                    this.writerStr(writer, "JSBF", "");
                                    this.writerStr(writer, "AQWMF", "0");
                                    this.writerStr(writer, "GF", "0");
                                    writer.endNode();
                                }
                            }
                        }
                    } else {
                        // Any other row takes the following rows whose sequence number contains a
                        // dot as FYXMZC children. It stops at the first row without a dot or at
                        // the end of the list.
                        if (i + 1 < sumItems.size()) {
                            BaseItem nextitem = sumItems.get(i + 1);
                            while (nextitem != null && isSubSum(nextitem)) {
                                this.writeObj(context, writer, "FYXMZC", (CostTabSum) nextitem);
                                i++;
                                if (i + 1 >= sumItems.size()) {
                                    break;
                                }

                                nextitem = sumItems.get(i + 1);
                            }
                        }
                    }
                    writer.endNode();
                }
            }

            // If every row was skipped, a blank FYXM row is written so that the node is not empty.
            if (exportCnt == 0) {
                BidConverterUtil.writeBlankNode4FYXM(writer);
            }
            writer.endNode();

        } else {
            BidConverterUtil.writeBlankNode4DWGCF(writer);
        }
    }

    /**
     * Replaces each summary row's name, in place, with the fee name that the option maps from the
     * row's name and code. Later reads of these rows see the new names.
     */
    protected void procCostSumItemName(List<BaseItem> sumItems, Option opt) {
        for (int i = 0; i <= sumItems.size() - 1; i++) {
            CostTabSum sumItem = (CostTabSum) sumItems.get(i);
            String name = getFeeName(this.config, opt, sumItem.getName(), sumItem.getCode());
            sumItem.setName(name);
        }
    }


    /**
     * 去除表达式中的设备费
     *
     * @param expr
     * @return
     */
    protected String removeSBFExp(String expr) {
        // Returns the expression unchanged when it is empty or when equipment fees are exported.
        if (StringUtil.isStringEmptyOrNull(expr) || config.isExportSBF()) {
            return expr;
        }
        // Each equipment-fee code is removed either where it is a leading term followed by "+", or
        // where it follows a "+". For a code C, "C+RGF+CLF" becomes "RGF+CLF" and "RGF+C+CLF"
        // becomes "RGF+CLF". The code is put into a regular expression as it stands.
        Set<String> codes = CostItemUtil.getSBFCodes();
        for (String code : codes) {
            expr = expr.replaceAll(String.format("^%s%s", code, "\\+"), "");
            expr = expr.replaceAll(String.format("%s%s", "\\+", code), "");
        }
        return expr;
    }

    /**
     * 过滤掉按企业核定类别的项目
     *
     * @param sumItems
     */
    protected void filterZJHZQYItems(UnitProject unitproject, List<BaseItem> sumItems) {
        // Changes the list in place, and only for units that use an XM cost quota. Each removed
        // row's name contains "按企业核定类别"; other units keep all their rows.
        if (CollectionUtil.isEmpty(sumItems)) {
            return;
        }
        if (!CostQuotaUtil.isXMCostQuota(unitproject)) {
            return;
        }

        // An Iterator is used so that rows can be removed during the scan without a
        // ConcurrentModificationException.
        Iterator<BaseItem> iterator = sumItems.iterator();
        while (iterator.hasNext()) {
            BaseItem child = iterator.next();
            if (child instanceof CostTabSum) {
                CostTabSum sum = (CostTabSum) child;
                String name = StringUtil.getStringWetherNull(sum.getName());
                if (name.contains("按企业核定类别")) {
                    iterator.remove();
                }
            } else if (child instanceof FBJCostTabSum) {
                FBJCostTabSum sum = (FBJCostTabSum) child;
                String name = StringUtil.getStringWetherNull(sum.getName());
                if (name.contains("按企业核定类别")) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A row counts as a sub-row when its sequence number contains a dot, such as "2.1". A null
     * sequence number counts as a top-level row.
     */
    private boolean isSubSum(BaseItem nextitem) {
        String sno = ((CostTabSum) nextitem).getSno();
        if (sno != null && sno.indexOf(".") >= 0) {
            return true;

        }
        return false;
    }

    /**
     * 其他项目清单中：其他费用/暂列金/暂估价
     */
    private void writeQTCostItemValue(HierarchicalStreamWriter writer, String nodeName, Object obj, int dec) {
        // Writes one other-item row. A null item writes nothing.
        if (obj == null) {
            return;
        }
        CostTabSum costitem = (CostTabSum) obj;
        writer.startNode(nodeName);
        this.writerStr(writer, "XH", costitem.getSno());
        // XMMC is the mapped fee name. It is also compared with the professional estimate name to
        // decide whether the amount must be written.
        String feeName = this.getFeeName(this.config, this.qtTabOption, costitem.getName(), costitem.getCode());
        this.writerStr(writer, "XMMC", feeName);
        // JLDW is written only for XML types before XML2016.
        if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()) {
            this.writerStr(writer, "JLDW", costitem.getUnit());
        }
        // A row whose mapped name is "专业工程暂估价" always gets its amount. Every other row gets "0" in
        // a listing export.
        if (ZYGCZGJ_NAME.equals(feeName)) {
            // 专业工程暂估价始终导出金额
            this.writerDec(writer, "JE", costitem.getTotal(), dec);
        } else {
            if (config.isExportListing()) {
                this.writerStr(writer, "JE", "0");
            } else {
                this.writerDec(writer, "JE", costitem.getTotal(), dec);
            }
        }
        // From XML2016 on, BZ is written only inside QTFYZC rows; other row types end after JE.
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal() && !"QTFYZC".equals(nodeName)) {
            writer.endNode();
            return;
        }

        this.writerStr(writer, "BZ", costitem.getRemark());
        writer.endNode();
    }

    /**
     * Writes one other-item section from the summary rows of the table code. It skips the "合计"
     * row, and it writes a blank child row when every row was skipped.
     */
    private void writeQTCostItemValue(HierarchicalStreamWriter writer, String nodeName, String childnodeName, String tabCode, UnitProject unitProject, int dec) {
        List<BaseItem> items = this.getTabByCode(unitProject, tabCode);
        Project project = (Project) unitProject.getRoot();
        // The "编制类型" survey value is read and handed to isDZControlDisExport with each row. An
        // empty string is used when the survey has no such item.
        SurveyItem bzlxItem = project.getSurvey().getItemByName("编制类型");
        String bzlx = bzlxItem == null ? "" : bzlxItem.getValue();
        if (!CollectionUtil.isEmpty(items)) {
            writer.startNode(nodeName);
            int i = 0;
            int exportCnt = 0;
            for (BaseItem item : items) {
                CostTabSum ctSum = (CostTabSum) item;
                if (StringUtil.sameStr("合计", ctSum.getName()) || this.isDZControlDisExport(ctSum, bzlx, tabCode)) {
                    continue;
                }
                // A row with no sequence number gets the next running number, and the number is
                // stored on the row itself. For example, sequence numbers "", "5", "" become "1",
                // "5", "2".
                if (StringUtil.isStringEmptyOrNull(ctSum.getSno())) {
                    i++;
                    ctSum.setSno(String.valueOf(i));
                }
                exportCnt++;
                this.writeQTCostItemValue(writer, childnodeName, ctSum, dec);
            }

            if (exportCnt == 0) {
                BidConverterUtil.writeBlankNode4QTFYZC(writer, config, childnodeName);
            }
            writer.endNode();
        } else {
            // 专业工程暂估价如果为零，导出空节点
            if ("ZYZGJ".equalsIgnoreCase(nodeName)) {
                double zjzgjhj = ValueSetUtil.getValue("ZYGCZGJHJ", unitProject.getResultValueSet());
                if (NumberUtil.doubleIsZero(zjzgjhj)) {
                    BidConverterUtil.writeBlankNode4QTFY(writer, config, nodeName, childnodeName);
                } else {
                    // The built CostTabSum is used only to carry the values into the row writer;
                    // it is not added to the unit.
                    CostTabSum ctSum = new CostTabSum();
                    ctSum.setSno("1");
                    ctSum.setName(ZYGCZGJ_NAME);
                    ctSum.setTotal(zjzgjhj);

                    writer.startNode(nodeName);
                    this.writeQTCostItemValue(writer, childnodeName, ctSum, dec);
                    writer.endNode();
                }
            } else {
                BidConverterUtil.writeBlankNode4QTFY(writer, config, nodeName, childnodeName);
            }
        }
    }

    /**
     * 是否是需过滤不导出的其他费用费用项，当前不过滤任何费用项
     *
     * @param ctSum
     * @param bzlx     编制类型
     * @param feesCode
     * @return
     */
    private boolean isDZControlDisExport(CostTabSum ctSum, String bzlx, String feesCode) {
        // Returns false for every row, so no other-item row is left out on this check.
        return false;
    }

    /***
     * 处理导出清单特殊定额时的费用名称导出处理
     * @param unit
     * @param code
     * @return
     */
    private Map<CalcCostItem, String> trancFeeName(UnitProject unit, Option opt, String code) {
        // Returns null, meaning there is nothing to restore, when standard fee names are off, when
        // there is no option or code, or when the unit has at most one child.
        if (!config.isExportStandarFeeName() || opt == null || StringUtil.isStringEmptyOrNull(code)
                || !unit.hasChildren() || unit.subSize() == 1) {
            return null;
        }

        // Maps each cost item whose option-mapped fee name differs from its current name to that
        // earlier name. resumeFeeName uses the map after the merge to set the names back.
        Map<CalcCostItem, String> result = new HashMap<>();

        for (BaseItem bItem : unit.getChildren()) {
            SpecListing spec = (SpecListing) bItem;
            CostTab costTabByCode = spec.getCostTabByCode(code);
            if (costTabByCode == null) {
                continue;
            }
            List<BaseItem> children = costTabByCode.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }

            for (BaseItem cItem : children) {
                // Every child of the cost table is cast to CalcCostItem, so the table may only
                // hold calculation items.
                CalcCostItem calcItem = (CalcCostItem) cItem;
                String oldName = calcItem.getName();
                String feeName = this.getFeeName(this.config, opt, calcItem);
                if (!StringUtil.sameStr(feeName, calcItem.getName())) {
                    result.put(calcItem, oldName);
                }
            }
        }
        return result;
    }

    /**
     * Puts back the names recorded by trancFeeName. A null or empty map does nothing.
     */
    private void resumeFeeName(Map<CalcCostItem, String> trancMap) {
        if (trancMap == null || trancMap.isEmpty()) {
            return;
        }
        final Set<Map.Entry<CalcCostItem, String>> entrySet = trancMap.entrySet();
        for (Map.Entry<CalcCostItem, String> entry : entrySet) {
            entry.getKey().setName(entry.getValue());
        }

    }


    /**
     * Builds the summary rows for one cost-table code. ZJHZ, QT, CS and GF merge their tables,
     * keeping original names when standard fee names are off. SJ returns the tax sum's children.
     * ZLJE, ZCBFWF and ZYGCZGJ keep only top-level rows. An unknown code returns null.
     */
    public List<BaseItem> getTabByCode(UnitProject unitProject, String code) {
        CostTabSum sum = null;

        if ("ZJHZ".equals(code)) {
            sum = new CostTabSum(unitProject, code);
            sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
        } else if ("QT".equals(code)) {
            // For "QT", item names are recorded before the merge and set back after it, so the
            // merge cannot leave renamed items in the unit.
            Map<CalcCostItem, String> trancFeeNameMap = trancFeeName(unitProject, this.gfTabOption, code);

            sum = new CostTabSum(unitProject, code);
            sum.mergeXmlCostTabs(!config.isExportStandarFeeName());

            resumeFeeName(trancFeeNameMap);
        } else if ("CS".equals(code)) {
            // Measure rows use StepCostTabSum instead of the plain CostTabSum.
            sum = new StepCostTabSum(unitProject, code);
            sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
        } else if ("GF".equals(code)) {
            Map<CalcCostItem, String> trancFeeNameMap = trancFeeName(unitProject, this.gfTabOption, code);
            sum = new GFCostTabSum(unitProject, code);
            sum.mergeXmlCostTabs(!config.isExportStandarFeeName());

            resumeFeeName(trancFeeNameMap);
        } else if ("SJ".equals(code)) {
            // The tax table is merged through a GFCostTabSum. The method returns null when there
            // is no tax sum or it has no children, and writeSJCostItemValue then writes the blank
            // SJ node.
            GFCostTabSum gfSum = new GFCostTabSum(unitProject, code);
            gfSum.merge("SJ");
            if (gfSum.getSjCost() != null && gfSum.getSjCost().hasChildren()) {
                return gfSum.getSjCost().getChildren();
            }
            return null;
        } else if ("ZLJE".equals(code)) {
            // 暂列金额
            sum = new InterimCostTabSum(unitProject, code);
            // These summaries are computed with sumCalcInExportXml and then reduced to their
            // top-level rows by filterSubItems.
            sum.sumCalcInExportXml();
            List<BaseItem> children = sum.getChildrenExcludeFLBF();
            filterSubItems(children);
            return children;
        } else if ("ZCBFWF".equals(code)) {
            sum = new ContractorCostTabSum(unitProject, code);
            sum.sumCalcInExportXml();
            List<BaseItem> children = sum.getChildrenExcludeFLBF();
            filterSubItems(children);
            return children;

        } else if ("JRG".equals(code)) {
            // The day-work summary is not reduced, because writeJRGCostItemValue reads each
            // category's children as the XM rows.
            sum = new DayWorkCostTabSum(unitProject, code);
            sum.sumCalcInExportXml();
        } else if ("ZYGCZGJ".equals(code)) {
            // 专业工程暂估价作特殊处理
            sum = new ZYGCZGCostTabSum(unitProject, code);
            sum.sumCalcInExportXml();
            List<BaseItem> children = sum.getChildrenExcludeFLBF();
            filterSubItems(children);
            return children;
        }


        if (sum == null) {
            return null;
        }
        return sum.getChildrenExcludeFLBF();
    }

    /**
     * Removes, in place, every CostTabSum whose level is greater than 1. Items of other types
     * stay. A null or empty list is left as it is.
     */
    private void filterSubItems(List<BaseItem> children) {
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        Iterator<BaseItem> iterator = children.iterator();
        while (iterator.hasNext()) {
            BaseItem baseItem = iterator.next();
            if (baseItem instanceof CostTabSum) {
                CostTabSum costTabSum = (CostTabSum) baseItem;
                if (costTabSum.getLevel() > 1) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 计日工
     */
    private void writeJRGCostItemValue(HierarchicalStreamWriter writer, String nodeName, DayWorkCostTabSum dwCostSum, int dec) {
        // Writes one day-work category node with its total and one XM row per child. Every XM row
        // gets a blank ZHDJZC.
        writer.startNode(nodeName);
        this.writerStr(writer, "BH", dwCostSum.getSno());
        this.writerStr(writer, "XMMC", dwCostSum.getName());
        if (config.isExportListing()) {
            this.writerStr(writer, "XJ", "0");
        } else {
            this.writerDec(writer, "XJ", dwCostSum.getTotal(), dec);
        }
        List<BaseItem> items = dwCostSum.getChildren();
        if (items != null && !items.isEmpty()) {
            int i = 0;
            for (BaseItem item : items) {
                DayWorkCostTabSum costitem = (DayWorkCostTabSum) item;
                writer.startNode("XM");
                // A child without a sequence number takes the next value of a counter that only
                // counts such children. For example, children with numbers "", "A", "" are written
                // as "1", "A", "2".
                if (StringUtil.isStringEmptyOrNull(costitem.getSno())) {
                    i++;
                    this.writerStr(writer, "BH", String.valueOf(i));
                } else {
                    this.writerStr(writer, "BH", costitem.getSno());
                }
                this.writerStr(writer, "XMMC", costitem.getName());
                this.writerStr(writer, "DW", costitem.getUnit());
                // The provisional quantity ZDSL is written even in a listing export; only the unit
                // price and total are zeroed then.
                this.writerDec(writer, "ZDSL", costitem.getQty(), -3);
                if (config.isExportListing()) {
                    this.writerStr(writer, "ZHDJ", "0");
                    this.writerStr(writer, "HJ", "0");
                } else {
                    this.writerDec(writer, "ZHDJ", costitem.getPrice(), dec);
                    this.writerDec(writer, "HJ", costitem.getTotal(), dec);
                }
                BidConverterUtil.writeBlankNode4ZHDJZC(writer);
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 写出计日工项目
     *
     * @param writer
     * @param nodeName
     * @param unitproject
     * @param dec
     */
    private void writeJRGCostItem(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, int dec) {
        // Writes the three category nodes in a fixed order: JRGRG, JRGCL, JRGJX. They are found by
        // the exact names "人工", "材料" and "施工机械", and a missing category gets a blank category
        // node.
        List<BaseItem> items = this.getTabByCode(unitproject, "JRG");
        if (items != null && !items.isEmpty()) {
            writer.startNode(nodeName);
            DayWorkCostTabSum rgSum = this.getJRGCostItemByName(items, "人工");
            if (rgSum != null) {
                this.writeJRGCostItemValue(writer, "JRGRG", rgSum, dec);
            } else {
                BidConverterUtil.writeBlankNode4JRGZC(writer, "JRGRG");
            }

            DayWorkCostTabSum clSum = this.getJRGCostItemByName(items, "材料");
            if (clSum != null) {
                this.writeJRGCostItemValue(writer, "JRGCL", clSum, dec);
            } else {
                BidConverterUtil.writeBlankNode4JRGZC(writer, "JRGCL");
            }

            DayWorkCostTabSum jxSum = this.getJRGCostItemByName(items, "施工机械");
            if (jxSum != null) {
                this.writeJRGCostItemValue(writer, "JRGJX", jxSum, dec);
            } else {
                BidConverterUtil.writeBlankNode4JRGZC(writer, "JRGJX");
            }
            writer.endNode();
        } else {
            BidConverterUtil.writeBlankNode4JRG(writer);
        }
    }

    /**
     * Returns the first DayWorkCostTabSum whose name equals the given name exactly, or null.
     * readDayWorkSubItem matches the same three names on import.
     */
    private DayWorkCostTabSum getJRGCostItemByName(List<BaseItem> items, String name) {
        for (BaseItem item : items) {
            if (!(item instanceof DayWorkCostTabSum)) {
                continue;
            }
            DayWorkCostTabSum sum = (DayWorkCostTabSum) item;
            if (name.equals(sum.getName())) {
                return sum;
            }
        }
        return null;
    }

    /**
     * 总承包服务费
     */
    private void writeZCBCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, int dec) {
        // The ZCBF node is always written, and it stays empty when the unit has no
        // general-contractor rows.
        writer.startNode(nodeName);
        List<BaseItem> items = this.getTabByCode(unitproject, "ZCBFWF");
        if (items == null || items.isEmpty()) {
            writer.endNode();
            //如无总承包服务费则只生成节点，不进行下面节点的生成。
            return;
        }
        int count = 0;
        for (BaseItem item : items) {
            ContractorCostTabSum costitem = (ContractorCostTabSum) item;

            //无值则不导出，发包人发包专业工程、甲供材料不做此判断
            String name = costitem.getName();
            // Rows whose total is below 0.0001 in size are left out, except rows named "发包人发包专业工程"
            // or "甲供材料", which are always written.
            if (Math.abs(costitem.getTotal()) < 0.0001 && !"发包人发包专业工程".equals(name) && !"甲供材料".equals(name)) {
                continue;
            }
            count++;
            writer.startNode("ZCBFY");
            // A row without a sequence number gets the count of rows written so far, this one
            // included. For example, the first such row written becomes "1".
            if (costitem.getSno() != null && !"".equals(costitem.getSno())) {
                this.writerStr(writer, "XH", costitem.getSno());
            } else {
                this.writerStr(writer, "XH", String.valueOf(count));
            }
            this.writerStr(writer, "XMMC", costitem.getName());
            this.writerDec(writer, "XMJZ", costitem.getBaseValue(), dec);
            this.writerStr(writer, "FWNR", costitem.getServiceInfo());
            if (config.isExportListing()) {
                this.writerStr(writer, "FL", "0");
                this.writerStr(writer, "JE", "0");
            } else {
                // 费率为100%时导出0
                if (Math.abs(costitem.getRate() - 100.0) < 1E-7) {
                    this.writerStr(writer, "FL", "0");
                } else {
                    this.writerDec(writer, "FL", costitem.getRate(), 3);
                }
                this.writerDec(writer, "JE", costitem.getTotal(), dec);
            }
            writer.endNode();
        }
        writer.endNode();
    }

    /**
     * 规费项目
     */
    private void writeGFCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, int dec) {
        // Writes the pre-XML2016 fee node: a fixed parent row with XH "1" and name "规费", followed
        // by one flat GFXM per fee row. With no rows it writes the blank fee node.
        List<BaseItem> items = this.getTabByCode(unitproject, "GF");
        if (items == null || items.isEmpty()) {
            BidConverterUtil.writeBlankNode4GF(writer, config);
            return;
        }
        writer.startNode(nodeName);
        this.writerStr(writer, "XH", "1");
        this.writerStr(writer, "XMMC", "规费");
        this.writerStr(writer, "JSJC", "");
        this.writerStr(writer, "FL", "0");
        // 导出清单时金额为0
        if (config.isExportListing()) {
            this.writerStr(writer, "JE", "0");
        } else {
            // The parent JE is the unit's GFHJ value, not a sum of the rows written below.
            this.writerDec(writer, "JE", unitproject.getValueByName("GFHJ"), dec);
        }
        int i = 0;
        int exportCnt = 0;
        for (BaseItem item : items) {
            CostTabSum costitem = (CostTabSum) item;
            // Rows coded "GF" or "GFQY" are always skipped. "LBFHDKLB" is also skipped when
            // equipment fees are not exported.
            if (config.isExportSBF()) {
                if ("GF".equalsIgnoreCase(costitem.getCode())
                        || "GFQY".equalsIgnoreCase(costitem.getCode())) {
                    continue;
                }
            } else {
                if ("LBFHDKLB".equalsIgnoreCase(costitem.getCode())
                        || "GF".equalsIgnoreCase(costitem.getCode())
                        || "GFQY".equalsIgnoreCase(costitem.getCode())) {
                    continue;
                }
            }
            String gfxmNodeName = "GFXM";
            exportCnt++;
            writer.startNode(gfxmNodeName);
            // Sequence numbers are put under parent "1". An empty number gives "1.n" from a
            // counter, a number without a dot such as "3" becomes "1.3", and a number that already
            // has a dot, such as "1.2", is kept.
            if (StringUtil.isStringEmptyOrNull(costitem.getSno())) {
                i++;
                this.writerStr(writer, "XH", "1." + String.valueOf(i));
            } else {
                //序号格式为1.1
                if (!costitem.getSno().contains(".")) {
                    this.writerStr(writer, "XH", "1." + costitem.getSno());
                } else {
                    this.writerStr(writer, "XH", costitem.getSno());
                }
            }
            writeGFSubItem(writer, dec, costitem);
            writer.endNode();

        }
        // If every row was skipped, a blank GFXM is written so that the node is not empty.
        if (exportCnt == 0) {
            BidConverterUtil.writeBlankNode4GFXM(writer, config);
        }
        writer.endNode();
    }


    /**
     * 2016及以后版本的规费项目，子项写在XMZC节点下
     *
     * @param writer
     * @param nodeName
     * @param unitproject
     * @param dec
     */
    private void writeGuid16GFCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, int dec) {
        // Writes the fee node for XML2016 and later. Level-1 rows become GFSJXM nodes, and the
        // level-2 rows that directly follow a row are nested under it as XMZC with their own
        // running numbers.
        List<BaseItem> items = this.getTabByCode(unitproject, "GF");
        if (items == null || items.isEmpty()) {
            BidConverterUtil.writeBlankNode4GF(writer, config);
            return;
        }
        writer.startNode(nodeName);
        this.writerStr(writer, "XH", "1");
        this.writerStr(writer, "XMMC", "规费");
        this.writerStr(writer, "JSJC", "");
        this.writerStr(writer, "FL", "0");
        // 导出清单时金额为0
        if (config.isExportListing()) {
            this.writerStr(writer, "JE", "0");
        } else {

            this.writerDec(writer, "JE", unitproject.getValueByName("GFHJ"), dec);
        }
        int feeNo = 1;
        //子项序号
        int subFeeNo = 1;
        int exportCnt = 0;
        for (int i = 0; i < items.size(); i++) {
            CostTabSum costitem = (CostTabSum) items.get(i);
            // For the last row the "next" row is the row itself, so looking ahead never goes past
            // the end of the list.
            CostTabSum nextCostitem = costitem;
            if (i != items.size() - 1) {
                nextCostitem = (CostTabSum) items.get(i + 1);
            }
            // The same code-based skips as the pre-XML2016 writer apply, and they are checked on
            // the parent row only.
            if (config.isExportSBF()) {
                if ("GF".equalsIgnoreCase(costitem.getCode())
                        || "GFQY".equalsIgnoreCase(costitem.getCode())) {
                    continue;
                }
            } else {
                if ("LBFHDKLB".equalsIgnoreCase(costitem.getCode())
                        || "GF".equalsIgnoreCase(costitem.getCode())
                        || "GFQY".equalsIgnoreCase(costitem.getCode())) {
                    continue;
                }
            }
            String gfxmNodeName = "GFSJXM";
            exportCnt++;
            writer.startNode(gfxmNodeName);
            //父项
            if (StringUtil.isStringEmptyOrNull(costitem.getSno())) {
                // A parent without a sequence number gets "1." and feeNo, which is raised only for
                // such rows. Other parents use the same "1.x" rule as the flat writer.
                this.writerStr(writer, "XH", "1." + String.valueOf(feeNo++));
            } else {
                //序号格式为1.1
                if (!costitem.getSno().contains(".")) {
                    this.writerStr(writer, "XH", "1." + costitem.getSno());
                } else {
                    this.writerStr(writer, "XH", costitem.getSno());
                }
            }
            //父项信息
            this.writeGFSubItem(writer, dec, costitem);
            //子项
            if (nextCostitem.getLevel() == 2) {
                // Takes every directly following level-2 row as an XMZC child and moves i forward
                // past it. For example, levels 1, 2, 2, 1 give two children under the first
                // parent, and the loop goes on at the last row.
                for (int j = i + 1; j < items.size(); j++) {
                    CostTabSum subCostItem = (CostTabSum) items.get(j);
                    if (subCostItem.getLevel() != 2) {
                        break;
                    }
                    writer.startNode("XMZC");
                    this.writerStr(writer, "XH", String.valueOf(subFeeNo++));
                    this.writeGFSubItem(writer, dec, subCostItem);
                    writer.endNode();
                    i++;
                }
            } else {
                subFeeNo = 1;
            }
            writer.endNode();
        }

        if (exportCnt == 0) {
            BidConverterUtil.writeBlankNode4GFXM(writer, config);
        }
        writer.endNode();
    }

    /**
     * Writes the shared fields of a fee row: the mapped name, the base expression without
     * equipment-fee codes, and then the rate and amount, or "0" for both in a listing export.
     */
    protected void writeGFSubItem(HierarchicalStreamWriter writer, int dec, CostTabSum costitem) {
        this.writerStr(writer, "XMMC",
                this.handleName(this.gfTabOption, costitem, costitem.getName()));
        this.writerStr(writer, "JSJC", this.removeSBFExp(costitem.getBaseExpression()));
        // 费率为100%时导出0
        if (config.isExportListing()) {
            this.writerStr(writer, "FL", "0");
            this.writerStr(writer, "JE", "0");
        } else {
            if (Math.abs(costitem.getRate() - 100.00) < 1E-07) {
                this.writerStr(writer, "FL", "0");
            } else {
                this.writerDec(writer, "FL", costitem.getRate(), 3);
            }
            this.writerDec(writer, "JE", costitem.getTotal(), dec);
        }
    }


    /**
     * Picks the name-mapping call by item type: a CalcCostItem is mapped by the item itself, and a
     * CostTabSum by its name and code. Any other item gets the given name back unchanged.
     */
    private String handleName(Option opt, BaseItem item, String name) {
        if (item instanceof CalcCostItem) {
            return this.getFeeName(this.config, opt, (CalcCostItem) item);
        } else if (item instanceof CostTabSum) {
            CostTabSum sItem = (CostTabSum) item;
            return this.getFeeName(this.config, opt, sItem.getName(), sItem.getCode());
        }

        return name;
    }

    /**
     * 税金项目
     */
    private void writeSJCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, int sNo, int dec) {
        // Only the first tax row is written, as a single node. A null or empty tax table gives the
        // blank SJ node.
        List<BaseItem> items = this.getTabByCode(unitproject, "SJ");
        if (items == null || items.isEmpty()) {
            BidConverterUtil.writeBlankNode4SJ(writer, config);
            return;
        }
        writer.startNode(nodeName);
        // The first tax row is cast to GFCostTabSum, because getTabByCode returns the children of
        // a GFCostTabSum tax sum.
        GFCostTabSum costitem = (GFCostTabSum) items.get(0);
        this.writerStr(writer, "XH", String.valueOf(sNo));
        this.writerStr(writer, "XMMC", this.handleName(this.zjhzTabOption, costitem, costitem.getName()));
        // Unlike the fee rows, the tax base expression is written as it stands, with any
        // equipment-fee codes still in it.
        this.writerStr(writer, "JSJC", costitem.getBaseExpression());
        // 费率为100%时导出0
        if (config.isExportListing()) {
            this.writerStr(writer, "FL", "0");
            this.writerStr(writer, "JE", "0");
        } else {
            if (Math.abs(costitem.getRate() - 100.00) < 1E-07) {
                this.writerStr(writer, "FL", "0");
            } else {
                // Here the rate is written with -3 as the precision argument, while the fee and
                // contractor writers pass 3.
                this.writerDec(writer, "FL", costitem.getRate(), -3);
            }
            this.writerDec(writer, "JE", costitem.getTotal(), dec);
        }
        this.writeSJXMMX(writer, unitproject, costitem, sNo, dec);
        writer.endNode();
    }

    protected void writeSJXMMX(HierarchicalStreamWriter writer, UnitProject unitproject, GFCostTabSum costitem, int sNo, int dec) {
        // The equipment-tax child row is added only when the XML type is exactly XML2016.
        if (config.getXmlType().ordinal() != XML_TYPE.XML2016.ordinal()) {
            return;
        }
        //固定生成子项，子项下面的小项不做处理
        writer.startNode("GFSJXM");
        // The child's XH is the tax sequence number with ".1" added, so "2.1" normally.
        this.writerStr(writer, "XH", String.format("%d.1", sNo));
        this.writerStr(writer, "XMMC", "设备税金");
        this.writerStr(writer, "JSJC", "FJGSBF");
        if (config.isExportListing()) {
            this.writerStr(writer, "FL", "0");
            this.writerStr(writer, "JE", "0");
        } else {
            // 费率为100%时导出0
            if (Math.abs(costitem.getRate() - 100.00) < 1E-07) {
                this.writerStr(writer, "FL", "0");
            } else {
                this.writerDec(writer, "FL", costitem.getRate(), -3);
            }
            // 金额按FJGSBF乘以费率计算
            double value = ValueSetUtil.getValue("FJGSBF", unitproject.getResultValueSet());
            // JE is the unit's FJGSBF result times the tax rate over 100. For example, 10,000 at a
            // rate of 9 gives 900. dec is negated here, so the usual -2 is passed as 2.
            this.writerDec(writer, "JE", value * costitem.getRate() / 100.00, -1 * dec);
        }
        writer.endNode();

    }

    /**
     * 导出材料、设备列表
     *
     * @param writer
     * @param nodeName
     * @param unitproject
     */
    private void writeMaterialList(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
        // Sorts this unit's resources by type into RG ("R"), CL (C, Z, CB, CS, CZ, G) and JX (J,
        // JB). Other types are left out, as are resources with zero quantity in this unit. The
        // equipment list is appended under SB.
        writer.startNode(nodeName);
        List<BaseItem> matelist = ((Project) unitproject.getRoot()).getMaterialList().getChildren();
        List<BaseItem> rgmatelist = new ArrayList<>();
        List<BaseItem> clmatelist = new ArrayList<>();
        List<BaseItem> jxmatelist = new ArrayList<>();
        long uid = unitproject.getId();

        if (matelist != null && !matelist.isEmpty()) {
            for (BaseItem bitem : matelist) {
                // Every child of the project material list is cast to Material.
                Material mate = (Material) bitem;
                if (NumberUtil.doubleIsZero(mate.getAllQty(uid))) {
                    continue;
                }
                if (mate.getRCJType().equals("R")) {
                    rgmatelist.add(mate);
                } else if ("C".equals(mate.getRCJType()) || "Z".equals(mate.getRCJType())
                        || "CB".equals(mate.getRCJType()) || "CS".equals(mate.getRCJType())
                        || "CZ".equals(mate.getRCJType()) || "G".equals(mate.getRCJType())) {
                    clmatelist.add(mate);
                } else if (mate.getRCJType().equals("J") || mate.getRCJType().equals("JB")) {
                    jxmatelist.add(mate);
                }
            }
        }

        // RG, CL and JX are always written, so empty groups still give empty nodes in a fixed
        // order.
        writer.startNode("RG");
        if (!rgmatelist.isEmpty()) {
            for (BaseItem item : rgmatelist) {
                this.writeMaterialValue(writer, "RGXM", (Material) item, uid);
            }
        }
        writer.endNode();

        writer.startNode("CL");
        if (!clmatelist.isEmpty()) {
            for (BaseItem item : clmatelist) {
                this.writeMaterialValue(writer, "CLXM", (Material) item, uid);
            }
        }
        writer.endNode();

        writer.startNode("JX");
        if (!jxmatelist.isEmpty()) {
            for (BaseItem item : jxmatelist) {
                this.writeMaterialValue(writer, "JXXM", (Material) item, uid);
            }
        }
        writer.endNode();

        //导出设备列表
        writer.startNode("SB");
        writeSBNodes(writer, unitproject);
        writer.endNode();


        writer.endNode();
    }

    /**
     * Writes nothing unless the root is a Project with an equipment list. Units under the 16 cost
     * quota take equipment in quota order; other units take the full audit list.
     */
    private void writeSBNodes(HierarchicalStreamWriter writer, UnitProject unitProject) {
        IBaseItem root = unitProject.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        EquipmentList equipmentList = project.getEquipmentList();
        if (equipmentList == null) {
            return;
        }
        List<Equipment> equipments = null;
        if (CostQuotaUtil.is16CostQuota(unitProject)) {
            equipments = equipmentList.getEquipsByQuotaOrders(unitProject);
        } else {
            equipments = equipmentList.getAllAuditEquipments(unitProject);
        }

        this.writeEquipments(writer, unitProject, equipments);
    }

    private void writeEquipments(HierarchicalStreamWriter writer, UnitProject unitProject, List<Equipment> equipments) {
        // Prices and totals are written only outside a listing export. Quantities are always
        // written for this unit's id.
        boolean exportDJ = !config.isExportListing();
        long id = unitProject.getId();
        boolean exportJGEquip = config.isExportJGEquip();
        for (Equipment equipment : equipments) {
            // Equipment marked as JG is left out unless the configuration asks for it to be
            // exported.
            if (equipment.isJGEquip() && !exportJGEquip) {
                continue;
            }
            writer.startNode("SBXM");
            this.writerStr(writer, "BH", getDisplayCode(equipment));
            this.writerStr(writer, "MC", equipment.getName());
            this.writerStr(writer, "GG", equipment.getSpec());
            this.writerStr(writer, "DW", equipment.getUnit());
            this.writerDec(writer, "SL", equipment.getQty(id), -6);
            if (exportDJ) {
                this.writerDec(writer, "DJ", equipment.getPrice(), -5);
                // The HJ total is written, as a value or as "0", only for XML2016 and later.
                if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
                    this.writerDec(writer, "HJ", equipment.getAllTotal(unitProject.getId()), -2);
                }
            } else {
                this.writerStr(writer, "DJ", "0");
                if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
                    this.writerStr(writer, "HJ", "0");
                }
            }
            writer.endNode();
        }
    }

    private void writeMainEquipmentValue(HierarchicalStreamWriter writer, String nodeName, MateEquipment mateEquip, long uid) {

        // Writes one main-equipment row. Spec, unit and price come from the linked material, not
        // from the equipment.
        writer.startNode(nodeName);

        this.writerStr(writer, "BH", this.getDisplayCode(mateEquip));
        this.writerStr(writer, "MC", mateEquip.getName());
        this.writerStr(writer, "GG", BidConverterUtil.getMaterialValue(mateEquip.getMaterial(), "GG"));
        this.writerStr(writer, "DW", BidConverterUtil.getMaterialValue(mateEquip.getMaterial(), "DW"));
        // Quantity and price are each written only when their own export flag is set. HJ needs
        // both flags, otherwise it is "0".
        if (config.isExportZYQty()) {
            this.writerDec(writer, "SL", mateEquip.getQty(uid), -3);
        } else {
            this.writerStr(writer, "SL", "0");
        }
        if (config.isExportZYPrice()) {
            this.writerDecStr(writer, "DJ", BidConverterUtil.getMaterialValue(mateEquip.getMaterial(), "DJ"));
        } else {
            this.writerStr(writer, "DJ", "0");
        }
        if (config.isExportZYPrice() && config.isExportZYQty()) {
            this.writerDec(writer, "HJ", mateEquip.getAllTotal(uid), -2);
        } else {
            this.writerStr(writer, "HJ", "0");
        }

        writer.endNode();
    }

    /**
     * Chooses the exported code. User equipment and equipment without a linked material use the
     * device code, and material-backed equipment uses the XML-style code built from its material
     * code and sub-code.
     */
    private String getDisplayCode(Equipment mateEquip) {

        if (mateEquip instanceof UserEquipment) {
            return mateEquip.getDeviceCode();
        }

        Material material = null;
        if (mateEquip instanceof MateEquipment) {
            MateEquipment me = (MateEquipment) mateEquip;
            material = me.getMaterial();
        }

        //若未匹配则导出设备编码
        if (material == null) {
            return mateEquip.getDeviceCode();
        }

        return MateCodeUtil.getXmlStyleCode(material.getMateCode(), material.getSubCode());
    }

    /**
     * 构建单个材料节点
     *
     * @param writer
     * @param nodeName
     * @param mate
     * @param uid
     */
    private void writeMaterialValue(HierarchicalStreamWriter writer, String nodeName, Material mate, long uid) {
        // A null material writes no node at all.
        if (mate == null) {
            return;
        }
        writer.startNode(nodeName);

        this.writerStr(writer, "BH", MateCodeUtil.getXmlStyleCode(mate.getMateCode(), mate.getSubCode()));
        // MC is the display name with its tag when the configuration asks for tagged names.
        // Otherwise it is the material's "MC" value.
        if (config.isExportNameWithTag()) {
            this.writerStr(writer, "MC", mate.getDispName());
        } else {
            this.writerStr(writer, "MC", BidConverterUtil.getMaterialValue(mate, "MC"));
        }
        this.writerStr(writer, "GG", BidConverterUtil.getMaterialValue(mate, "GG"));
        this.writerStr(writer, "DW", BidConverterUtil.getMaterialValue(mate, "DW"));
        if (config.isExportZYQty()) {
            this.writerDec(writer, "SL", mate.getAllQty(uid), -3);
        } else {
            this.writerStr(writer, "SL", "0");
        }
        if (config.isExportZYPrice()) {
            this.writerDecStr(writer, "DJ", BidConverterUtil.getMaterialValue(mate, "DJ"));
        } else {
            this.writerStr(writer, "DJ", "0");
        }
        // HJ is written only for XML2016 and later. It holds this unit's total price only when
        // both quantity and price are exported, otherwise "0".
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            if (config.isExportZYQty() && config.isExportZYPrice()) {
                this.writerDec(writer, "HJ", mate.getTotalPrice(uid), -2);
            } else {
                this.writerStr(writer, "HJ", "0");
            }
        }
        writer.endNode();
    }

    /**
     * Rebuilds a unit from its XML node. DWGCMC is required, and without it null is returned and
     * nothing is created.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("DWGCMC");
        if (name == null || "".equals(name)) {
            return null;
        }

        // The imported ZYLB is mapped back through the G2P_ZYLB rule option, which works in the
        // opposite direction to the P2G_ZYLB option used in marshal.
        String zylbValue = BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),
                "G2P_ZYLB", reader.getAttribute("ZYLB"));

        // The configured unit types are used up one per call from the front of the list, so their
        // order must match the order of the units in the file. A non-empty entry overrides ZYLB;
        // an empty entry is still removed.
        List<String> unitTypes = config.getUnitTypes();
        if (!CollectionUtil.isEmpty(unitTypes)) {
            String readUnitType = unitTypes.get(0);
            if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
                zylbValue = readUnitType;
            }
            unitTypes.remove(0);
        }

        // 专业类别为空或不受支持时按土建处理
        if (StringUtil.isStringEmptyOrNull(zylbValue) || !SUPPORT_UNITS.contains(zylbValue)) {
            zylbValue = "土建";
        }

        // The category is then converted for the current project's cost quota before the unit is
        // created.
        zylbValue = CostQuotaUtil.convertUnitType(zylbValue, BidProjectHelper.bidprojectCtrl.getProject().getCostQuota());

        //添加单位工程
        UnitProject unitproject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);
        // If the controller does not create the unit, null is returned before any child node is
        // read.
        if (unitproject == null) {
            return unitproject;
        }

        String nodeName = "";
        // Must run before FBFX or CSXM are read: it puts the default spec listing into the context
        // for unit-cost units, or resets the measure step index to 0.
        this.initRead(context, unitproject);
        // Each child node is entered and left as a pair, so nodes with other names are skipped
        // without breaking the reader's position.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();

            // 分部分项
            if ("FBFX".equals(nodeName)) {
                this.readFBFX(reader, context, unitproject);
            } else
                // 措施项目
                if ("CSXM".equals(nodeName)) {
                    this.readCSXM(reader, context, unitproject);
                } else
                    // 其他项目
                    if ("QTXM".equals(nodeName)) {
                        this.readQTXM(reader, unitproject);
                    }else if ("YSJG".equals(nodeName)) {
                        this.readEquipments(reader, context, unitproject);
                    }
            reader.moveUp();
        }
        return unitproject;
    }

    /**
     * Reads SB/SBXM rows into user equipment attached to the unit's first spec listing. If the
     * first child is not a spec listing, a new one named "新增分部工程" is added first.
     */
    private void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        IBaseItem root = unitProject.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        SpecListing specListing = this.getFirstSpecListing(unitProject);
        DocumentDirector director = new DocumentDirector();
        if (specListing == null) {
            specListing = director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
        }
        EquipmentList equipmentList = project.getEquipmentList();

        // Only SBXM rows inside SB are read. Other YSJG children, such as RG or CL, are entered
        // and left without reading anything.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("SB".equalsIgnoreCase(this.getNodeName(reader))) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if ("SBXM".equalsIgnoreCase(this.getNodeName(reader))) {
                        this.readEquipment(reader, context, specListing, equipmentList);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    private void readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, EquipmentList equipmentList) {
        // Builds the equipment from the row, but adds it only when it has a device code or a name.
        // Fully blank rows are dropped.
        UserEquipment equipment = new UserEquipment();
        this.fillEquipment(reader, context, equipment, specListing);

        if (!StringUtil.isStringEmptyOrNull(equipment.getDeviceCode()) || !StringUtil.isStringEmptyOrNull(equipment.getName())) {
            equipmentList.addUserEquipment(specListing, equipment);
        }
    }

    private void fillEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, UserEquipment equipment, SpecListing specListing) {
        String code = this.readStrValue(reader, "BH");
        String name = this.readStrValue(reader, "MC");
        String spec = this.readStrValue(reader, "GG");
        String unit = this.readStrValue(reader, "DW");
        double qty = this.readDecValue(reader, "SL");
        double price = this.readDecValue(reader, "DJ");

        equipment.setDeviceCode(code);
        equipment.setName(name);
        equipment.setSpec(spec);
        equipment.setUnit(unit);
        // The imported unit price is stored as the control price, and the quantity is assigned
        // against the given spec listing.
        equipment.setCtrlPrice(price);
        equipment.modifyQty(specListing, qty);
    }

    /**
     * Returns the first child when it is a SpecListing, otherwise null. Unlike
     * getFirstSpecLisintg, it never creates a listing.
     */
    private SpecListing getFirstSpecListing(UnitProject unitProject) {
        SpecListing specListing = null;
        if (unitProject.hasChildren()) {
            BaseItem item = unitProject.getItem(0);
            if (item instanceof SpecListing) {
                specListing = (SpecListing) item;
            }
        }
        return specListing;
    }

    private void initRead(UnmarshallingContext context, UnitProject unitproject) {
        // A unit-cost unit gets its default spec listing under SPECLISTING_PROJECT for the child
        // converters. Otherwise the shared step index is reset so readCSXM can count measures from
        // 0.
        if (CostItemUtil.isUnitCost(unitproject)) {
            // 将默认分项工程放入上下文，以便后序父节点调用
            context.put("SPECLISTING_PROJECT", BidProjectHelper.bidprojectCtrl.getSpecListing(unitproject));
        } else {
            BidProjectHelper.bidprojectCtrl.stepindex = 0;
        }
    }

    private void readFBFXForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // BUSINESS_TYPE "FX" lets the Caption converter know that each FXGC is an itemised-work
        // caption.
        context.put("BUSINESS_TYPE", "FX");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("FXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    /**
     * 读取分部分项清单
     *
     * @param reader
     * @param context
     * @param unitproject
     */
    private void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // Non-unit-cost units read each FXGC as a GrpListing. Unit-cost units read each one as a
        // Caption instead.
        if (!CostItemUtil.isUnitCost(unitproject)) {
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("FXGC".equals(nodeName)) {
                    context.convertAnother(unitproject, GrpListing.class);
                }
                reader.moveUp();
            }
            return;
        }
        this.readFBFXForUnitCost(reader, context, unitproject);
    }

    private void readCSXMForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // BUSINESS_TYPE "CS" lets the Caption converter know that each CSFXGC is a measure
        // caption.
        context.put("BUSINESS_TYPE", "CS");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("CSFXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    /**
     * 读取措施项目
     *
     * @param reader
     * @param context
     * @param unitproject
     */
    private void readCSXM(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        if (!CostItemUtil.isUnitCost(unitproject)) {
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("CSFXGC".equals(nodeName)) {
                    context.convertAnother(unitproject, StepCost.class);
                    // The controller's step index is raised after each measure is converted, so
                    // the next StepCost converter sees the next position, counting from the 0 set
                    // in initRead.
                    BidProjectHelper.bidprojectCtrl.stepindex++;
                }
                reader.moveUp();
            }
            return;
        }
        this.readCSXMForUnitCost(reader, context, unitproject);
    }

    /**
     * 读取其他项目清单
     *
     * @param reader
     * @param unitproject
     */
    private void readQTXM(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Sends each other-item child to its reader by node name. Unknown names are entered and
        // left without reading.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("QTFY".equals(nodeName)) {
                // 读取其它费用节点
                this.readQTFYTab(reader, unitproject);
            } else if ("ZLJ".equals(nodeName)) {
                // 读取暂列金节点
                this.readJLJE(reader, unitproject);
            } else if ("JRG".equals(nodeName)) {
                // 读取计日工节点
                this.readJRG(reader, unitproject);
            } else if ("ZCBF".equals(nodeName)) {
                // 读取总承包服务费节点
                this.readerZCBF(reader, unitproject);
            } else if ("ZYZGJ".equals(nodeName)) {
                // 读取专业工程暂估价节点
                this.readZYGCZGJ(reader, unitproject);
            }
            reader.moveUp();
        }
    }

    /**
     * 读取总承包服务费节点
     *
     * @param reader
     * @param unitproject
     */
    protected void readerZCBF(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Updates existing general-contractor rows, matched by name and service content, or adds
        // new ones to the first spec listing's contractor table. Nothing is read if that listing
        // or table is missing.
        SpecListing spec = this.getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        CostTab cCost = spec.getContractorCost();
        if (cCost == null) {
            return;
        }

        // count starts at the number of calculation rows already in the table and is raised for
        // every named ZCBFY row, matched or new. So with 2 existing rows, a new row that comes
        // second gets code "ZCBFWF4".
        int count = cCost.getChildItemCount(CalcCostItem.class);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZCBFY".equals(nodeName)) {
                String cbname = reader.getAttribute("XMMC");
                String fwnr = reader.getAttribute("FWNR");
                if (!StringUtil.isStringEmptyOrNull(cbname)) {
                    count++;
                    //通过名称和服务内容查找是否已存在
                    CalcCostItem cCostItem = this.getContractorCostItem(cCost, cbname, fwnr);
                    // Only rows without a code, such as newly created ones, get the generated code
                    // and sequence number. Matched rows keep theirs.
                    if (StringUtil.isStringEmptyOrNull(cCostItem.getCode())) {
                        cCostItem.setCode("ZCBFWF" + count);
                        cCostItem.setSno(String.valueOf(count));
                    }
                    cCostItem.setWorkContent(fwnr);
                    //反写基数
                    String xmjz = reader.getAttribute("XMJZ");
                    if (xmjz != null) {
                        try {
                            // 基数表达式为数值时才累加项目价值
                            if (NumberUtil.isDouble(StringUtil.null2Str0(cCostItem.getBaseExpression()))) {
                                BigDecimal baseValue = new BigDecimal(StringUtil.null2Str0(cCostItem.getBaseValue()));
                                baseValue = baseValue.add(new BigDecimal(StringUtil.null2Str0(xmjz)));
                                cCostItem.setBaseExpression(StringUtil.formatDoubleValue(baseValue.doubleValue()));
                            }
                        } catch (NumberFormatException ignored) {

                        }
                    }
                    //反写费率
                    double rate = FuncMath.roundFloatTo(this.readDecValue(reader, "FL"), 3);
                    cCostItem.setRate(rate);
                }
            }
            reader.moveUp();
        }
    }

    /**
     * Returns the first calculation row whose name and service content both match. Otherwise it
     * appends and returns a new flat row that carries only the name.
     */
    private CalcCostItem getContractorCostItem(CostTab cCost, String name, String fwnr) {
        if (cCost.hasChildren()) {
            for (BaseItem baseItem : cCost.getChildren()) {
                if (baseItem instanceof CalcCostItem) {
                    CalcCostItem cCostItem = (CalcCostItem) baseItem;
                    if (StringUtil.sameStr(name, cCostItem.getName())
                            && StringUtil.sameStr(fwnr, cCostItem.getWorkContent())) {
                        return cCostItem;
                    }
                }
            }
        }

        // 创建一个
        FlatCalcCostItem cCostItem = new FlatCalcCostItem();
        cCost.add(cCostItem);
        cCostItem.setName(name);
        return cCostItem;
    }

    /**
     * 读取计日工节点
     *
     * @param reader
     * @param unitproject
     */
    protected void readJRG(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Day-work rows go into the first spec listing. getFirstSpecLisintg creates one named
        // "零星分项" if the unit is empty.
        SpecListing spec = this.getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        DayWorkCost dayCost = spec.getDayWorkCost();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            this.readDayWorkSubItem(reader, dayCost, nodeName);
            reader.moveUp();
        }
    }

    /**
     * Returns the category row with this exact name, or appends a new one with that name, so each
     * category exists at most once.
     */
    protected DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name) {
        if (dayCost.hasChildren()) {
            for (BaseItem baseItem : dayCost.getChildren()) {
                if (baseItem instanceof DayWorkCostItem) {
                    DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) baseItem;
                    if (name.equals(dayWorkCostItem.getName())) {
                        return dayWorkCostItem;
                    }
                }
            }

        }
        DayWorkCostItem dCostItem = new DayWorkCostItem();
        dayCost.add(dCostItem);
        dCostItem.setName(name);
        return dCostItem;
    }

    protected void readDayWorkSubItem(HierarchicalStreamReader reader, DayWorkCost dayCost, String nodeName) {
        DayWorkCostItem dayCostItem = null;
        // JRGRG, JRGCL and JRGJX map to "人工", "材料" and "施工机械", the same names writeJRGCostItem
        // looks for. Any other node name is ignored.
        if ("JRGRG".equals(nodeName)) {
            dayCostItem = this.getDayWorkSubItem(dayCost, "人工");
        } else if ("JRGCL".equals(nodeName)) {
            dayCostItem = this.getDayWorkSubItem(dayCost, "材料");
        } else if ("JRGJX".equals(nodeName)) {
            dayCostItem = this.getDayWorkSubItem(dayCost, "施工机械");
        }
        if (dayCostItem == null) {
            return;
        }

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();

            //XM
            if ("XM".equals(nodeName)) {
                // Each XM is added as a new child of the category. Existing children are not
                // matched or replaced.
                DayWorkCostItem daySubCostItem = this.getDayWorkCostItem(reader);
                dayCostItem.add(daySubCostItem);
            }
            reader.moveUp();
        }
    }

    protected DayWorkCostItem getDayWorkCostItem(HierarchicalStreamReader reader) {
        DayWorkCostItem daySubCostItem = new DayWorkCostItem();

        daySubCostItem.setCode(reader.getAttribute("BH"));// 编号
        daySubCostItem.setName(reader.getAttribute("XMMC"));// 项目名称
        daySubCostItem.setUnit(reader.getAttribute("DW"));// 单位

        // A ZDSL that cannot be parsed as a number leaves the quantity unset and does not fail the
        // import.
        String sl = reader.getAttribute("ZDSL");// 暂定数量
        if (sl != null) {
            try {
                daySubCostItem.setQty(Double.valueOf(sl));
            } catch (NumberFormatException ignore) {

            }
        }

        double price = this.readDecValue(reader, "ZHDJ");// 综合单价
        daySubCostItem.setPrice(price);
        return daySubCostItem;
    }

    /**
     * 读取暂列金节点
     *
     * @param reader
     * @param unitproject
     */
    protected void readJLJE(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Replaces the first spec listing's provisional-sum rows: the table is cleared, then each
        // ZLJZC becomes a row coded "ZLJE1", "ZLJE2", and so on, at rate 100.
        SpecListing spec = this.getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        CostTab iCost = spec.getInterimCost();

        iCost.clear();
        int count = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZLJZC".equals(nodeName)) {
                FlatCalcCostItem iCostItem = new FlatCalcCostItem();
                iCost.add(iCostItem);
                count++;
                String sno = reader.getAttribute("XH");
                iCostItem.setSno(sno);
                iCostItem.setCode("ZLJE" + count);
                iCostItem.setName(reader.getAttribute("XMMC"));
                iCostItem.setUnits(reader.getAttribute("JLDW"));
                iCostItem.setRemark(reader.getAttribute("BZ"));
                iCostItem.setRate(100.0);
                String je = reader.getAttribute("JE");
                if (je != null) {
                    try {
                        // The base expression is set before parsing. So a JE that is not a number
                        // is still kept as the expression, but the row's total stays unset.
                        iCostItem.setBaseExpression(je);
                        iCostItem.setTotal(Double.valueOf(je));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            reader.moveUp();
        }
    }

    /**
     * 读取专业工程暂估价节点
     *
     * @param reader
     * @param unitproject
     */
    protected void readZYGCZGJ(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Adds one row per ZYZGJZC to the first spec listing's estimate table, coded "ZYGCZGJ1",
        // "ZYGCZGJ2", and so on, at rate 100. Unlike readJLJE, it does not clear the existing rows
        // first.
        SpecListing spec = this.getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        CostTab iCost = spec.getZYGCZGCost();

        int count = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZYZGJZC".equals(nodeName)) {
                FlatCalcCostItem iCostItem = new FlatCalcCostItem();
                iCostItem.setRate(100.0);
                iCost.add(iCostItem);
                count++;
                String sno = reader.getAttribute("XH");
                iCostItem.setSno(sno);
                iCostItem.setCode("ZYGCZGJ" + count);
                iCostItem.setName(reader.getAttribute("XMMC"));
                iCostItem.setUnits(reader.getAttribute("JLDW"));
                iCostItem.setRemark(reader.getAttribute("BZ"));
                String je = reader.getAttribute("JE");
                if (je != null) {
                    try {
                        iCostItem.setBaseExpression(je);
                        iCostItem.setTotal(Double.valueOf(je));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            reader.moveUp();
        }
    }

    /**
     * 读取其它费用节点
     *
     * @param reader
     * @param unitproject
     */
    protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject) {
        // Goes into the first child of QTFY and collects the name and unit of each of its child
        // rows. The moveUp at the end pairs with this moveDown.
        reader.moveDown();
        List<String> mcList = new ArrayList<String>();
        List<String> dwList = new ArrayList<String>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            mcList.add(reader.getAttribute("XMMC"));
            dwList.add(reader.getAttribute("JLDW"));
            reader.moveUp();
        }

        // For every spec listing that has a "QT" cost table, any collected name not yet in the
        // table is added as a new calculation row with its unit. Existing rows are left as they
        // are.
        if (!mcList.isEmpty() && unitproject.hasChildren()) {
            for (BaseItem baseItem : unitproject.getChildren()) {
                if (!(baseItem instanceof SpecListing)) {
                    continue;
                }
                SpecListing spec = (SpecListing) baseItem;
                Object qt = spec.getObjectByName("QT");
                if (!(qt instanceof CostTab)) {
                    continue;
                }
                CostTab qtCostTab = (CostTab) qt;
                CalcCostItem calc;

                for (int i = 0; i < mcList.size(); i++) {
                    String mc = mcList.get(i);

                    calc = this.getCalcCostItemByName(qtCostTab, mc);

                    if (calc == null) {
                        calc = qtCostTab.createCalcCostItem();
                        calc.setName(mc);
                        calc.setUnits(dwList.get(i));
                        // The generated code uses the table size before the add. For example, a
                        // table with 4 children gives "CODE4".
                        calc.setCode("CODE" + qtCostTab.subSize());
                        qtCostTab.add(calc);
                    }
                }

            }

        }

        reader.moveUp();

    }

    /**
     * Returns the first calculation row whose name equals the given name exactly. It returns null
     * for a null name, a null table or an empty table.
     */
    protected CalcCostItem getCalcCostItemByName(CostTab costTab, String name) {
        if (name == null || costTab == null || !costTab.hasChildren()) {
            return null;
        }
        for (BaseItem baseItem : costTab.getChildren()) {
            if (baseItem instanceof CalcCostItem) {
                CalcCostItem calcCostItem = (CalcCostItem) baseItem;
                if (name.equals(calcCostItem.getName())) {
                    return calcCostItem;
                }
            }
        }
        return null;
    }

    /**
     * 获取第一个分部工程
     *
     * @param unitProject
     * @return
     */
    protected SpecListing getFirstSpecLisintg(UnitProject unitProject) {
        // A null unit gives null.
        if (unitProject == null) {
            return null;
        }

        // An empty unit gets a new spec listing named "零星分项", so the import readers always have a
        // place to put rows.
        if (unitProject.subSize() == 0) {
            DocumentDirector dd = new DocumentDirector();
            return dd.addSpecListing(unitProject, "零星分项", -1);
        }

        // Returns null when the first child is not a SpecListing, and the calling readers then do
        // nothing.
        if (unitProject.getItem(0) instanceof SpecListing) {
            return (SpecListing) unitProject.getItem(0);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean canConvert(Class type) {
        // Matches only the exact UnitProject class, so subclasses are not handled by this
        // converter.
        return UnitProject.class.equals(type);
    }
}
