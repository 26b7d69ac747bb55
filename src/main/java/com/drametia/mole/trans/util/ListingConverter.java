/*
 * XStream converter that writes a Listing to XML and rebuilds one from it. marshal emits code,
 * name with features, unit, quantity, calculation way, optional prices, work contents,
 * characteristics, optional remark, the measure rule name from the listing service and, when
 * enabled, quotas delegated to the context. unmarshal creates a Listing, attaches it to the
 * "listingowner" object from the context, then reads child elements by name; it needs a Project
 * under "project" in the context to assign codes, and puts the listing under "listing" before
 * quotas are read. Per-instance maps cache library lookups by listing code, so one converter
 * instance reuses results across the listings it reads.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <pre>
 * Description: 	清单节点转换类
 * </pre>
 */
public class ListingConverter implements Converter
{
    /**
     * Decides which optional parts are written on export and which prices and totals are taken on
     * import.
     */
    protected ConvertConfig config;
    /**
     * Listing code to matched library definition, "" when the code had no match; a later listing
     * with the same code skips the service query.
     */
    private Map<String, String> listingDefMap = new HashMap<>();
    /**
     * Listing code to unit, kept only when the library entry has several units, otherwise null.
     */
    private Map<String, String> listingUnitMap = new HashMap<>();
    /**
     * One service instance is created when the class loads and is shared by every converter.
     */
    private static IListingService listingService = ServiceFactory
            .createService(IListingService.class);

    public ListingConverter(ConvertConfig config)
    {
        this.config = config;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context)
    {
        // The source must be a Listing; the elements come out in call order: listing properties,
        // ENGCONTENTITEMS, CHARACTERITEMS, REMARK, CALCULATERULE, then QUOTAITEMS.
        Listing listing = (Listing) source;
        exportListingProps(writer, listing);

        writeWorkContents(writer, listing);
        writeCharaters(writer, listing);

        if (config.isGdMateProv())
        {
            ConvertUtil.writeValueNode(writer, "REMARK", CostItemUtil.getRemark(listing));
        }

        // The rule name is looked up by the library definition derived from config and by the
        // listing code.
        ConvertUtil.writeValueNode(writer, "CALCULATERULE",
                StringUtil.getStringWetherNull(listingService.getMeasureRuleName(getListingDBCode(config), listing.getCode())));

        // 定额标识存在时才导出定额
        if (isExportQuota())
        {
            writeQuotas(writer, context, listing);
        }
    }

    protected String getListingDBCode(ConvertConfig config)
    {
        // LISTING08 is used when there is no config or the cost quota name is blank; otherwise the
        // library follows from that quota name.
        IListingService.ListingDBDef lstDBDef = IListingService.ListingDBDef.LISTING08;

        if (config == null)
        {
            return lstDBDef.getListingDBDef();
        }
        String costQuotaName = config.getCostQuotaName();
        if (StringUtil.isStringEmptyOrNull(costQuotaName))
        {
            return lstDBDef.getListingDBDef();
        }
        lstDBDef = ListingDBCodeUtil.getListingDBDef(costQuotaName);

        return lstDBDef.getListingDBDef();
    }

    /**
     * @function 是否导出定额
     * @return
     */
    protected boolean isExportQuota()
    {
        return this.config.isExportQuota();
    }

    /**
     * @function 导出清单项的基本属性
     * @param writer
     * @param listing
     */
    protected void exportListingProps(HierarchicalStreamWriter writer, Listing listing)
    {
        writer.startNode("LISTNO");
        // MAIN is "T" or "F", and unmarshal reads it back with "T" as true.
        writer.addAttribute("MAIN", listing.isMainCtrlItem() ? "T" : "F");
        String code = listing.getDispCode();
        if (code != null)
        {
            writer.setValue(code);
        }
        writer.endNode();

        // 构成清单项名称
        StringBuilder sb = new StringBuilder();
        sb.append(listing.getName());

        List<String> features = listing.getFeatures();
        if (features != null && !features.isEmpty())
        {
            for (String feature : features)
            {
                sb.append('\n').append(feature);
            }
        }

        ConvertUtil.writeValueNode(writer, "LISTNAME", sb.toString());
        ConvertUtil.writeValueNode(writer, "UNIT", listing.getCalcUnit());
        ConvertUtil.writeValueNode(writer, "QUANTITY", listing.getFormatQty());

        ConvertUtil.writeValueNode(writer, "CALCWAY", getCalcType(listing));

        // Unit price and total price are written only when control-price export is on, rounded to
        // 6 decimals.
        if (config.isExportCtrlPrice())
        {
            ConvertUtil.writeValueNode(writer, "UNITPRICE",
                    FormatUtil.roundDecimal(listing.getPrice(), 6));
            ConvertUtil.writeValueNode(writer, "SUMPRICE",
                    FormatUtil.roundDecimal(listing.getTotal(), 6));
        }
    }

    /**
     * @function 导出计算类型
     * @param listing
     * @return
     */
    protected String getCalcType(Listing listing)
    {
        // Any other calculation type leaves null, so CALCWAY is written as an empty element.
        String type = null;
        switch (listing.getCalcType())
        {
            case TOTAL_PRICE:
                type = "合价";
                break;
            case UNIT_PRICE:
                type = "单价";
                break;
            case CONSULTED_PRICE:
                type = "议价";
                break;
        }
        return type;
    }

    /**
     * @function 输出清单子节点定额节点
     * @param writer
     * @param context
     * @param listing
     */
    private void writeQuotas(HierarchicalStreamWriter writer, MarshallingContext context,
            Listing listing)
    {
        writer.startNode("QUOTAITEMS");

        // Every child is cast to Quota, so another child type throws; each quota is wrapped in
        // ITEM and written by the converter registered for Quota.
        List<BaseItem> items = listing.getChildren();
        if (items != null)
        {
            for (BaseItem item : items)
            {
                Quota quota = (Quota) item;
                writer.startNode("ITEM");
                context.convertAnother(quota);
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * @function 输出清单子节点特征属性
     * @param writer
     * @param listing
     */
    private void writeCharaters(HierarchicalStreamWriter writer, Listing listing)
    {
        // The element is always written, and empty when there are no features.
        writer.startNode("CHARACTERITEMS");

        List<ListingFeature> features = listing.getFeatureList();
        if (features != null)
        {
            for (ListingFeature feature : features)
            {
                writer.startNode("ITEM");
                ConvertUtil.writeValueNode(writer, "NAME", feature.getName());
                ConvertUtil.writeValueNode(writer, "DESCRIPTION", feature.getValue());
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * @function 输出清单子节点工程内容
     * @param writer
     * @param listing
     */
    private void writeWorkContents(HierarchicalStreamWriter writer, Listing listing)
    {
        // The element is always written, and empty when there are no work contents.
        writer.startNode("ENGCONTENTITEMS");

        List<String> contents = listing.getWorkContents();
        if (contents != null)
        {
            for (String content : contents)
            {
                writer.startNode("ITEM");
                ConvertUtil.writeValueNode(writer, "NAME", content);
                writer.endNode();
            }
        }
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // A new listing starts at level 1 and collapsed, and it joins its owner before any child
        // element is read, so it is already in the tree when its quotas are read.
        Listing listing = new Listing();
        listing.setLevel(1);
        listing.expand(false);

        Object object = context.get("listingowner");
        if (object instanceof BaseItem)
        {
            ((BaseItem) object).add(listing);
        }

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();

            // The code is set before the library lookup, because setListingFromDB keys its cache
            // and its query on that code; in print-TB mode no lookup is done.
            if ("LISTNO".endsWith(nodeName))
            {
                String main = reader.getAttribute("MAIN");
                listing.setMainCtrlItem("T".equals(main));
                setListingNo(context, listing, reader.getValue());
                if (!config.isPrintTB())
                {
                    setListingFromDB(listing);
                }
            }
            else if ("LISTNAME".equals(nodeName))
            {
                String name = reader.getValue();
                if (name != null && !"".equals(name))
                {
                    // 把“\r\n”统一替换成“\n”，再按“\n”拆分出名称和特征信息
                    name = name.replaceAll("\r\n", "\n");
                    String token = "\n";
                    String[] namefeature = name.split(token);
                    if (namefeature.length > 0)
                    {
                        listing.setName(StringUtil.getStringWetherNull(namefeature[0]).trim());
                        List<String> features = new ArrayList<String>();
                        for (int i = 1; i < namefeature.length; i++)
                        {
                            features.add(StringUtil.getStringWetherNull(namefeature[i]));
                        }
                        listing.setFeatures(features);
                    }
                    else
                    {
                        listing.setName(name);
                    }
                }
                else
                {
                    listing.setName("");
                }
            }
            else if ("UNIT".equals(nodeName))
            {
                listing.setCalcUnit(reader.getValue());
            }
            else if ("QUANTITY".equals(nodeName))
            {
                listing.setQtyExpr(reader.getValue());
            }
            else if ("CALCWAY".equals(nodeName))
            {
                listing.setCalcType(getTypeByName(reader.getValue()));
            }
            else if ("UNITPRICE".equals(nodeName))
            {
                // The control price is always taken; the working price is taken too unless auto
                // quota apply is on, and always in print-TB mode.
                listing.setCtrlPrice(ConvertUtil.procNumber(reader.getValue()));
                if (!config.isAutoQuotaApply())
                {
                    listing.setPrice(ConvertUtil.procNumber(reader.getValue()));
                }
                if (config.isPrintTB())
                {
                    listing.setPrice(ConvertUtil.procNumber(reader.getValue()));
                }
            }
            else if ("SUMPRICE".equals(nodeName))
            {
                // The control total is always taken; the working total only in read-info-only or
                // print-TB mode.
                listing.setCtrlTotal(ConvertUtil.procNumber(reader.getValue()));
                if (config.isReadInfoOnly())
                {
                    listing.setTotal(ConvertUtil.procNumber(reader.getValue()));
                }
                if (config.isPrintTB())
                {
                    listing.setTotal(ConvertUtil.procNumber(reader.getValue()));
                }
            }
            else if ("ISMAIN".equals(nodeName))
            {
                // ISMAIN "1" marks the main item; whichever of this and the MAIN attribute comes
                // later in the file decides.
                listing.setMainCtrlItem("1".equals(reader.getValue()));
            }
            else if ("ENGCONTENTITEMS".equals(nodeName))
            {
                readWorkContents(reader, context, listing);
            }
            else if ("CHARACTERITEMS".equals(nodeName))
            {
                readCharacters(reader, context, listing);
            }
            else if ("QUOTAITEMS".equals(nodeName))
            {
                readQuotas(reader, context, listing);
            }
            else if ("CHARACTORNAME".equals(nodeName))
            {
                // Appends quoted features from this node to the features already on the listing.
                readLisingXMTZ(reader, context, listing);
            }
            else if ("REMARK".equals(nodeName))
            {
                listing.setRemark(reader.getValue());
            }

            // Called for every child element while the reader is still on it, so an override can
            // inspect any node before moveUp.
            readAuditData(reader, listing);

            reader.moveUp();
        }

        return listing;
    }

    /**
     * 读取审核数据的扩展点，默认不处理
     * 
     * @param reader
     * @param listing
     */
    public void readAuditData(HierarchicalStreamReader reader, Listing listing)
    {

    }

    /**
     * 设置清单编号
     * 
     * @param context Xml读取上下文
     * @param listing 清单对象
     * @param no 清单编号
     */
    private void setListingNo(UnmarshallingContext context, Listing listing, String no)
    {
        // A "project" entry is required in the context; a missing one causes a
        // NullPointerException at getListingSubCodeCreator.
        Project project = (Project) context.get("project");
        ListingSubCodeCreator creator = project.getListingSubCodeCreator();
        // Codes matching NEED_PATCH are stored unchanged; others go through ListingUtil with the
        // sub-code creator and the auto-sub-code setting.
        if (NEED_PATCH.matcher(no).matches())
        {
            listing.setCode(no);
        }
        else
        {
            ListingUtil.setListingCode(creator, listing, no, this.config.isAutoSetSubCode());
        }
    }

    /**
     * 按清单编码匹配清单库，并缓存匹配结果
     * 
     * @param listing
     */
    private void setListingFromDB(Listing listing)
    {
        String lstCode = listing.getCode();
        String lstDBDef = listingDefMap.get(lstCode);
        // The first listing with a code queries the service, and later ones reuse the cached
        // definition; a cached "" is not null, so a known miss is reapplied without another query.
        if (lstDBDef == null)
        {
            // 通过清单编码查询清单库是否存在，存在则设置清单库定义
            lstDBDef = this.getListingDBCode(this.config);

            ListingDataModel model = listingService.queryListingDetail(lstDBDef, lstCode);
            // A match requires a model with a non-empty number; the definition then goes on both
            // the cache and the listing.
            if (model != null && !StringUtil.isStringEmptyOrNull(model.getNumber()))
            {
                listingDefMap.put(lstCode, lstDBDef);
                listing.setListingDef(lstDBDef);

                String unit = model.getUnit();
                // The unit is cached only for entries with several units, otherwise null.
                if (!ListingUtil.isMultiUnit(model))
                {
                    unit = null;
                }
                listingUnitMap.put(lstCode, unit);
            }
            else
            {
                listingDefMap.put(lstCode, "");
                listingUnitMap.put(lstCode, null);
                listing.setListingDef("");
            }
        }
        else
        {
            listing.setListingDef(lstDBDef);
        }
    }

    /**
     * Reverses getCalcType; unknown text, or null, gives a null type.
     */
    private CalcType getTypeByName(String name)
    {
        CalcType type = null;
        if ("合价".equals(name))
        {
            type = CalcType.TOTAL_PRICE;
        }
        else if ("单价".equals(name))
        {
            type = CalcType.UNIT_PRICE;
        }
        else if ("议价".equals(name))
        {
            type = CalcType.CONSULTED_PRICE;
        }
        return type;
    }

    /**
     * Collects the NAME text under each ITEM and ignores other nodes; the listing's work contents
     * are replaced even when nothing is found.
     */
    private void readWorkContents(HierarchicalStreamReader reader, UnmarshallingContext context,
            Listing listing)
    {
        List<String> workContents = new ArrayList<String>();
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            if ("ITEM".equals(reader.getNodeName().toUpperCase()))
            {
                while (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    if ("NAME".equals(reader.getNodeName().toUpperCase()))
                    {
                        workContents.add(reader.getValue());
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        listing.setWorkContents(workContents);
    }

    private void readLisingXMTZ(HierarchicalStreamReader reader, UnmarshallingContext context,
            Listing listing)
    {
        // Input such as "a","b","c" becomes "a@@@@b@@@@c" with its quotes, then a@@@@b@@@@c, then
        // three features; empty text changes nothing.
        String value = reader.getValue();
        if (StringUtil.isStringEmptyOrNull(value))
        {
            return;
        }

        // The feature list is attached before parsing, so a failed parse can still leave an empty
        // list on the listing.
        List<String> features = listing.getFeatures();
        if (features == null)
        {
            features = new ArrayList<String>();
            listing.setFeatures(features);
        }

        // A one-character value makes substring(1, 0) throw, and the exception is ignored with no
        // features added.
        try
        {
            // 第一个和最后一个双引号去掉
            value = value.replaceAll("\",\"", "@@@@");
            value = value.substring(1, value.length() - 1);
            String[] split = value.split("@@@@");
            features.addAll(Arrays.asList(split));
        }
        catch (Exception e)
        {
            // 发生异常，直接忽略
        }
    }

    /**
     * Each ITEM yields one feature, even when it lacks NAME or DESCRIPTION; the previous feature
     * list is replaced.
     */
    private void readCharacters(HierarchicalStreamReader reader, UnmarshallingContext context,
            Listing listing)
    {
        List<ListingFeature> features = new ArrayList<ListingFeature>();
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            if ("ITEM".equals(reader.getNodeName().toUpperCase()))
            {
                ListingFeature feature = new ListingFeature();
                while (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    String nodeName = reader.getNodeName().toUpperCase();
                    if ("NAME".equals(nodeName))
                    {
                        feature.setName(reader.getValue());
                    }
                    else if ("DESCRIPTION".equals(nodeName))
                    {
                        feature.setValue(reader.getValue());
                    }
                    reader.moveUp();
                }
                features.add(feature);
            }
            reader.moveUp();
        }
        listing.setFeatureList(features);
    }

    private void readQuotas(HierarchicalStreamReader reader, UnmarshallingContext context,
            Listing listing)
    {
        // Makes the listing available in the context before any quota is converted; the value
        // returned by convertAnother is not kept here.
        context.put("listing", listing);

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();

            if ("ITEM".equals(nodeName))
            {
                context.convertAnother(listing, Quota.class);
            }
            reader.moveUp();
        }
    }

    @Override
    public boolean canConvert(Class type)
    {
        // Only the exact Listing class is accepted, not subclasses.
        if (Listing.class == type)
        {
            return true;
        }
        return false;
    }

    /**
     * Whole-code match: 9 digits, 4 digits, CS with 4 digits (any case, so "cs0101" too), or 9
     * digits after one of two listed prefix characters; "010101001" matches, "010101001001" does
     * not.
     */
    private static final Pattern NEED_PATCH = Pattern.compile("\\d{9}|\\d{4}|CS\\d{4}|闽\\d{9}|厦\\d{9}",
            Pattern.CASE_INSENSITIVE);
}
