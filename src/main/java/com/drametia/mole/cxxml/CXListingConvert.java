/*
 * An XStream converter that turns one listing element into a Listing and attaches it to the
 * CostItem stored under "ListingOwner" in the context. It sets the code through the project's
 * sub-code creator, so a Project must be stored under "Project", which CXProjectConvert does. It
 * then takes the name, unit, feature definitions and work content from the listing library
 * service. After that, element attributes override the name and unit and set the calc type and
 * quantity expression. qdtz children build the feature text and values, and dexm children are
 * handed to the Quota converter. marshal writes nothing.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.comm.ServiceFactory;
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
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CXListingConvert implements Converter{

    private ConvertConfig config;

    /**
     * Only read by this class, through get.
     */
    private Map<String, ListingDataModel> listingDefMap = new HashMap<String, ListingDataModel>();

    private IListingService listingService;

    public CXListingConvert(ConvertConfig config) {
        super();
        this.config = config;
        this.listingService = ServiceFactory.createService(IListingService.class);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String bh = reader.getAttribute("bh");
        if (StringUtil.isStringEmptyOrNull(bh)) {
            return null;
        }
        Object owner = context.get("ListingOwner");
        // Without a CostItem owner nothing is created. Otherwise the listing is attached to the
        // owner before any attribute is read.
        if (!(owner instanceof CostItem)) {
            return null;
        }
        Listing listing = new Listing();
        ((CostItem) owner).add(listing);
        // 设置清单编号
        setListingNo(context, listing, bh);
        // 清单名称单位
        readListingDBInfo(listing);
        // A present but empty mc still replaces the library name, while an empty dw keeps the
        // library unit.
        String mc = reader.getAttribute("mc");
        if (mc != null) {
            listing.setName(mc);
        }
        String dw = reader.getAttribute("dw");
        if (!StringUtil.isStringEmptyOrNull(dw)) {
            listing.setCalcUnit(dw);
        }
        // 清单类别
        listing.setCalcType(getTypeByName(reader.getAttribute("lb")));
        // An absent or empty gcl leaves the quantity expression unset, and the library data never
        // supplies one either.
        String qty = reader.getAttribute("gcl");
        if (!StringUtil.isStringEmptyOrNull(qty)) {
            listing.setQtyExpr(qty);
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String node = reader.getNodeName();
            if ("qdtz".equals(node)) {
                readListingFeature(reader, listing);
            } else if ("dexm".equals(node)) {
                readQuota(reader, context, listing);
            }
            reader.moveUp();
        }
        
        return listing;
    }

    private void readQuota(HierarchicalStreamReader reader, UnmarshallingContext context, Listing listing) {
        // The listing is stored under "Listing" before any de child is converted, so the Quota
        // conversion can reach it from the context. The value returned by convertAnother is
        // discarded.
        context.put("Listing", listing);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String node = reader.getNodeName();
            if ("de".equals(node)) {
                context.convertAnother(listing, Quota.class);
            }
            reader.moveUp();
        }
    }

    @SuppressWarnings("unchecked")
    private void readListingFeature(HierarchicalStreamReader reader, Listing listing) {
        // In text mode the feature lines are texttz split on CRLF. Otherwise each tzxm with a
        // non-empty nr adds a numbered line, so index 2, mc "A" and nr "B" give "2.A:B". Values
        // are updated in both modes. The final setFeatures replaces the null list that
        // assembleListingFeature left.
        List<String> features = new ArrayList<String>();
        String use = reader.getAttribute("isusetexttz");
        boolean useText = "true".equalsIgnoreCase(use);
        if (useText) {
            String feature = reader.getAttribute("texttz");
            if (!StringUtil.isStringEmptyOrNull(feature)) {
                String[] featureArr = feature.split("\r\n");
                for (String fea : featureArr) {
                    features.add(fea);
                }
            }
        }
        int index = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String node = reader.getNodeName();
            if ("tzxm".equals(node)) {
                String mc = reader.getAttribute("mc");
                String nr = reader.getAttribute("nr");
                if (!StringUtil.isStringEmptyOrNull(nr)) {
                    if (!useText) {
                        index++;
                        String feature = buildFeature(index, mc, nr);
                        features.add(feature);
                    }
                    // 清单特征值设置
                    if (!StringUtil.isStringEmptyOrNull(mc)) {
                        updateFeatureValue(listing, mc, nr);
                    }
                }

            }
            reader.moveUp();
        }
        listing.setFeatures(features);
    }
    
    /**
     * Only the first feature with the same name is updated. A name with no match changes nothing,
     * and nothing happens when the library gave no features.
     */
    private void updateFeatureValue (Listing listing, String mc, String nr) {
        List<ListingFeature> featureList = listing.getFeatureList();
        if (CollectionUtil.isEmpty(featureList)) {
            return;
        }
        for (ListingFeature listingFeature : featureList) {
            if (mc.equals(listingFeature.getName())) {
                listingFeature.setValue(nr);
                break;
            }
        }
    }

    /**
     * The LISTING08 definition is used when there is no config or no cost-quota name; otherwise
     * the definition is looked up from the quota name.
     */
    protected String getListingDBCode(ConvertConfig config) {
        IListingService.ListingDBDef lstDBDef = IListingService.ListingDBDef.LISTING08;
        if (config == null) {
            return lstDBDef.getListingDBDef();
        }
        String costQuotaName = config.getCostQuotaName();
        if (StringUtil.isStringEmptyOrNull(costQuotaName)) {
            return lstDBDef.getListingDBDef();
        }
        lstDBDef = ListingDBCodeUtil.getListingDBDef(costQuotaName);
        return lstDBDef.getListingDBDef();
    }

    private String buildFeature(int index, String mc, String nr) {
        // An empty mc drops the colon part, so index 1 with nr "B" gives "1.B".
        mc = StringUtil.isStringEmptyOrNull(mc) ? "" : mc + ":";
        return index + "." + mc + nr;
    }

    /**
     * Nothing is changed when the code is empty or the library has no entry with a number.
     * Otherwise the library definition, name, unit, features and work content replace what the
     * listing had.
     */
    private void readListingDBInfo(Listing listing) {
        String code = listing.getCode();
        if (StringUtil.isStringEmptyOrNull(code)) {
            return;
        }
        ListingDataModel model = listingDefMap.get(listing.getCode());
        String listingDBCode = this.getListingDBCode(this.config);
        if (model == null) {
            model = listingService.queryListingDetail(listingDBCode, code);
        }
        if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber())) {
            return;
        }
        listing.setListingDef(listingDBCode);
        listing.setName(model.getName());
        listing.setCalcUnit(model.getUnit());
        // 工程量不从清单库覆盖
        this.assembleListingFeature(listing);
        this.assembleListingWorkContent(listing, model);
    }

    private void assembleListingWorkContent(Listing listing, ListingDataModel listingDataModel) {
        Tuples<String, Integer> works = listingDataModel.getListingWorkContentTuples();
        // When the first result has no work content, the detail is queried again by the model's
        // number, and the listing keeps only the left string of each tuple in order.
        if (CollectionUtil.isTuplesEmpty(works)) {
            //如果工作内容为空，则获取一下明细
            ListingDataModel listModelWithDetail = listingService.queryListingDetail(getListingDBCode(config), listingDataModel.getNumber());
            if (listModelWithDetail != null) {
                works = listModelWithDetail.getListingWorkContentTuples();
            }
        }
        if (CollectionUtil.isTuplesEmpty(works)) {
            return;
        }
        List<String> workCont = new ArrayList<String>();
        for (Tuple<String, Integer> work : works) {
            workCont.add(work.left());
        }
        listing.setWorkContents(workCont);

    }

    private void assembleListingFeature(Listing listing) {
        List<CharacterDataModel> charList = listingService.getCharacterData(this.getListingDBCode(this.config), listing.getCode());
        // Feature definitions and feature text are cleared before the lookup, so a code with no
        // library characters ends with both set to null.
        listing.setFeatureList(null);
        listing.setFeatures(null);
        if (charList == null || charList.isEmpty()) {
            return;
        }
        List<ListingFeature> feaList = new ArrayList<ListingFeature>();
        for (CharacterDataModel charDM : charList) {
            ListingFeature lf = new ListingFeature();
            lf.setCode(charDM.getCode());
            lf.setName(charDM.getName());
            feaList.add(lf);
        }
        listing.setFeatureList(feaList);
    }

    private void setListingNo(UnmarshallingContext context, Listing listing, String no) {
        Project project = (Project) context.get("Project");
        ListingSubCodeCreator creator = project.getListingSubCodeCreator();
        // The auto sub-code setting of the config decides how the creator builds the final code
        // from the bh number.
        ListingUtil.setListingCode(creator, listing, no, this.config.isAutoSetSubCode());
    }

    private CalcType getTypeByName(String name) {
        // Absent or unknown category names default to total price.
        CalcType type = CalcType.TOTAL_PRICE;
        if ("合价".equals(name)) {
            type = CalcType.TOTAL_PRICE;
        } else if ("单价".equals(name)) {
            type = CalcType.UNIT_PRICE;
        } else if ("议价".equals(name)) {
            type = CalcType.CONSULTED_PRICE;
        }
        return type;
    }

    @Override
    public boolean canConvert(Class type) {
        return Listing.class.equals(type);
    }

}
