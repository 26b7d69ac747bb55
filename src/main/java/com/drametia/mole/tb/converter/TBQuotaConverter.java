/*
 * Converts a cost quota between the in-memory Quota model and a nested XML node layout, as an
 * XStream converter for the Quota class only. marshal writes the header fields, then a UNITPRICE
 * node whose cost-split attributes depend on whether the quota follows the 16 standard, the 17
 * standard or neither, and then the contents and cost table. The writers share the field fy: the
 * unit-price writers leave a residual in it that writeCostTab later emits as SUMMARY, so the unit
 * price must be written first. unmarshal walks the child nodes into a new Quota that it has
 * already added to the Listing found in the context under "listing". When audit import is on, it
 * also fills QuotaAudit data through the ZTBUtil instance.
 */
package com.drametia.mole.tb.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ZBTBMapHandler;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 定额转换
 */
public class TBQuotaConverter implements Converter
{
    /**
     * Flags read here pick the print mode, the audit import, the MEMO output and the 16-standard
     * attribute layout.
     */
    private ConvertConfig config;

    public TBQuotaConverter(ConvertConfig config)
    {
        this.config = config;
    }

    /**
     * Needed whenever config enables audit import, because readAuditData and unmarshal call util,
     * which stays null with the one-argument constructor.
     */
    public TBQuotaConverter(ConvertConfig config, ZTBUtil util)
    {
        this.config = config;
        this.util = util;
    }

    /**
     * Residual set by the unit-price writers as the price minus the written components, and read
     * by writeCostTab as the SUMMARY attribute; it makes marshal stateful, so one instance should
     * not marshal two quotas at once.
     */
    private double fy; //费用

    /**
     * Only writeCostTab applies this filter; write17CostTabItems exports every cost item.
     */
    private static final String[] NEED_EXPORT_COSTTAB_ITEM_CODES = {"QGF", "LR", "FXF", "GF", "SJ"}; // 导出计价文件需要的费用项目代码


    /**
     * 导出定额数据
     *
     * @param source
     * @param writer
     * @param context
     */
    public  void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        Quota quota = (Quota) source;
        // SNO is always written as "0" here, whatever the quota's own sequence number.
        ConvertUtil.writeValueNode(writer, "SNO", "0");
        String spec = QuotaDefSingleton.getQuotaDBName(quota.getQuotaDef());
        ConvertUtil.writeValueNode(writer, "QUOTAID", spec);
        ConvertUtil.writeValueNode(writer, "QUOTANO", quota.getCode());
        ConvertUtil.writeValueNode(writer, "QUOTANAME", quota.getName());
        ConvertUtil.writeValueNode(writer, "UNIT", quota.getCalcUnit());
        ConvertUtil.writeValueNode(writer, "QUANTITY", quota.getFormatQty());
        // begin 2017新标准 定额数据计算方式差异
        if(CostQuotaUtil.is17CostQuota(quota)){
            // A 17-standard quota with no calc type is written as TOTAL_PRICE, so readers always
            // find a CALCTYPE value.
            ConvertUtil.writeValueNode(writer,"CALCTYPE",
                    quota.getCalcType() == null ? CalcType.TOTAL_PRICE.getName(): quota.getCalcType().getName());
        }
        // end 2017新标准 定额数据计算方式差异

        writeUnitPrice(writer, quota);

        // Rounded to six places here, while the UNITPRICE attributes use the coarser dec rounding
        // of the value writers.
        double sumPrice = quota.getTotal();
        ConvertUtil.writeValueNode(writer, "SUMPRICE", FormatUtil.roundDecimal(sumPrice, 6));
        // MEMO is always written; its value stays empty unless the config flag asks for the
        // remark.
        if (config.isGdMateProv())
            ConvertUtil.writeValueNode(writer, "MEMO", CostItemUtil.getRemark(quota));
        else
            ConvertUtil.writeValueNode(writer, "MEMO", null);

        // Must come after writeUnitPrice, since writeCostTab on the non-17 path reads the fy
        // residual that it leaves behind.
        if(CostQuotaUtil.is17CostQuota(quota)){
            writeContents17(writer, quota.getChildren());
            write17CostTabItems(writer,quota.getCostTab());
        }else {
            writeContents(writer, quota.getChildren());
            writeCostTab(writer, quota.getCostTab());
        }


    }

    private void writeUnitPrice(HierarchicalStreamWriter writer, Quota quota)
    {
        // The cost-split attributes go onto UNITPRICE before setValue, as the writer needs
        // attributes before node content.
        writer.startNode("UNITPRICE");
        // 16-standard quotas pick the five-attribute layout for tb type TB_V1_1, or when no config
        // is present, and the three-attribute layout otherwise.
        if(CostQuotaUtil.is16CostQuota(quota)){
            if(config!=null) {
                // 根据版本输出人材机数值
                if (ConvertConfig.TB_TYPE.TB_V1_1.equals(config.getTbType())) {
                    write16Values(writer, quota);
                } else {
                    write16Values_v1_0(writer, quota);
                }
            }else{
                write16Values(writer, quota);
            }
        }else if(CostQuotaUtil.is17CostQuota(quota)){
            write17Values(writer, quota);
        }else {
            writeValues(writer, quota);
        }
        // The node text holds the full unit price, and the attributes split it into parts.
        writer.setValue(FormatUtil.roundDecimal(quota.getPrice(), 6));
        writer.endNode();
    }

    private void writeValues(HierarchicalStreamWriter writer, Quota quota)
    {
        // flags and valFlags are parallel arrays: each written attribute takes its value from the
        // quota value at the same index.
        String[] flags = new String[]{"RGF", "CLF", "JXF"};
        String[] valFlags = new String[]{"RGFHJ", "CLFHJ", "JXFHJ"};
        fy = quota.getPrice();
        double value;
        int dec = -2;
        for (int i = 0; i < flags.length; i++)
        {
            String flag = flags[i];
            String valFlag = valFlags[i];
            Double price = quota.getValueByName(valFlag);
            // The unrounded value is subtracted from fy, and only the written attribute is
            // rounded. For example, price 100 with RGFHJ 30, CLFHJ 50 and JXFHJ 10 gives FY 10.
            value = price == null ? 0 : price;
            fy = fy - value;
            writer.addAttribute(flag, FormatUtil.roundDecimal(FuncMath.roundFloatTo(value, dec), dec));
        }

        // fy is rounded once, after all three subtractions, so FY absorbs whatever remains after
        // the listed components.
        fy = FuncMath.roundFloatTo(fy, dec);
        writer.addAttribute("FY", FormatUtil.roundDecimal(fy, dec));
    }

    /**
     * 生成16标准，人材机不同标准
     * @param writer xml节点
     * @param quota 定额
     */
    private void write16Values_v1_0(HierarchicalStreamWriter writer, Quota quota)
    {
        // Unlike writeValues, the machine attribute JXF comes from JJFHJ here.
        String[] flags = new String[]{"RGF", "CLF", "JXF"};
        String[] valFlags = new String[]{"RGFHJ", "CLFHJ", "JJFHJ"};
        fy = quota.getPrice();
        double value;
        int dec = -2;
        for (int i = 0; i < flags.length; i++)
        {
            String flag = flags[i];
            String valFlag = valFlags[i];
            Double price = quota.getValueByName(valFlag);
            // Each component is rounded before it is subtracted, so FY is the price minus the
            // written figures rather than minus the raw ones.
            value = price == null ? 0 : FuncMath.roundFloatTo(price, dec);
            fy = fy - value;
            writer.addAttribute(flag, FormatUtil.roundDecimal(value, dec));
        }

        fy = FuncMath.roundFloatTo(fy, dec);
        writer.addAttribute("FY", FormatUtil.roundDecimal(fy, dec));
    }

    /**
     * 生成16标准数据，人材机不同标准
     * @param writer xml节点
     * @param quota 定额
     */
    private void write16Values(HierarchicalStreamWriter writer, Quota quota)
    {
        // CLSBF and SBF must come before CLF, because CLF is derived from the two values captured
        // in the earlier passes.
        String[] flags = new String[]{"RGF", "CLSBF","SBF","CLF", "JXF"};
        String[] valFlags = new String[]{"RGFHJ", "CLFHJ","SBHZ","CLHZ", "JJFHJ"};
        // Hold the rounded CLSBF and SBF values for the later CLF pass.
        double clsbf_v = 0,sbf_v = 0;
        fy = quota.getPrice();
        double value;
        int dec = -2;
        for (int i = 0; i < flags.length; i++)
        {
            String flag = flags[i];
            String valFlag = valFlags[i];
            Double price = quota.getValueByName(valFlag);
            value = price == null ? 0 : FuncMath.roundFloatTo(price, dec);
            if ("CLSBF".equals(flag)) {
                clsbf_v = value;
            } else if ("SBF".equals(flag)) {
                sbf_v = value;
            } else if ("CLF".equals(flag)) {
                // CLF is written as CLSBF minus SBF, replacing the value read for its own key. For
                // example, CLFHJ 90 and SBHZ 30 give CLF 60.
                value = FuncMath.roundFloatTo( (clsbf_v - sbf_v), dec);
            }
            // SBF and CLF are parts of CLSBF, so only RGF, CLSBF and JXF reduce fy. For example,
            // price 200 with RGF 40, CLSBF 90 and JXF 20 gives FY 50.
            if (!"CLF".equals(flag) && !"SBF".equals(flag))
                 fy = fy - value;
            writer.addAttribute(flag, FormatUtil.roundDecimal(value, dec));
        }
        fy = FuncMath.roundFloatTo(fy, dec);
        writer.addAttribute("FY", FormatUtil.roundDecimal(fy, dec));
    }

    /**
     * 17新标准人材机
     * @param writer
     * @param quota
     */
    private void write17Values(HierarchicalStreamWriter writer, Quota quota){
        String[] flags = new String[]{"RGF", "CLSBF","SBF","CLF", "JXF"};
        // Same derivation as write16Values, but equipment comes from YGSBF and the material key is
        // CLHJG.
        String[] valFlags = new String[]{"RGFHJ", "CLFHJ","YGSBF","CLHJG", "JJFHJ"};
        double clsbf_v = 0,sbf_v = 0;
        fy = quota.getPrice();
        double value;
        int dec = -2;
        for (int i = 0; i < flags.length; i++)
        {
            String flag = flags[i];
            String valFlag = valFlags[i];
            Double price = quota.getValueByName(valFlag);
            value = price == null ? 0 : FuncMath.roundFloatTo(price, dec);
            if ("CLSBF".equals(flag)) {
                clsbf_v = value;
            } else if ("SBF".equals(flag)) {
                sbf_v = value;
            } else if ("CLF".equals(flag)) {
                value = FuncMath.roundFloatTo( (clsbf_v - sbf_v), dec);
            }
            if (!"CLF".equals(flag) && !"SBF".equals(flag))
                fy = fy - value;
            writer.addAttribute(flag, FormatUtil.roundDecimal(value, dec));
        }
        fy = FuncMath.roundFloatTo(fy, dec);
        writer.addAttribute("FY", FormatUtil.roundDecimal(fy, dec));
    }

    /**
     * Writes one ITEM per child, casting every child to Content; a null list still yields an empty
     * CONTENT node.
     */
    private void writeContents(HierarchicalStreamWriter writer, List<BaseItem> items)
    {
        writer.startNode("CONTENT");
        if (items != null)
        {
            for (BaseItem item : items)
            {
                Content content = (Content) item;
                writer.startNode("ITEM");
                ConvertUtil.writeValueNode(writer, "MATERIALID", content.getDispCode());
                ConvertUtil.writeValueNode(writer, "QTY", StringUtil.formatDecimalByDef(content.getCalcAllQty()));
                writer.endNode();
            }
        }


        writer.endNode();
    }

    /**
     * Same layout as writeContents, but fields go through ConvertUtil.writeString instead of
     * writeValueNode.
     */
    private void writeContents17(HierarchicalStreamWriter writer, List<BaseItem> items){
        writer.startNode("CONTENT");
        if (items != null)
        {
            for (BaseItem item : items)
            {
                Content content = (Content) item;
                writer.startNode("ITEM");
                ConvertUtil.writeString(writer, "MATERIALID", content.getDispCode());
                ConvertUtil.writeString(writer, "QTY", StringUtil.formatDecimalByDef(content.getCalcAllQty()));
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 输出费用表
     */
    private void writeCostTab(HierarchicalStreamWriter writer, CostTab costTab)
    {
        writer.startNode("COSTTABLE");
        // SUMMARY is the fy residual left by writeUnitPrice, not the cost table total, so this
        // method depends on that earlier call.
        writer.addAttribute("SUMMARY", FormatUtil.roundDecimal(fy, 6));

        // Mode "A" with an empty summary code is the setting for the non-17 layout; the 17 layout
        // writes "S" with "ZHDJ".
        ConvertUtil.writeString(writer, "SUMMARYMODE", "A");
        ConvertUtil.writeString(writer, "SUMMARYCODE", "");
        writeCalcCostItems(writer, costTab);

        writer.endNode();
    }

    private void write17CostTabItems(HierarchicalStreamWriter writer, CostTab costTab){
        writer.startNode("COSTTABLE");
        // The 17 layout takes SUMMARY from the cost table's own total, so it does not depend on
        // fy.
        writer.addAttribute("SUMMARY", FormatUtil.roundDecimal(costTab.getTotal(), 6));

        ConvertUtil.writeString(writer, "SUMMARYMODE", "S");
        ConvertUtil.writeString(writer, "SUMMARYCODE", "ZHDJ");
        // Every child is cast to CalcCostItem, and none is filtered here.
        if(costTab.hasChildren()){
            List<BaseItem> items = costTab.getChildren();
            for (BaseItem item : items)
            {
                CalcCostItem cci = (CalcCostItem) item;
                    writer.startNode("ITEM");
                    Expression exp = cci.getBase();
                    ConvertUtil.writeString(writer, "COSTID", ZBTBMapHandler.mapCode(cci.getCode(),"ZHDJ"));
                    ConvertUtil.writeString(writer, "COSTNAME", cci.getName());
                    ConvertUtil.writeString(writer, "BASE", FormatUtil.roundDecimal(exp.getValue(), 6));
                    ConvertUtil.writeString(writer, "BASEEXPR", ZBTBMapHandler.convertBaseExpr(exp.getExpr(),"ZHDJ"));
                    // Rates are stored as percentages and exported as fractions: 12.5 becomes
                    // 0.125, and the readers multiply by 100 again.
                    ConvertUtil.writeString(writer, "RATE", FormatUtil.roundDecimal(cci.getRate()/100d, 6));
                    ConvertUtil.writeString(writer, "VAL", FormatUtil.roundDecimal(cci.getTotal(), 6));
                    writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 输出费用项目信息
     */
    private void writeCalcCostItems(HierarchicalStreamWriter writer, CostTab costTab)
    {
        // A table with no children writes nothing, leaving only the summary fields in COSTTABLE.
        if (costTab.hasChildren())
        {
            List<BaseItem> items = costTab.getChildren();
            for (BaseItem item : items)
            {
                CalcCostItem cci = (CalcCostItem) item;

                // Only items whose code is in NEED_EXPORT_COSTTAB_ITEM_CODES reach the output.
                if (!needExportCostTabItem(cci.getCode()))
                    continue; // 排除非必须的计价程序项目数据

                writer.startNode("ITEM");
                Expression exp = cci.getBase();
                ConvertUtil.writeValueNode(writer, "COSTID", ZBTBMapHandler.mapCode(cci.getCode(),"ZHDJ"));
                ConvertUtil.writeValueNode(writer, "COSTNAME", cci.getName());
                ConvertUtil.writeValueNode(writer, "BASE", FormatUtil.roundDecimal(exp.getValue(), 6));
                ConvertUtil.writeValueNode(writer, "BASEEXPR", ZBTBMapHandler.convertBaseExpr(exp.getExpr(),"ZHDJ"));
                ConvertUtil.writeValueNode(writer, "RATE", FormatUtil.roundDecimal(cci.getRate()/100d, 6));
                ConvertUtil.writeValueNode(writer, "VAL", FormatUtil.roundDecimal(cci.getTotal(),6));
                writer.endNode();
            }

        }
    }

    /**
     * 返回是否需要导出计价程序某项目数据, 某些项目不需要导出
     * @param code 计价程序数据代码
     * @return 返回是否需要导出计价程序某项目数据, 某些项目不需要导出
     */
    private boolean needExportCostTabItem(String code)
    {
        // Linear scan over the five codes; a null code matches none, because equals is called on
        // the list entry.
        for (String needCode : NEED_EXPORT_COSTTAB_ITEM_CODES)
        {
            if (needCode.equals(code))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 读取定额数据
     *
     * @param reader
     * @param context
     * @return
     */
    public  Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // The quota joins the listing before any field is read, so listing.subSize() already
        // counts it when the print-mode sequence number is taken.
        Quota quota = new Quota();
        // The caller must put a Listing into the context under "listing" before unmarshalling.
        Listing listing = (Listing) context.get("listing");
        listing.add(quota);

        // 如果是打印数据, 则重置序号
        if (config.isPrintTB())
            quota.setSno(listing.subSize());

        // Each pass moves down into one child, handles it by node name, runs the audit reader on
        // the same node and moves back up.
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String quotaDefCode;
            String nodeName = TbUtil.getCurrentNodeName(reader);
            String value = "";

            // The UNITPRICE attributes are read before its text, and the text then becomes the
            // quota price through reflection on the "price" field.
            if(StringUtil.sameStr("UNITPRICE", nodeName)) { //16标准导入
                readUnitPriceValuset(reader, quota);
                value = StringUtil.getStringWhetherNull(reader.getValue());
                Double unitPrice = Double.valueOf(StringUtil.null2String0(value));
                ClassUtil.setValue(quota, "price", unitPrice); //设置定额综合单价
            } else {
                value = StringUtil.getStringWhetherNull(reader.getValue());
            }
            // UNITPRICE is already handled above and matches none of the names below; unknown node
            // names are ignored.
            if (StringUtil.sameStr("QUOTAID", nodeName))
            {
                quotaDefCode = QuotaDefSingleton.getQuotaDBCode(value);
                quota.setQuotaDef(quotaDefCode);
            }
            else if (StringUtil.sameStr("QUOTANO", nodeName))
            {
                quota.setCode(value);
            }
            else if (StringUtil.sameStr("QUOTANAME", nodeName))
            {
                quota.setName(value);
            }
            else if (StringUtil.sameStr("UNIT", nodeName))
            {
                quota.setCalcUnit(value);
            }
            else if (StringUtil.sameStr("QUANTITY", nodeName))
            {
                quota.setQty(value);
            }
            else if (StringUtil.sameStr("SUMPRICE", nodeName))
            {
                quota.setTotal(Double.valueOf(StringUtil.null2String0(value)));
            }
            else if (StringUtil.sameStr("MEMO", nodeName))
            {
                quota.setRemark(value);
            }
            else if (StringUtil.sameStr("COSTTABLE", nodeName))
            {
                readCostTables(reader, quota);
            }
            else if (StringUtil.sameStr("CONTENT", nodeName))
            {
                // 只有不是打印数据时, 才导入含量数据.
                if (!config.isPrintTB())
                    readContents(reader, quota);
            }else if(StringUtil.sameStr("CALCTYPE",nodeName)){
                // 2017新标准定额费用计算方式差异
                quota.setCalcType(CalcType.getCalcTypeByName(value));
            }

            // Runs for every child, but acts only on QUANTITY, UNITPRICE and SUMPRICE, and only
            // when audit import is on.
            readAuditData(reader, quota);

            reader.moveUp();
        }

        // 如果设置了审计数据导入, 则读取出该数据, 并设置到定额中.
        if (config.isAuditImport())
        {

            CostTab costTab = quota.getCostTab();
            QuotaAudit audit = (QuotaAudit) quota.getAudit();
            // Loads the audit data onto the cost items first, so that the loop below finds it on
            // each item.
            util.setTbAuditData(costTab, true, true);

            // 将费用项目的审计数据设置到定额审计中.
            for (IBaseItem flatCalcCostItem : costTab.getChildren())
            {
                // Only flat cost items carry audits copied into the quota's tab audit, keyed by
                // item code; other children are skipped.
                if (flatCalcCostItem instanceof FlatCalcCostItem)
                {
                    FlatCalcCostItem costItem = (FlatCalcCostItem) flatCalcCostItem;
                    NormalCalcCostItemAudit costAudit = (NormalCalcCostItemAudit) costItem.getAudit();
                    audit.getTabAudit().putAudit(costItem.getCode(), costAudit);
                }
            }
        }

        return quota;
    }

    /**
     * Null unless the two-argument constructor was used; only the audit paths and their callers
     * need it.
     */
    private ZTBUtil util;

    private void readAuditData(HierarchicalStreamReader reader, Quota quota)
    {
        if (!config.isAuditImport()) // 非导入审计数据.
            return;

        String nodeName = TbUtil.getCurrentNodeName(reader);
        // Fetched before the empty-value check, so the audit object is obtained through util even
        // for nodes that carry no audit value.
        QuotaAudit quotaAudit = (QuotaAudit) util.getAudit(quota);

        String value = StringUtil.getStringWhetherNull(reader.getValue());
        // Blank node text leaves the audit fields unchanged instead of failing in Double.valueOf.
        if (value.trim().isEmpty())
            return;
        if ("QUANTITY".equals(nodeName))
            quotaAudit.setAuditQty(Double.valueOf(value));
        else if ("UNITPRICE".equals(nodeName))
            quotaAudit.setAuditPrice(Double.valueOf(value));
        else if ("SUMPRICE".equals(nodeName))
            quotaAudit.setAuditTotal(Double.valueOf(value));
    }

    // 读取定额含量数据
    private void readContents(HierarchicalStreamReader reader, Quota quota)
    {
        // Accepts ITEM children in two forms: one with attributes, read through
        // ConvertUtil.readString, and one with MATERIALID and QTY child nodes.
        while (reader.hasMoreChildren())
        {
            String code = null;
            String subCode = null;
            String qty = null;
            reader.moveDown();
            String node = TbUtil.getCurrentNodeName(reader);
            if (StringUtil.sameStr("ITEM", node))
            {
                if (reader.getAttributeCount() <= 0)
                {
                    while (reader.hasMoreChildren())
                    {
                        reader.moveDown();
                        String value = StringUtil.getStringWhetherNull(reader.getValue());

                        String nodeName = TbUtil.getCurrentNodeName(reader);
                        if (StringUtil.sameStr(nodeName, "MATERIALID"))
                        {
                            code = value;
                            // Codes longer than three characters are split, the last three
                            // becoming the sub code: "ABCD123" gives code "ABCD" and sub code
                            // "123". Shorter codes stay whole with a null sub code.
                            if (code != null && code.length() > 3)
                            {
                                subCode = code.substring(code.length() - 3);
                                code = code.substring(0, code.length() - 3);

                            }
                        }
                        else if (StringUtil.sameStr(nodeName, "QTY"))
                        {
                            qty = value;
                        }
                        reader.moveUp();
                    }
                }
                else
                {
                    String value;
                    value = ConvertUtil.readString(reader, "MATERIALID");
                    code = value;
                    if (code != null && code.length() > 3)
                    {
                        subCode = code.substring(code.length() - 3);
                        code = code.substring(0, code.length() - 3);
                    }
                    value = ConvertUtil.readString(reader, "QTY");
                    qty = value;

                }
            }
            reader.moveUp();

            // A Content is created only when a non-empty code was found, so non-ITEM children and
            // ITEMs without MATERIALID add nothing.
            if (code != null && code.length() > 0)
            {
                Content cont = new Content();
                quota.add(cont);
                cont.setCode(code);
                cont.setSubCode(subCode);
                cont.setQtyExpr(qty);
            }
        }
    }

    private void readCostTables(HierarchicalStreamReader reader, Quota quota)
    {
        // An empty COSTTABLE returns before SUMMARY is read, leaving the quota's cost table
        // untouched.
        if (!reader.hasMoreChildren())
            return;

        Double value = TbUtil.readDouble(reader, "SUMMARY");
        // Print mode replaces the cost table with a new FlatCostTab; otherwise the quota's
        // existing table is updated in place, so items already there are matched by code.
        if (config.isPrintTB())
        {
            CostTab costTab = new FlatCostTab();
            costTab.setTotal(value);
            quota.setCostTab(costTab);
            readCalItems(reader, costTab);
        }
        else
        {
            CostTab costTab = quota.getCostTab();
            costTab.setTotal(value);
            quota.setCostTab(costTab);
            readCalItems(reader, costTab);
        }

    }

    /**
     * Reads one ITEM in the attribute form, with fields read in a fixed order, unlike the
     * child-node form in readCostTable.
     */
    private void readItems(HierarchicalStreamReader reader, CostTab costTab)
    {
        int index;
        FlatCalcCostItem flatCalItem = new FlatCalcCostItem();
        String value = ConvertUtil.readString(reader, "COSTID");
        // QYGLF is stored as QGF, the code used in NEED_EXPORT_COSTTAB_ITEM_CODES, so imported
        // data can be exported again.
        if (StringUtil.sameStr("QYGLF", value)) {
            value = "QGF";
        }
        // An existing item with the same code is updated; otherwise the new item is added and
        // given that code, so duplicate COSTIDs merge into one item.
        index = costTab.getItemIndexByCode(value);
        if (index >= 0)
            flatCalItem = (FlatCalcCostItem) costTab.getItem(index);
        else
        {
            costTab.add(flatCalItem);
            flatCalItem.setCode(value);
        }

        value = ConvertUtil.readString(reader, "COSTNAME");
        flatCalItem.setName(value);

        value = ConvertUtil.readString(reader, "RATE");
        // The fraction in the file becomes a percentage again: 0.125 is stored as 12.5.
        flatCalItem.setRate(Double.valueOf(StringUtil.null2String0(value)) * 100);

        value = ConvertUtil.readString(reader, "VAL");
        flatCalItem.setTotal(Double.valueOf(StringUtil.null2String0(value)));

        // The item total is also stored in the owning quota's price values under the item code.
        if (costTab.getOwner() instanceof Quota)
            ((Quota) costTab.getOwner()).getPriceValueSet().setValue(flatCalItem.getCode(), flatCalItem.getTotal());

        // A new ZTBUtil is built here, not the util field, so this path works without the
        // two-argument constructor.
        value = ConvertUtil.readString(reader, "BASEEXPR");
        ZTBUtil ut = new ZTBUtil();
        flatCalItem.setBaseExpression(ut.transExpression(value));

        value = ConvertUtil.readString(reader, "BASE");
        flatCalItem.getBase().setValue(Double.valueOf(StringUtil.null2String0(value)));
    }

    private void readCalItems(HierarchicalStreamReader reader, CostTab costTab)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            if (StringUtil.sameStr("ITEM", TbUtil.getCurrentNodeName(reader)))
            {
                // Attribute-form ITEMs go to readItems and child-node ITEMs to readCostTable;
                // other nodes are skipped.
                if (reader.getAttributeCount() > 0)
                    readItems(reader, costTab);
                else
                    readCostTable(reader, costTab);
            }
            reader.moveUp();
        }
    }

    /**
     * 读取费用项目信息
     */
    private void readCostTable(HierarchicalStreamReader reader, CostTab costTab)
    {
        int index;
        // Fields met before COSTID are set on this fresh item, which is not in the table; when
        // COSTID arrives, the item is added to the table or replaced by the existing one with that
        // code.
        FlatCalcCostItem flatCalItem = new FlatCalcCostItem();
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = TbUtil.getCurrentNodeName(reader);
            String value = StringUtil.getStringWhetherNull(reader.getValue());

            if (StringUtil.sameStr("COSTID", nodeName))
            {
                // Same renaming of QYGLF to QGF as in readItems.
                if (StringUtil.sameStr("QYGLF", value)) {
                    value = "QGF";
                }
                index = costTab.getItemIndexByCode(value);
                if (index >= 0)
                    flatCalItem = (FlatCalcCostItem) costTab.getItem(index);
                else
                {
                    costTab.add(flatCalItem);
                    flatCalItem.setCode(value);
                }
            }
            else if (StringUtil.sameStr("COSTNAME", nodeName))
            {
                flatCalItem.setName(value);
            }
            else if (StringUtil.sameStr("RATE", nodeName))
            {
                // Converts the fraction in the file back to the stored percentage.
                flatCalItem.setRate(Double.valueOf(StringUtil.null2String0(value)) * 100);
            }
            else if (StringUtil.sameStr("VAL", nodeName))
            {
                flatCalItem.setTotal(Double.valueOf(StringUtil.null2String0(value)));
                // As in readItems, the total is copied into the owning quota's price values under
                // the item code.
                if (costTab.getOwner() instanceof Quota)
                    ((Quota) costTab.getOwner()).getPriceValueSet().setValue(flatCalItem.getCode(), flatCalItem.getTotal());
            }
            else if (StringUtil.sameStr("BASEEXPR", nodeName))
            {
                ZTBUtil ut = new ZTBUtil();
                flatCalItem.setBaseExpression(ut.transExpression(value));
            }
            else if (StringUtil.sameStr("BASE", nodeName))
            {
                flatCalItem.getBase().setValue(Double.valueOf(StringUtil.null2String0(value)));
            }
            reader.moveUp();
        }
    }

    /**
     * 16新版本人材机
     * @param reader
     * @param quota
     */
    private void readUnitPriceValuset(HierarchicalStreamReader reader, Quota quota) {
        // 人工费
        double rgf = TbUtil.readDouble(reader, "RGF");

        // 材料费
        double clf = TbUtil.readDouble(reader, "CLF");

        // 材料及设备费
        double clsbf = TbUtil.readDouble(reader, "CLSBF");

        // 设备费
        double sbf = TbUtil.readDouble(reader, "SBF");

        // 机械费
        double jxf = TbUtil.readDouble(reader, "JXF");

        // begin 人材机单据数据
        quota.getPriceValueSet().setValue("RGF", rgf);
        // Each amount is stored under its plain key and under the summary keys that the 16 and 17
        // value writers read, so a quota read here can be written out with the same split.
        quota.getPriceValueSet().setValue("RGFHJ", rgf);

        quota.getPriceValueSet().setValue("CLF", clf);
        // The larger of CLSBF and CLF becomes CLFHJ: with CLSBF 90 and CLF 60 it stores 90, the
        // value write16Values then exports as CLSBF.
        quota.getPriceValueSet().setValue("CLFHJ", clsbf > clf ? clsbf : clf);

        quota.getPriceValueSet().setValue("SBF", sbf);
        // SBHZ and YGSBF are the equipment keys read by write16Values and write17Values.
        quota.getPriceValueSet().setValue("SBHZ", sbf);
        quota.getPriceValueSet().setValue("YGSBF", sbf);

        quota.getPriceValueSet().setValue("JXF", jxf);
        // JJFHJ is the machine key that the 16 and 17 writers export as JXF.
        quota.getPriceValueSet().setValue("JJFHJ", jxf);
        // end
    }

    /**
     * 判断是否定额对象
     * @param type 类别
     * @return true--定额对象 false--其他对象
     */
    public  boolean canConvert(Class type)
    {
        // Matches the Quota class exactly, so subclasses of Quota are not handled by this
        // converter.
        if (Quota.class == type)
            return true;
        return false;
    }
}
