/*
 * Reads a priced-section element into a Caption placed under the SpecListing and business type
 * that an earlier step stored in the XStream context. When that context data is missing, or both
 * FXGCMC and GCZJ are empty, nothing is created and null is returned. Business type "FX" sends the
 * children through readGrpListing and any other type through readStepCost. Listings and quotas
 * inside are handed back to XStream, each listing total is added to the caption total, and
 * control-price measure items are copied into the step cost's CostTab when the config allows it.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLCaptionConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidPrintCaptionConverter extends XMLCaptionConverter {

    /**
     * Maps the XMMC name of a fee-rate measure item to the object name that readCostTabCtrlPrice
     * passes to getObjectByName when the code lookup fails; it is filled by init from the
     * constructor.
     */
    private Map<String, String> nameCode = new HashMap<>();

    public BidPrintCaptionConverter(ConvertConfig config) {
        super(config);
        init();
    }

    private void init() {
        nameCode.put("安全文明施工费", "AQWMSGF");
        nameCode.put("夜间施工费", "YJSGF");
        nameCode.put("已完工程及设备保护费", "SBBHF");
        nameCode.put("缩短工期措施费", "SDGCF");
        nameCode.put("风雨季施工增加费", "FYJSGF");
        nameCode.put("生产工具用具使用费", "YJSYF");
        nameCode.put("工程点交、场地清理费", "CDQLF");
        nameCode.put("优质工程增加费", "WMGDZJF");
    }

    /**
     * The owner is the child of the cached SpecListing whose name is the business type, and the
     * new Caption is added under that owner before any child element is read.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("FXGCMC");
        String hj = reader.getAttribute("GCZJ");
        //如果名字和合计都为空，直接返回null
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(hj)) {
            return null;
        }
        //前部xml解析时，缓存规范清单项目信息
        SpecListing specListing = (SpecListing) context.get("SPECLISTING_PROJECT");

        //获取记录的业务类型
        String businessType = (String) context.get("BUSINESS_TYPE");

        // Both context values are required; if either is missing the element is not imported and
        // null is returned.
        if (specListing != null && !StringUtil.isStringEmptyOrNull(businessType)) {
            Listing listing = null;

            BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);
            Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(name, owner);
            // For quota pricing a default listing is created up front so quotas have a parent.
            // Otherwise listing stays null here and is created by the reader on the first DEXM
            // child.
            if (CostItemUtil.isQuotaPricingType(specListing)) {
                listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(owner, caption);
            }
            if("FX".equals(businessType)){
                return readGrpListing(reader, specListing,context, caption,listing);
            }else {
                return readStepCost(reader,context,caption,listing);
            }
        }

        return null;
    }

    /**
     * 解析分项工程节点
     *
     * @param reader
     * @param context
     */
    @Override
    protected GrpListing readGrpListing(HierarchicalStreamReader reader, SpecListing specListing,UnmarshallingContext context,Caption caption, Listing listing) {
        // Works only when the caption's owner is a GrpListing; any other owner gives null and the
        // children are not read here.
        GrpListing grplisting = null;
        if (caption != null && caption.getOwner() instanceof GrpListing) {
            grplisting = (GrpListing) caption.getOwner();
            String nodeName = "";
            while (reader.hasMoreChildren()) {

                reader.moveDown();

                nodeName = reader.getNodeName();
                //子分部
                if ("QDXM".equals(nodeName)) {
                    Listing addListing = (Listing)context.convertAnother(grplisting,Listing.class);
                    if (addListing != null) {
                        //金额取整
                        double total = FuncMath.roundFloatTo(caption.getTotal() + addListing.getTotal(), 0);
                        caption.setTotal(total);
                    }
                }
                //定额
                else if ("DEXM".equals(nodeName)) {
                    // listing is a parameter local to this call, so a default listing created on
                    // the first DEXM is reused by the DEXM nodes that follow.
                    if (listing == null) {
                        listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(grplisting, caption);
                    }
                    if (listing != null) {
                        //使用定额
                        context.convertAnother(listing,Quota.class);
                    }
                }
                //取费条件
                else if ("QFTJ".equals(nodeName)) {
                    // Fee conditions are applied to the SpecListing only while reading the first
                    // caption of the group listing; captions at other positions skip their QFTJ
                    // node.
                    int indexOf = grplisting.indexOf(caption);
                    if (indexOf == 0) {
                        readQFTJNode(reader,specListing);
                    }
                }
                reader.moveUp();
            }
            return grplisting;
        }
        return grplisting;

    }

    /**
     * 解析单价措施费对象
     *
     * @param reader
     * @param context
     */
    @Override
    protected StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context,Caption caption, Listing listing) {
        // Works only when the caption's owner is a StepCost. Quota-type measures are nested one
        // level deeper than in readGrpListing, and fee-rate or lump-sum measures write into the
        // step cost's CostTab.
        StepCost stepcost = null;
        if (caption != null && caption.getOwner() instanceof StepCost) {
            stepcost = (StepCost) caption.getOwner();
            CostTab csCostTab = stepcost.getCostTab();
            String nodeName = "";
            while (reader.hasMoreChildren()) {

                reader.moveDown();

                nodeName = reader.getNodeName();


                //定额措施子分部
                if ("DECS".equals(nodeName)||"DJCS".equals(nodeName)) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        nodeName = reader.getNodeName();
                        //子分部
                        if ("QDXM".equals(nodeName)) {
                            Listing addListing = (Listing)context.convertAnother(stepcost,Listing.class);
                            if (addListing != null) {
                                //金额取整
                                double total = FuncMath.roundFloatTo(caption.getTotal() + addListing.getTotal(), 0);
                                caption.setTotal(total);
                            }
                        }
                        //定额
                        else if ("DEXM".equals(nodeName)) {
                            if (listing == null) {
                                listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(stepcost, caption);
                            }
                            if (listing != null) {
                                //使用定额
                                context.convertAnother(listing,Quota.class);
                            }
                        }
                        reader.moveUp();
                    }

                }
                //费率措施 总价措施
                else if (("FLCS".equals(nodeName)||"ZJCS".equals(nodeName)) && config.isImportCtrlPrice()) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        readCostTabCtrlPrice(csCostTab, reader);
                        // The tab total is rebuilt from scratch after each item, summing only
                        // FlatCalcCostItem children, so it always reflects every item read so far.
                        // For example, items of 120.3 and 79.4 give 199.7, which is stored as 200.
                        List<BaseItem> items = csCostTab.getChildren();
                        double total = 0;
                        for( BaseItem item:items){
                            if(item instanceof FlatCalcCostItem){
                                FlatCalcCostItem costItem = (FlatCalcCostItem) item;
                                total = total +costItem.getTotal();
                            }
                        }
                        csCostTab.setTotal(FuncMath.roundFloatTo(total, 0));
                        reader.moveUp();
                    }
                }
                reader.moveUp();
            }
            return stepcost;
        }
        return stepcost;
    }


    /**
     * Finds the CostTab item for one measure node by XMMC, first through impOpt.code2Name and
     * getItemIndexByCode, then through the nameCode table. A node with an empty XMMC, or one that
     * matches neither lookup, changes nothing.
     */
    @Override
    protected void readCostTabCtrlPrice(CostTab csCostTab, HierarchicalStreamReader reader) {
        String xmmc = readStrValue(reader, "XMMC");
        if (StringUtil.isStringEmptyOrNull(xmmc)) return;
        String code = impOpt.code2Name(xmmc);
        int index = csCostTab.getItemIndexByCode(code);
        FlatCalcCostItem item = null;
        if (index >= 0) {
            item = (FlatCalcCostItem) csCostTab.getItem(index);
        } else {
            // The fallback only covers names listed in init; any other unmatched name is skipped
            // silently.
            String codeName = nameCode.get(xmmc);
            if (!StringUtil.isStringEmptyOrNull(codeName)) {
                IScript is = csCostTab.getObjectByName(codeName);
                if (is instanceof FlatCalcCostItem) {
                    item = (FlatCalcCostItem) is;
                }
            }
        }
        if (item != null) {
            double je = readDecValue(reader, "JE");
            double fl = readDecValue(reader, "FL");
            double jsjc = readDecValue(reader, "JSJC");

            // A zero FL is read as a rate of 100, so an item with JE 5000 and FL 0 is stored with
            // rate 100.
            fl = fl == 0 ? 100d : fl;


            // JE becomes both the calculated total and the control total, while JSJC sets the
            // item's base value.
            item.setTotal(je);
            item.setCtrlTotal(je);
            item.setRate(fl);
            item.getBase().setValue(FuncMath.roundFloatTo(jsjc, -5));
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
