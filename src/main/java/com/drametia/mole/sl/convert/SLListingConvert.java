/*
 * Converts a Listing to and from an XStream XML element. Export writes the listing's basic values
 * first, then its work contents, its feature items, an empty CALCULATERULE node and, when the
 * config allows it, its quotas, each handed on to the quota converter. Import walks the child
 * nodes in document order and uses the shared UnmarshallingContext: it reads "FX" to find the
 * parent item and "project" to build the code, and it puts the listing under "Listing" so the
 * quota converter can attach each quota. Node order matters on import, because reading LISTNO
 * reloads the features from the listing database and clears any features read before it.
 */
package com.drametia.mole.sl.convert;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 清单转换
 */
public class SLListingConvert implements Converter {

    /**
     * 配置
     */
    private ConvertConfig config;

    /**
     * 清单服务接口
     */
    private static IListingService listingService = ServiceFactory
            .createService(IListingService.class);

    /**
     * The config decides whether quotas are exported and whether sub-codes are set automatically
     * when a code is read.
     */
    public SLListingConvert(ConvertConfig config) {
        this.config = config;
    }

    @Override
    public boolean canConvert(Class type) {
        // Only the exact Listing class matches, so subclasses of Listing are not handled by this
        // converter.
        if (Listing.class == type) {
            return true;
        }
        return false;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        // Nodes are written in this fixed order: basic values, ENGCONTENTITEMS, CHARACTERITEMS,
        // CALCULATERULE, then QUOTAITEMS.
        Listing listing = (Listing) source;
        exportListingProps(writer, listing);
        writeWorkContents(writer, listing);
        writeCharaters(writer, listing);

        // CALCULATERULE is always written, with an empty value.
        ConvertUtil.writeValueNode(writer, "CALCULATERULE", "");
        if (isExportQuota()) {
            writeQuotas(writer, context, listing);
        }
    }

    /**
     * 是否导出定额
     * 
     * @return
     */
    protected boolean isExportQuota() {
        return config.isExportQuota();
    }

    /**
     * 导出清单基础属性
     * 
     * @param writer
     * @param listing
     */
    protected void exportListingProps(HierarchicalStreamWriter writer,
            Listing listing) {
        // LISTNO takes the display code rather than the internal code.
        ConvertUtil.writeValueNode(writer, "LISTNO", listing.getDispCode());
        // 导出时将特征合并到清单名称中
        StringBuilder sb = new StringBuilder();
        sb.append(listing.getName());
        // The text features are folded into LISTNAME, so they are not written as separate nodes.
        List<String> features = listing.getFeatures();
        if (features != null && !features.isEmpty()) {
            for (String feature : features) {
                // Each text feature goes on its own line after a CRLF, e.g. name "Wall" with
                // features "a" and "b" becomes "Wall\r\na\r\nb". On import, LISTNAME is split on
                // line breaks to get them back.
                sb.append('\r').append('\n').append(feature);
            }
        }
        // With no features, or an empty feature list, LISTNAME is just the plain name.
        ConvertUtil.writeValueNode(writer, "LISTNAME", sb.toString());
        ConvertUtil.writeValueNode(writer, "UNIT", listing.getCalcUnit());
        ConvertUtil.writeValueNode(writer, "QUANTITY",
                String.valueOf(listing.getQty()));
        // CALCWAY holds the Chinese calc-type name that getTypeByName maps back on import.
        ConvertUtil.writeValueNode(writer, "CALCWAY", getCalcType(listing));
        // Zero and negative prices are left out, so on import the price node is absent rather than
        // 0.
        if (listing.getCtrlPrice() > 0) {
            ConvertUtil.writeValueNode(writer, "UNITPRICE",
                    String.valueOf(listing.getCtrlPrice()));
        }
        if (listing.getCtrlTotal() > 0) {
            ConvertUtil.writeValueNode(writer, "SUMPRICE",
                    String.valueOf(listing.getCtrlTotal()));
        }
        // Only the exact string "1" marks a main control item.
        ConvertUtil.writeValueNode(writer, "ISMAIN",
                listing.isMainCtrlItem() ? "1" : "0");
    }

    /**
     * 获取计算类型名称
     * 
     * @param listing
     * @return
     */
    protected String getCalcType(Listing listing) {
        String type = null;
        // Maps TOTAL_PRICE to 合价, UNIT_PRICE to 单价 and CONSULTED_PRICE to 议价, the same names
        // getTypeByName reads back.
        switch (listing.getCalcType()) {
        case TOTAL_PRICE: {
            type = "合价";
            break;
        }
        case UNIT_PRICE: {
            type = "单价";
            break;
        }
        case CONSULTED_PRICE: {
            type = "议价";
            break;
        }
        // Any other calc type falls through and the method returns null.
        default:
            break;
        }
        return type;
    }

    /**
     * 导出定额
     * 
     * @param writer
     * @param context
     * @param listing
     */
    private void writeQuotas(HierarchicalStreamWriter writer,
            MarshallingContext context, Listing listing) {
        writer.startNode("QUOTAITEMS");
        // A null child list still produces an empty QUOTAITEMS element.
        List<BaseItem> items = listing.getChildren();
        if (items != null) {
            for (BaseItem item : items) {
                // Every child is expected to be a Quota, and the cast throws for any other kind of
                // child.
                Quota quota = (Quota) item;
                writer.startNode("ITEM");
                // The quota's own nodes are written by whatever converter is registered for Quota,
                // inside this ITEM element.
                context.convertAnother(quota);
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 导出特征值
     * 
     * @param writer
     * @param listing
     */
    private void writeCharaters(HierarchicalStreamWriter writer, Listing listing) {
        writer.startNode("CHARACTERITEMS");
        // Each structured feature becomes an ITEM with NAME and DESCRIPTION, where DESCRIPTION
        // carries the feature value.
        List<ListingFeature> features = listing.getFeatureList();
        if (features != null) {
            for (ListingFeature feature : features) {
                writer.startNode("ITEM");
                ConvertUtil.writeValueNode(writer, "NAME", feature.getName());
                ConvertUtil.writeValueNode(writer, "DESCRIPTION",
                        feature.getValue());
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 导出工作内容
     * 
     * @param writer
     * @param listing
     */
    private void writeWorkContents(HierarchicalStreamWriter writer,
            Listing listing) {
        writer.startNode("ENGCONTENTITEMS");
        // Each work-content string becomes an ITEM that holds a single NAME node.
        List<String> contents = listing.getWorkContents();
        if (contents != null) {
            for (String content : contents) {
                writer.startNode("ITEM");
                ConvertUtil.writeValueNode(writer, "NAME", content);
                writer.endNode();
            }
        }
        writer.endNode();
    }

    /**
     * 获取清单库号
     * 
     * @param ci
     * @return
     */
    protected String getListingDBCode(CostItem ci) {
        // Gets the listing-database code for the item from ProjectHelperManager, and
        // updateListingFeatureList uses it for the feature lookup.
        return ProjectHelperManager.getListingDBDef(ci).getListingDBDef();
    }

    /**
     * 更新清单特征值
     * 
     * @param listing
     */
    private void updateListingFeatureList(Listing listing) {
        // Looks up the database features for the listing's code in its listing database, so it
        // must run after the code has been set.
        List<CharacterDataModel> charList = listingService.getCharacterData(
                getListingDBCode(listing), listing.getCode());
        // Both the structured and the text features are cleared first, so anything read from
        // earlier nodes is dropped.
        listing.setFeatureList(null);
        listing.setFeatures(null);
        if (charList != null && !charList.isEmpty()) {
            // 清单库中的特征
            List<ListingFeature> feaList = new ArrayList<ListingFeature>();
            // Only code and name are copied, and readCharacters later copies these codes onto
            // imported features by matching name.
            for (CharacterDataModel charDM : charList) {
                ListingFeature lf = new ListingFeature();
                lf.setCode(charDM.getCode());
                lf.setName(charDM.getName());
                feaList.add(lf);
            }
            listing.setFeatureList(feaList);
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        // When the context holds a CostItem under "FX", the new listing is added to it as a child
        // before any nodes are read.
        Object object = context.get("FX");
        Listing listing = new Listing();
        if (object instanceof CostItem) {
            ((CostItem) object).add(listing);
        }
        // The name starts as an empty string, so a file without LISTNAME still leaves a non-null
        // name.
        listing.setName("");
        listing.expand(false);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Node names are upper-cased, so tag case does not affect matching here.
            String nodeName = reader.getNodeName().toUpperCase();
            if ("LISTNO".endsWith(nodeName)) {
                // The code has to be set first, because both the feature lookup and the database
                // read use listing.getCode().
                setListingNo(context, listing, reader.getValue());
                updateListingFeatureList(listing);
                readListingFromDB(listing);
            } else if ("LISTNAME".equals(nodeName)) {
                String name = reader.getValue();
                if (name != null && !"".equals(name)) {
                    // Splits on CRLF or a bare LF, so "Wall\na" gives the name "Wall" and one
                    // feature "a".
                    String[] namefeature = name.split("\r?\n");
                    if (namefeature.length > 0) {
                        listing.setName(namefeature[0]);
                        List<String> features = new ArrayList<String>();
                        for (int i = 1; i < namefeature.length; i++) {
                            features.add(namefeature[i]);
                        }
                        listing.setFeatures(features);
                    } else {
                        listing.setName(name);
                    }
                }
            } else if ("UNIT".equals(nodeName)) {
                listing.setCalcUnit(reader.getValue());
            } else if ("QUANTITY".equals(nodeName)) {
                // The quantity is stored as an expression string, not as a parsed number.
                listing.setQtyExpr(reader.getValue());
            } else if ("CALCWAY".equals(nodeName)) {
                // An unknown CALCWAY name gives a null calc type.
                listing.setCalcType(getTypeByName(reader.getValue()));
            } else if ("ENGCONTENTITEMS".equals(nodeName)) {
                readWorkContents(reader, context, listing);
            } else if ("CHARACTERITEMS".equals(nodeName)) {
                readCharacters(reader, context, listing);
            } else if ("QUOTAITEMS".equals(nodeName)) {
                readQuotas(reader, context, listing);
            } else if ("CHARACTORNAME".equals(nodeName)) {
                // CHARACTORNAME adds text features to any already read from LISTNAME, instead of
                // replacing them.
                readLisingXMTZ(reader, context, listing);
            }
            reader.moveUp();
        }
        return listing;
    }

    /**
     * 读取清单特殊信息
     * 
     * @param listing
     */
    protected void readListingFromDB(Listing listing) {
        // Sets the listing's database code and system unit from the listing database entry for its
        // code.
        IListingService.ListingDBDef listingDBDef = ListingDBCodeUtil
                .getListingDBDef(listing);
        String lstDBDef = listingDBDef.getListingDBDef();
        ListingDataModel lstDataModel = listingService.queryListingDetail(
                lstDBDef, listing.getCode());
        String unit = null;
        // If no entry is found, or the entry has an empty number, the database code is set to ""
        // and the system unit is cleared.
        if (lstDataModel == null
                || StringUtil.isStringEmptyOrNull(lstDataModel.getNumber())) {
            // 不存在清单
            lstDBDef = "";
        } else {
            // 判断是否是需要作量纲处理的清单
            if (ListingUtil.isMultiUnit(lstDataModel)) {
                // 量纲是原清单单位
                unit = lstDataModel.getUnit();
            }
        }
        // The system unit stays null unless ListingUtil reports a multi-unit listing, in which
        // case it is the database unit.
        listing.setListingDef(lstDBDef);
        listing.setSysUnit(unit);
    }

    /**
     * 设置清单编码
     * 
     * @param context
     * @param listing
     * @param no
     */
    private void setListingNo(UnmarshallingContext context, Listing listing,
            String no) {
        // Needs the Project that SLProjectConvert put under "project" before any listing is read.
        Project project = (Project) context.get("project");
        ListingSubCodeCreator creator = project.getListingSubCodeCreator();
        // The config decides whether a sub-code is assigned automatically from the project's
        // sub-code creator.
        ListingUtil.setListingCode(creator, listing, no,
                config.isAutoSetSubCode());
    }

    /**
     * 根据清单类型名称获取类型
     * 
     * @param name
     * @return
     */
    private CalcType getTypeByName(String name) {
        // Reverse of getCalcType, and any name not in the three-way mapping, including null, gives
        // null.
        CalcType type = null;
        if ("合价".equals(name)) {
            type = CalcType.TOTAL_PRICE;
        } else if ("单价".equals(name)) {
            type = CalcType.UNIT_PRICE;
        } else if ("议价".equals(name)) {
            type = CalcType.CONSULTED_PRICE;
        }
        return type;
    }

    /**
     * 读取工作内容
     * 
     * @param reader
     * @param context
     * @param listing
     */
    private void readWorkContents(HierarchicalStreamReader reader,
            UnmarshallingContext context, Listing listing) {
        List<String> workContents = new ArrayList<String>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Only ITEM children count, and inside each one every NAME node adds one entry.
            if ("ITEM".equals(reader.getNodeName().toUpperCase())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if ("NAME".equals(reader.getNodeName().toUpperCase())) {
                        workContents.add(reader.getValue());
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        // The work contents are replaced outright, so an empty ENGCONTENTITEMS clears them.
        listing.setWorkContents(workContents);
    }

    /**
     * 读取原清单项目特征
     * 
     * @param reader
     * @param context
     * @param listing
     */
    private void readLisingXMTZ(HierarchicalStreamReader reader,
            UnmarshallingContext context, Listing listing) {
        // Returns without changes when the value is empty or null.
        String value = reader.getValue();
        if (StringUtil.isStringEmptyOrNull(value)) {
            return;
        }
        // New features are appended to the listing's existing text features, and the list is
        // created and set on the listing if there is none.
        List<String> features = listing.getFeatures();
        if (features == null) {
            features = new ArrayList<String>();
            listing.setFeatures(features);
        }
        try {
            // Each "," sequence is swapped for a marker string and the text is split on that
            // marker, with the first character dropped beforehand.
            value = value.replaceAll("\",\"", "@@@@");
            // Only the first character is cut, so any last character stays on the final piece.
            value = value.substring(1, value.length());
            String[] split = value.split("@@@@");
            features.addAll(Arrays.asList(split));
        } catch (Exception e) {
            // 格式错误
        }
    }

    /**
     * 读取特征
     * 
     * @param reader
     * @param context
     * @param listing
     */
    private void readCharacters(HierarchicalStreamReader reader,
            UnmarshallingContext context, Listing listing) {
        List<ListingFeature> features = new ArrayList<ListingFeature>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("ITEM".equals(reader.getNodeName().toUpperCase())) {
                ListingFeature feature = new ListingFeature();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String nodeName = reader.getNodeName().toUpperCase();
                    if ("NAME".equals(nodeName)) {
                        // The name is looked up in the database features that LISTNO loaded, so
                        // codes are only found when LISTNO comes before CHARACTERITEMS.
                        feature.setName(reader.getValue());
                        // 读取相同特征名称特征的编号
                        ListingFeature findFeature = findFeatureFromListing(
                                listing, feature.getName());
                        if (findFeature != null) {
                            feature.setCode(findFeature.getCode());
                        }
                    } else if ("DESCRIPTION".equals(nodeName)) {
                        feature.setValue(reader.getValue());
                    }
                    reader.moveUp();
                }
                // An ITEM is added even if it has no NAME or DESCRIPTION, and its fields are then
                // left unset.
                features.add(feature);
            }
            reader.moveUp();
        }
        // The database feature list is replaced by the imported one, so codes without a matching
        // name are lost.
        listing.setFeatureList(features);
    }

    /**
     * 从清单中查找特征
     * 
     * @param listing
     * @param featureName
     * @return
     */
    private ListingFeature findFeatureFromListing(Listing listing,
            String featureName) {
        // Returns null for a null listing, for an empty or null name, or when the listing has no
        // features.
        if (listing == null || StringUtil.isStringEmptyOrNull(featureName)) {
            return null;
        }
        List<ListingFeature> featureList = listing.getFeatureList();
        if (CollectionUtil.isEmpty(featureList)) {
            return null;
        }
        // Names are compared exactly, and the first feature with that name wins.
        for (ListingFeature feature : featureList) {
            if (featureName.equals(feature.getName())) {
                return feature;
            }
        }
        return null;
    }

    /**
     * 读取定额
     * 
     * @param reader
     * @param context
     * @param listing
     */
    private void readQuotas(HierarchicalStreamReader reader,
            UnmarshallingContext context, Listing listing) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            if ("ITEM".equals(nodeName)) {
                // The listing is put under "Listing" before each ITEM, so the quota converter
                // attaches the new quota to it.
                context.put("Listing", listing);
                // The returned Quota is not used here, because the quota converter has already
                // added it to the listing.
                context.convertAnother(listing, Quota.class);
            }
            reader.moveUp();
        }
    }
}
