/*
 * XStream converter that writes a ComponentQuota out as a record and reads such a record back into
 * a new quota. marshal writes the code, name, unit and quantity, then either zeroed price fields
 * or prices taken from the quota's price value set, then a DEXHL block of content items and a
 * ZHDJZC block of cost-analysis rows, with the ConvertConfig choosing the variant of each part. In
 * A mode the analysis rows are rebuilt from the level-1 items plus added machinery, material,
 * labour and total rows. That rebuild renumbers items the cost tab still holds, so marshal saves
 * their sequence numbers first and restores them at the end. unmarshal creates the quota through
 * the project controller, cleans its code with getFilterCode and lets applyQuota look the code up
 * in the quota library to generate its content.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 装配式构件定额
 * 
 */
public class BidComponentQuotaConverter17 extends BidAbstractConverter implements Converter
{
    protected static final String SEPARATE_STRING = "//";

    // 定额换算标记
    protected static final String[] QUOTA_ADJUST_CODE = {"换", "T"};

    /**
     * Read on every marshal call and by needEmptyDEXHLNode; the no-arg constructor leaves it
     * unset, so marshalling needs an instance built with the config constructor.
     */
    private ConvertConfig config;

    /**
     * C-tor
     * @param config
     */
    public BidComponentQuotaConverter17(ConvertConfig config)
    {
        this.config = config;
    }

    public BidComponentQuotaConverter17()
    {
    }

    @Override
    protected String[] getProperties()
    {
        return null;
    }

    // 设置序列化规则：构件定额――――――一条
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        ComponentQuota quota = (ComponentQuota)source;

        // Passed as the precision to every writerDec amount and to getQuotaValue, so all exported
        // money values share one rounding setting.
        int dec = -2;// 序列化数据的精度固定位-2

        // 定额编号
        String dispCode = quota.getDispCode();
        // A null display code is written as an empty DEBH rather than omitted.
        dispCode = dispCode == null ? "" : dispCode;
        String code = dispCode;
        writerStr(writer, "DEBH", code);

        // The flag picks the quota's name instead of its display name for XMMC.
        if (config.isExportNameWithTag()) {
            writerStr(writer, "XMMC", quota.getName());
        } else {
            writerStr(writer, "XMMC", quota.getDispName());
        }
        // 计量单位
        writerStr(writer, "JLDW", quota.getCalcUnit());
        // 工程数量
        writerDec(writer, "GCSL", quota.getQty(), dec);

        // 构件定额价格（精度固定为-2)
        if (config.isExportListing() || !config.isWithQuotaCode()) {
            // When exporting the listing, or exporting without quota codes, every price field is
            // the literal "0" and the two coefficient fields are empty, whatever the quota holds.
            writerStr(writer, "ZHDJ", "0");
            writerStr(writer, "HJ", "0");
            // 系数
            writerStr(writer, "JSGD", "");
            writerStr(writer, "HSJL", "");
            // 人工费
            writerStr(writer, "RGF", "0");
            // 材料费
            writerStr(writer, "CLF", "0");
            // 设备费
            writerStr(writer, "SBF", "0");
            // 机械费
            writerStr(writer, "JXF", "0");
            // 风险费
            writerStr(writer, "ZHF", "0");
            // 其中 企管费
            writerStr(writer, "QGF", "0");
            // 利润
            writerStr(writer, "LR", "0");
            // 规费
            writerStr(writer, "GF", "0");
            // 税金
            writerStr(writer, "SJ", "0");
        }
        else
        {
            // 构件定额价格（精度固定为-2)
            writerDec(writer, "ZHDJ", quota.getPrice(), dec);
            writerDec(writer, "HJ", quota.getTotal(), dec);
            // 系数
            writerStr(writer, "JSGD", "");
            writerStr(writer, "HSJL", "");
            // 人工费
            ValueSet vs = quota.getPriceValueSet();
            // With no price value set, or an empty one, none of RGF to SJ is written in this
            // branch, so those nodes are absent from the record.
            if (vs != null && vs.count() != 0)
            {
                writerDec(writer, "RGF", ValueSetUtil.getValue("YZCRGF", vs), dec);

                // 材料费
                writerDec(writer, "CLF", ValueSetUtil.getValue("YZCCLF", vs), dec);

                // 设备费
                writerDec(writer, "SBF", ValueSetUtil.getValue("SBF", vs), dec);
                // 机械费
                writerDec(writer, "JXF", ValueSetUtil.getValue("YZCJXF", vs), dec);
                // 风险费
                writerDec(writer, "ZHF", ValueSetUtil.getValue("YZCZHF", vs), dec);
                // The fee breakdown is written only for a quota owned by a Listing; under any
                // other owner the four fees are written as zeros.
                if (quota.getOwner() instanceof Listing)   
                {
                    // 其中 企管费
                    writerDecStr(writer, "QGF", StringUtil.formatDecimalByDef(ValueSetUtil.getValue("QGF", vs)));
                    // 利润
                    writerDecStr(writer, "LR", StringUtil.formatDecimalByDef(ValueSetUtil.getValue("LR", vs)));
                    // 规费
                    writerDecStr(writer, "GF", StringUtil.formatDecimalByDef(ValueSetUtil.getValue("GF", vs)));
                    // 税金
                    writerDecStr(writer, "SJ", StringUtil.formatDecimalByDef(ValueSetUtil.getValue("SJ", vs)));
                } 
                else
                {
                    // 其中 企管费
                    writerStr(writer, "QGF", "0");
                    // 利润
                    writerStr(writer, "LR", "0");
                    // 规费
                    writerStr(writer, "GF", "0");
                    // 税金
                    writerStr(writer, "SJ", "0");
                    
                }
            }
        }
        // 序列化 "DEXHL" 、"XHL"
        List<BaseItem> contents = quota.getChildItemByClass(Content.class);
        // DEXHL is always emitted: either one XHL child per Content item, marshalled through the
        // context, or the blank node when needEmptyDEXHLNode says so.
        if (!needEmptyDEXHLNode(quota, contents))
        {
            writer.startNode("DEXHL");
            for (BaseItem item : contents)
            {
                writeObj(context, writer, "XHL", item);
            }
            writer.endNode();
        }
        else
        {
            BidConverterUtil17.writeBlankNode4DEXHL(writer);
        }

        // 序列化"ZHDJZC"、"FYXM"
        CalcCostItem costitem;
        List<BaseItem> items;
        CostTab costtab = quota.getCostTab();
        // ZHDJZC is likewise always emitted, as the blank node when there is no analysis table or
        // it has no children.
        if (costtab == null || !costtab.hasChildren())
        {
            // 没有分析表也写为空ZHDJZC节点
            BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
        }
        else
        {
            items = costtab.getChildren();
            // Records every flat item and its current sequence number before addRCJitem renumbers
            // the shared level-1 items, so the loop after the write can put the numbers back.
            List<BaseItem> ownItems = new ArrayList<BaseItem>();
            List<String> ownSnos = new ArrayList<String>();
            // A模方式add用于分析的JXF,CLF,RGF,以及用于显示的综合单价
            if (costtab.isAMode())
            {
                for (BaseItem item : items)
                {
                    if (item instanceof FlatCalcCostItem)
                    {
                        ownItems.add(item);
                        ownSnos.add(((FlatCalcCostItem)item).getSno());
                    }
                }
                // From here items holds only the level-1 items plus the added rows, not the full
                // cost tab.
                items = addRCJitem(items, quota, dec);
            }
            // Nothing to list, or quota codes switched off, gives the blank node even when an
            // analysis table exists.
            if (CollectionUtil.isEmpty(items) || !config.isWithQuotaCode()) {
                BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
            }
            else
            {
                writer.startNode("ZHDJZC");
                writerStr(writer, "BZ", "");// 表注
                for (BaseItem item : items)
                {
                    // Children that are not calculable cost items produce no FYXM row.
                    if (!(item instanceof CalcCostItem))
                        continue;

                    costitem = (CalcCostItem)item;
                    writer.startNode("FYXM");
                    writerStr(writer, "XH", costitem.getSno());
                    // A row named 机械费 is exported under the name 施工机械使用费; every other name passes
                    // through.
                    if ("机械费".equals(costitem.getName()))
                    {
                        writerStr(writer, "XMMC", "施工机械使用费");
                    }
                    else
                    {
                        writerStr(writer, "XMMC", costitem.getName());
                    }
                    // Both branches write FL and JSBF the same way and differ only in JE, which is
                    // "0" for a listing export. A rate within 1e-7 of 100 gives FL "0" and the
                    // bare base expression; any other rate, such as 8.5 on base "1+2", gives FL
                    // 8.500 and JSBF "[1+2]*费率".
                    if (config.isExportListing()) {
                        if (Math.abs(costitem.getRate()-100) < 0.0000001) {
                            writerStr(writer, "FL", "0");
                            writerStr(writer, "JSBF", costitem.getBaseExpression());
                        } else {
                            writerDec(writer, "FL", costitem.getRate(), 3);
                            writerStr(writer, "JSBF", getJSBF(costitem, costtab.isAMode()));
                        }
                        writerStr(writer, "JE", "0");
                    } else {
                        if (Math.abs(costitem.getRate()-100) < 0.0000001) {
                            writerStr(writer, "FL", "0");
                            writerStr(writer, "JSBF", costitem.getBaseExpression());
                        } else {
                            writerDec(writer, "FL", costitem.getRate(), 3);
                            writerStr(writer, "JSBF", getJSBF(costitem, costtab.isAMode()));
                        }
                        writerDec(writer, "JE", costitem.getTotal(), dec);
                    }
                    writerStr(writer, "AQWMF", "0");
                    writer.endNode();
                }
                //A模综合完毕
                writer.endNode();
            }
            // Restores the sequence numbers saved before addRCJitem so the cost tab's items are
            // left as they were.
            for (int i = 0; i < ownItems.size(); i++)
            {
                ((FlatCalcCostItem)ownItems.get(i)).setSno(ownSnos.get(i));
            }
        }
    }

    /**
     * Returns false, meaning write real XHL rows, only when there are contents, quota codes are
     * enabled, and CostQuotaUtil does not classify the quota as an FJ cost quota; every other case
     * asks for the blank node.
     */
    protected boolean needEmptyDEXHLNode(ComponentQuota quota, List<BaseItem> contents)
    {
        boolean ret = true;
        if (CollectionUtil.isEmpty(contents) || !config.isWithQuotaCode()) {
            ret = true;
        } else {
            if (CostQuotaUtil.isFJCostQuota(quota)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Builds the JSBF text: an empty or null base gives "", the A-mode 综合单价 row keeps its plain
     * sum expression such as "1+2+3", and any other base b becomes "[b]*费率".
     */
    private String getJSBF(CalcCostItem item, boolean isAmode)
    {
        String baseExpression = item.getBaseExpression();
        if (StringUtil.isStringEmptyOrNull(baseExpression))
        {
            return "";
        }
        if (isAmode && "综合单价".equals(item.getName()))
        {
            return baseExpression;
        }
        return "[" + baseExpression + "]*费率";
    }

    // 给一级费用项增加A模显示的综合单价
    private List<BaseItem> addRCJitem(List<BaseItem> items, ComponentQuota quota, int dec)
    {
        // Works on a new list of the level-1 items, so the cost tab's child list itself is not
        // reordered. With level-1 items [A, B], the three inserts at position 0 give [人工费, 材料费,
        // 施工机械使用费, A, B]. getExpr then yields "1+2+3+4+5", and 综合单价 is appended as the sixth row.
        List<BaseItem> result = getLevel1Items(items);
        buildRCJitem("施工机械使用费", getQuotaValue(quota, "JXF", dec), "", result, 0);
        buildRCJitem("材料费", getQuotaValue(quota, "CLF", dec), "", result, 0);
        buildRCJitem("人工费", getQuotaValue(quota, "RGF", dec), "", result, 0);
        String expr = getExpr(result);
        buildRCJitem("综合单价", quota.getPrice(), expr, result, -1);
        // Runs after every insert so each XH matches the position used in the expression. setSno
        // also changes the level-1 items still held by the cost tab; marshal restores their numbers.
        reSno(result);
        return result;
    }

    // 获取分析表中一级费用项
    private List<BaseItem> getLevel1Items(List<BaseItem> items)
    {
        // A null or empty input gives an empty list, and addRCJitem still adds its four rows to
        // it.
        List<BaseItem> result = new ArrayList<BaseItem>();
        if (CollectionUtil.isEmpty(items))
        {
            return result;
        }
        for (BaseItem item : items)
        {
            if (!(item instanceof FlatCalcCostItem))
            {
                continue;
            }
            if (((FlatCalcCostItem)item).getLevel() == 1)
            {
                result.add(item);
            }
        }
        return result;
    }

    // 取定额结果值并按精度舍入，无值时为0
    private double getQuotaValue(ComponentQuota quota, String flag, int dec)
    {
        // Reads the result value set, not the price value set used for RGF and the other price
        // fields; a flag with no value yields 0 rather than failing.
        ValueSet resultValueSet = quota.getResultValueSet();
        Double value = resultValueSet.getValue(flag);
        if (value == null)
        {
            return 0;
        }
        return FuncMath.roundFloatTo(value, dec);
    }

    private void reSno(List<BaseItem> items)
    {
        // Numbers only flat items, from 1 in list order; other items keep their number and do not
        // use up a position.
        if (CollectionUtil.isEmpty(items))
        {
            return;
        }
        int i = 1;
        for (BaseItem item : items)
        {
            if (item instanceof FlatCalcCostItem)
            {
                ((FlatCalcCostItem)item).setSno(String.valueOf(i++));
            }
        }
    }

    private String getExpr(List<BaseItem> items)
    {
        // Produces "1+2+…+n" for n items: three items give "1+2+3" once the trailing plus is cut,
        // and an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++)
        {
            builder.append((i + 1) + "+");
        }
        String temp = builder.toString();
        if (temp.endsWith("+"))
        {
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }

    private void buildRCJitem(String name, double total, String expr, List<BaseItem> items, int pos)
    {
        // Rate 0 marks the added rows as plain amounts; getJSBF then wraps their empty expression
        // as "".
        FlatCalcCostItem item = new FlatCalcCostItem();
        item.setName(name);
        item.setRate(0);
        item.setTotal(total);
        item.setBaseExpression(expr);
        // A negative position, or one past the last index (including any position on an empty
        // list), appends the item; otherwise it is inserted there, shifting later items down.
        if(pos < 0 || pos > items.size() - 1) {
            items.add(item);
        } else {
            items.add(pos, item);
        }
    }

    // 从HIERARCHICALSTREAM读数据返回一条构件定额
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // A record with neither a name nor a code yields null instead of a quota.
        String name = reader.getAttribute("XMMC");
        String bh = reader.getAttribute("DEBH");
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bh))
        {
            return null;
        }
        // The quota is created and attached by the project controller; if that fails, null is
        // returned and nothing else is read.
        Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
        if (quota != null) {
            String[] codelist = null;
            // 处理定额编号
            if (!StringUtil.isStringEmptyOrNull(bh))
            {
                // The code is stored without its adjustment mark and only when something is left
                // after stripping.
                codelist = getFilterCode(bh);
                if ((codelist[1]!=null) && !"".equals(codelist[1]))
                    quota.setCode(codelist[1]);
            }
            else{
                    quota.setCode("");
            }
                
            // 计量单位
            quota.setCalcUnit(reader.getAttribute("JLDW"));
            // The formula ratio is reset to 1.0 for every imported quota.
            quota.getFormula().setRatio(1.0);
            

            // GCSL is kept as the raw quantity expression text, not parsed here.
            quota.setQtyExpr(reader.getAttribute("GCSL"));
            
            // The name is set after the library lookup, so the XMMC value overrides any name
            // applyQuota assigns.
            applyQuota(codelist, reader.getAttribute("XMMC"), quota);
            // 定额名称
            quota.setName(name);
        }
        return quota;
    }

    private void applyQuota(String[] codelist, String name, Quota quota)
    {
        // qdm starts as an empty model, so the copy block below also runs when no code was given.
        // If a code exists but no specialty could be guessed, the model is only named 补充定额.
        QuotaDataModel qdm = new QuotaDataModel();
            if ((codelist != null) &&(codelist[1] != null) && (!"".equals(codelist[1])))
            {
                if (codelist[0] != null)
                {
                    List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
                    for (AvailableQuotaSpecialty quotaSpec : quotaSpecs)
                    {
                        // Each specialty whose short name equals the guessed one is queried, and
                        // the loop stops at the first non-null detail. If every query returns
                        // null, qdm ends null and nothing is copied. If no specialty matches, the
                        // empty model is kept.
                        if ((quotaSpec.getShortName() != null) && (quotaSpec.getShortName().equals(codelist[0])))
                        {
                            IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
                            String qno = codelist[1].toUpperCase();
                            // A trailing L is dropped before the lookup and written back as the
                            // quota code, so "01010001L" is queried and stored as "01010001".
                            if(qno.endsWith("L")){
                                qno = qno.substring(0,qno.length()-1);
                                quota.setCode(qno);
                            }
                            qdm = quotaService.queryQuotaDetail(codelist[0], qno);
                            if (qdm != null)
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    qdm.setName("补充定额");
                }
            }
            // 找到定额库才将该定额复制
            if (qdm != null)
            {
                quota.setQuotaDef(qdm.getSpec());
                quota.setWorkCode(qdm.getWorkCode());
                IGjService gjService = ServiceFactory.createService(IGjService.class);
                // The first-GJ mode is switched on only around content generation and the
                // stone-type adjustment, then switched off again. Content generation gets true
                // when the library detail carries no number.
                gjService.setUseFirstGJ(true);
                QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null);
                StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);
                gjService.setUseFirstGJ(false);
            }
    }
    
    /**
     * 根据编号获取定额的标准代码
     */
    protected String[] getFilterCode(String code)
    {
        // 去掉换算标记及其后内容
        if (!StringUtil.isStringEmptyOrNull(code)) {
            // The marks are tried in order and the first one found wins, so "A1T2换3" is cut at 换
            // to "A1T2". When no mark occurs, the last search leaves index at -1 and the code is
            // kept whole.
            int index = 0;

            for (String value: QUOTA_ADJUST_CODE) {
                index = code.indexOf(value);

                if (index > -1) {
                    break;
                }
            }

            if (index > -1) {
                code = code.substring(0, index);
            }
        }

        String[] codelist = new String[2]; // codelist[0]:规范名称 codelist[1]:定额编号
        // 八位纯数字编号时按编号推测定额专业
        if (code.length() == 8)
        {
            // Only a code of exactly eight digits gets a guessed specialty, asked for with the
            // project's 17-cost-quota setting inverted. Otherwise codelist[0] stays null, which
            // applyQuota treats as a supplementary quota.
            String quotaCode = code.substring(0, 8);
            if(quotaCode.matches("\\d{8}")){
                String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.bidprojectCtrl.getProject().is17CostQuota());
                if (!StringUtil.isStringEmptyOrNull(spec))
                {
                    codelist[0] = spec;
                }
            }
        }
        codelist[1] = code;
        return codelist;
    }


    // 判断对象类型
    public boolean canConvert(Class type)
    {
        // Matches the exact class only, so subclasses of ComponentQuota are not claimed by this
        // converter.
        return ComponentQuota.class.equals(type);
    }

}
