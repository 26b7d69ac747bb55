/*
 * Builds a quota from its XML node. The quota is created through bidprojectCtrl and given its
 * code, unit, quantity, name, price, total and a single condition built from QFLB. Its fee totals
 * are then read into its result value set and divided by the quantity into a per-unit price value
 * set. Child nodes add content items with their materials, including nested contents under each
 * material, and a flat cost table of rate items. The quota is added into its parent's value set
 * last, after all its children are in.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.converter.BidQuotaConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.util.List;

public class StrictQuotaConverter extends BidQuotaConverter
{

    private List<Tuple<String, String>> vsNodeFlags;
    private Field priceField;
    private Field marketPriceField;
    private Field rcjTypeField;
    private Field priceValueSetField;

    /**
     * Looked up once from the G2P_QuotaCostTab option and passed to guessItemCode for every cost
     * item.
     */
    private Option option;
    /**
     * Kept so that createNewMaterial can look up the material options for each material.
     */
    private ConvertConfig config;

    public StrictQuotaConverter(ConvertConfig config) {
        this.config = config;
        vsNodeFlags = StrictImportUtil.getNodeFlagTuple();
        priceField = prepareField(Quota.class, "price");
        marketPriceField = prepareField(Material.class, "marketPrice");
        rcjTypeField = prepareField(Material.class, "RCJType");
        priceValueSetField = prepareField(Quota.class, "priceValueSet");
        option = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_QuotaCostTab");
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String name = reader.getAttribute("XMMC");
        // No quota is added when XMMC is missing or empty.
        if (StringUtil.isStringEmptyOrNull(name))
        {
            return null;
        }
        Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
        if (quota == null)
        {
            return null;
        }
        setQuotaCode(reader, quota);
        quota.setCalcUnit(reader.getAttribute("JLDW"));
        quota.getFormula().setRatio(1.0);
        quota.setQtyExpr(reader.getAttribute("GCSL"));
        quota.setName(reader.getAttribute("XMMC"));
        double price = readDecValue(reader, "ZHDJ");
        setValueByReflect(priceField, quota, price);
        quota.setTotal(readDecValue(reader, "HJ"));
        CondSet cs = new CondSet("", "");
        cs.addCond("取费类别", reader.getAttribute("QFLB"), "");
        quota.setCondSet(cs);

        ValueSet resultValueSet = quota.getResultValueSet();
        // Fees go into the quota's own result value set first, because buildPriceValueSet derives
        // the per-unit values from it.
        readFeeToValueSet(reader, resultValueSet, vsNodeFlags);
        buildPriceValueSet(quota, resultValueSet);
        applyQuota(quota, reader, context);

        addToParentValueSet(quota);
        return quota;
    }

    private void buildPriceValueSet(Quota quota, ValueSet resultValueSet)
    {
        // getQty is read only after the GCSL expression has been set above.
        double qty = quota.getQty();
        // A quantity within 1e-07 of zero leaves the price value set untouched, avoiding division
        // by zero. Otherwise each flag is divided by the quantity, so a total of 300 with qty 1.5
        // stores 200.
        if (Math.abs(qty) >= 1e-07)
        {
            ValueSet vs = new ValueSet();
            for (String flag : resultValueSet.getFlags())
            {
                vs.add(flag, resultValueSet.getValue(flag) / qty);
            }
            setValueByReflect(priceValueSetField, quota, vs);
        }
    }

    private void setQuotaCode(HierarchicalStreamReader reader, Quota quota)
    {
        String dispcode = reader.getAttribute("DEBH");
        String[] codelist = null;
        if (!StringUtil.isStringEmptyOrNull(dispcode))
        {
            // getFilterCode splits the DEBH text: element 1 becomes the code and element 0 the
            // quota definition, each applied only when non-empty.
            codelist = getFilterCode(dispcode);
            if (!StringUtil.isStringEmptyOrNull(codelist[1]))
            {
                quota.setCode(codelist[1]);
            }
            if (!StringUtil.isStringEmptyOrNull(codelist[0]))
            {
                quota.setQuotaDef(codelist[0]);
            }
        }
    }

    private void applyQuota(Quota quota, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            // Names are upper-cased, so child nodes match regardless of their case.
            String nodeName = reader.getNodeName().toUpperCase();
            if ("DEXHL".equals(nodeName))
            {// 定额消耗量
                createContents(quota, reader, context);
            }
            else if ("ZHDJZC".equals(nodeName))
            {
                // Each ZHDJZC node gets a new cost table with an empty code and name, which is set
                // on the quota before its items are added.
                FlatCostTab costTab = new FlatCostTab();
                costTab.setCode("");
                costTab.setName(""); // 清空名称
                quota.setCostTab(costTab);
                createCalcCostItem(costTab, reader, context);
            }
            reader.moveUp();
        }
    }

    private void createContents(Quota quota, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            if ("XHL".equals(nodeName))
            {
                // The content is built from the XHL node's own attributes first; its PHB children
                // then add contents under that content's material.
                Content content = createContent(quota, reader, context);
                createBCPContents(content.getMaterial(), reader, context);
            }

            reader.moveUp();
        }
    }

    /**
     * 定额子项目
     */
    private Content createContent(BaseItem parent, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        double qty = readDecValue(reader, "SL");
        Content content = new Content();
        Material mate = getMaterial(reader, context);

        // The content is attached to the parent before the precision lookups, which receive the
        // content itself.
        parent.add(content);
        IProjectParam projParam = BidProjectHelper.bidprojectCtrl.getProject().getProjectParam();
        // The defaults of -6 for quantity and -5 for total apply only when the project has no
        // parameters.
        int qtyDec = -6;
        if (projParam != null)
        {
            qtyDec = projParam.getPrecision(content, "Qty");
        }
        content.setQtyExpr(FormatUtil.roundDecimal(qty, qtyDec));
        content.setMaterial(mate);
        content.setAllQty(qty);
        double tempTotal = 0;
        double marketPrice = readDecValue(reader, "DJ");
        int totalDec = -5;
        if (projParam != null)
        {
            totalDec = projParam.getPrecision(content, "Total");
        }
        // Percent contents take 1% of price times quantity: DJ 200 and SL 5 give 10 instead of
        // 1000.
        if (content.isPercentContent())
        {
            tempTotal = FuncMath.roundFloatTo(marketPrice * qty * 0.01, totalDec);
        }
        else
        {
            tempTotal = FuncMath.roundFloatTo(marketPrice * qty, totalDec);
        }
        content.setTotal(tempTotal);

        return content;
    }

    private void createBCPContents(Material parent, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String rcjType = parent.getRCJType();
        // The material's type is blanked while its nested contents are built and restored
        // afterwards, including when no PHB node is found.
        setValueByReflect(rcjTypeField, parent, "");
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            if ("PHB".equals(nodeName))
            {
                createBCPContent(parent, reader, context);
            }
            reader.moveUp();
        }
        setValueByReflect(rcjTypeField, parent, rcjType);
    }

    private void createBCPContent(BaseItem parent, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            if ("PHBZC".equals(nodeName))
            {
                // Nested contents are added to the material itself, using the same reading rules
                // as top-level contents.
                createContent(parent, reader, context);
            }
            reader.moveUp();
        }
    }

    private Material getMaterial(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String dispcode = readStrValue(reader, "BH");
        String subCode = "";
        String code = dispcode;
        if (dispcode.length() > 3)
        {
            // The last three characters become the sub-code, so "12345678" gives code "12345" and
            // sub-code "678". Codes of three characters or fewer stay whole with an empty
            // sub-code.
            code = code.substring(0, dispcode.length() - 3);
            subCode = dispcode.substring(dispcode.length() - 3);
        }

        return createNewMaterial(reader, code, subCode);
    }

    private Material createNewMaterial(HierarchicalStreamReader reader, String code, String subCode)
    {
        Material material = new Material();
        material.setMateCode(code);
        material.setCode(code);
        material.setSubCode(subCode);
        material.setName(readStrValue(reader, "MC"));
        material.setCalcUnit(readStrValue(reader, "DW"));
        material.setMspec(readStrValue(reader, "GG"));
        setValueByReflect(marketPriceField, material, readDecValue(reader, "DJ"));
        // LB and GYFS are translated through the G2P_ContentLB and G2P_ContentGYFS options, which
        // are fetched from config again for each material.
        String rcjType =
            BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentLB",
                readStrValue(reader, "LB"));
        setValueByReflect(rcjTypeField, material, rcjType);
        String provider =
            BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentGYFS",
                readStrValue(reader, "GYFS"));
        material.setMateProvName(provider);
        // Boolean.valueOf is true only for "true" in any case, so a missing or other ZYCL gives
        // false.
        material.setMainMate(Boolean.valueOf(reader.getAttribute("ZYCL")));
        return material;
    }

    private void createCalcCostItem(FlatCostTab costTab, HierarchicalStreamReader reader, UnmarshallingContext context) {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            if ("FYXM".equals(nodeName))
            {// 费用项目
                // The JSBF attribute supplies the base expression text of each rate item.
                FlatCalcCostItem fcci = StrictImportUtil.createItem(reader, "JSBF");
                // 这里检索一下项目里面是不是有code相同的
                guessItemCode(fcci, option);
                // Items are added in the order of the FYXM nodes.
                costTab.add(fcci);
            }
            reader.moveUp();
        }
    }
}
