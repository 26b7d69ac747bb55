/*
 * Reads one stage fee-table element into the "CS" StepCost of the SpecListing named by its FXGCMC
 * attribute. unmarshal looks the spec listing up in the current stage of the shared
 * bidprojectCtrl. readStepCost then walks the child elements. DECS and DJCS children are handed to
 * the XStream context: QDXM is read as a listing and DEXM as a quota on the controller's current
 * listing. FLCS and ZJCS rows are copied into matching cost items of the step cost's CostTab, but
 * only when control-price import is enabled.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLStepCostConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * @ClassName: BidPrintStepCostConverter
 * @Description: 阶段取费表解析
 */
public class BidPrintStepCostConverter extends XMLStepCostConverter {

    public BidPrintStepCostConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String speclistingname = reader.getAttribute("FXGCMC");
        String hj = reader.getAttribute("GCZJ");
        // The element is skipped only when both the name and the total are empty. One of them
        // alone is enough to go on.
        if (StringUtil.isStringEmptyOrNull(speclistingname) && StringUtil.isStringEmptyOrNull(hj))
            return null;
        // The lookup depends on bidprojectCtrl.stepindex, so the controller's current stage must
        // already be set.
        SpecListing speclisting = BidProjectHelper.bidprojectCtrl.getSpecListing(BidProjectHelper.bidprojectCtrl.stepindex, speclistingname, "CS");
        return readStepCost(reader, context, speclisting);
    }

    @Override
    protected StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing speclisting) {
        StepCost stepcost = null;
        // When no matching spec listing exists, the method returns null and reads none of the
        // children.
        if (speclisting != null) {
            stepcost = (StepCost) speclisting.getObjectByName("CS");
            CostTab csCostTab = stepcost.getCostTab();
            String nodeName = "";
            while (reader.hasMoreChildren()) {
                // Each moveDown is paired with the moveUp at the end of the loop, which keeps the
                // reader on the right sibling for the next pass.
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("DECS".equals(nodeName) || "DJCS".equals(nodeName)) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        nodeName = reader.getNodeName();
                        if ("QDXM".equals(nodeName))
                            context.convertAnother(stepcost, Listing.class);
                        else if ("DEXM".equals(nodeName)) {
                            // A DEXM quota attaches to whatever listing the controller currently
                            // holds. If it holds none, the quota element is skipped.
                            Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
                            if (listing != null)
                                context.convertAnother(listing, Quota.class);
                        }
                        reader.moveUp();
                    }
                } else if ("FLCS".equals(nodeName) || "ZJCS".equals(nodeName)) {
                    // 按配置导入控制价
                    if (config.isImportCtrlPrice()) {
                        while (reader.hasMoreChildren()) {
                            reader.moveDown();
                            readCostTabCtrlPrice(csCostTab, reader);
                            reader.moveUp();
                        }
                    }
                }
                reader.moveUp();
            }
        }
        return stepcost;
    }

    @Override
    protected void readCostTabCtrlPrice(CostTab csCostTab, HierarchicalStreamReader reader) {
        String xmmc = readStrValue(reader, "XMMC");
        if (StringUtil.isStringEmptyOrNull(xmmc))
            return;
        // XMMC is mapped to a cost item code. Rows with an empty name or an unknown code leave the
        // table unchanged.
        String code = impOpt.code2Name(xmmc);
        int index = csCostTab.getItemIndexByCode(code);
        if (index < 0)
            return;
        FlatCalcCostItem item = (FlatCalcCostItem) csCostTab.getItem(index);
        double readJE = readDecValue(reader, "JE");
        // A zero JE leaves both the control total and the rate of the item untouched.
        if (NumberUtil.doubleIsZero(readJE))
            return;
        item.setCtrlTotal(readJE);
        double fl = readDecValue(reader, "FL");
        // FL of 0 is stored as 100.00, while FL of 3.5 is stored as 3.5.
        item.setRate(fl == 0 ? 100.00 : fl);
    }

    @Override
    public boolean canConvert(Class type) {
        // Type matching is left entirely to XMLStepCostConverter.
        return super.canConvert(type);
    }
}
