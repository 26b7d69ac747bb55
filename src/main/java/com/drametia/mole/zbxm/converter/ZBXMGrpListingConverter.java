/*
 * Writes a group listing node for the indicator-analysis XML, overriding marshal of
 * BidGrpListingConverter17V1_2. After the attributes and the owning spec listing's QFTJ/QFBZ data,
 * the project survey's "计价方式" decides the body. For any value other than "定额计价", the group's
 * listings and captions are written in order. For "定额计价", the quotas under its listings become
 * DEZM nodes when the shared BidProjectCtrl allows quota export, and where no quota node results a
 * single blank DEXM node is written.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidGrpListingConverter17V1_2;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 组合清单Converter类
 * 
 */
public class ZBXMGrpListingConverter extends BidGrpListingConverter17V1_2 {

    public ZBXMGrpListingConverter(ConvertConfig config) {
        super(config);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        GrpListing grplisting = (GrpListing) source;
        // The owner must be a SpecListing and the root a Project, since both are cast without a
        // check.
        SpecListing speclisting = (SpecListing) grplisting.getOwner();
        // 专用于计算小数位数
        int dec = -2;
        writeAttr(writer, grplisting, speclisting, dec);

        String costtype = SurveyUtil.getSurveyItemValue(((Project) grplisting.getRoot()).getSurvey(),
                "计价方式");
        writeQFTJAndQFBZ(writer, context, speclisting);

        if (!costtype.equals("定额计价")) {// 清单价格形成方式
            writeChildrenByListingPriceType(writer, context, grplisting);
        } else {// 定额价格形成方式
            List<BaseItem> items = grplisting.getChildren();
            // Quota export is decided by the static BidProjectHelper.bidprojectCtrl, not by this
            // converter's ConvertConfig.
            BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
            if (items == null || items.isEmpty()) {
                BidConverterUtil17.writeBlankNode4DEXM(writer);
            } else {
                if (ctrl.isExportQuota()) {// 导出定额则直接按定额导出
                    // hasQuota becomes true once any Listing child has at least one child; for
                    // example, two listings with no quotas leave it false and give one blank DEXM
                    // node. Captions and other non-Listing children are ignored in this branch,
                    // and every child of a listing must be a Quota because of the cast.
                    boolean hasQuota = false;
                    for (BaseItem item : items) {
                        if (item instanceof Listing) {
                            List<BaseItem> qitems = ((Listing) item).getChildren();
                            if (qitems != null && !qitems.isEmpty()) {
                                hasQuota = true;
                                for (BaseItem qitem : qitems) {
                                    writeObj(context, writer, "DEZM", (Quota) qitem);
                                }
                            }
                        }
                    }
                    if (!hasQuota) {
                        BidConverterUtil17.writeBlankNode4DEXM(writer);
                    }
                } else {
                    BidConverterUtil17.writeBlankNode4DEXM(writer);
                }
            }
        }
    }

    /**
     * Reads getChildren rather than getRelatedChildren. An empty or null list writes one blank
     * QDXM node, listings become QDXM nodes, captions recurse through writeCaption, and other
     * types are skipped.
     */
    private void writeChildrenByListingPriceType(HierarchicalStreamWriter writer, MarshallingContext context,
            GrpListing grplisting) {
        List<BaseItem> items = grplisting.getChildren();
        if (CollectionUtil.isEmpty(items)) {
            writeBlankQDXM(writer);
            return;
        }
        for (BaseItem item : items) {
            if (item instanceof Listing) {
                writeObj(context, writer, "QDXM", (Listing) item);
            } else if (item instanceof Caption) {// 组合清单替代分部工程
                writeCaption(writer, context, (Caption) item);
            }
        }
    }

}
