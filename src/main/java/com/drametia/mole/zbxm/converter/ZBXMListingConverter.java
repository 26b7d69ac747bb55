/*
 * Writes one bill-of-quantities listing as XML child elements, with the listing converter from the
 * bid packages doing the rest of the marshalling. marshal takes a FullCostItem from the
 * marshalling context and keeps it in a field before delegating, so writerQFY can use it whenever
 * writeAttr runs for that listing. writeAttr emits code, name, unit and quantity, then price and
 * total through writerQFY, then descriptive text, then per-unit fee values, then flags. When
 * full-cost export is on and the listing hangs under a Project, price and total are recomputed by
 * briefly adding the listing to the shared FullCostItem.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidListingConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 清单导出转换器
 * <p>ClassName: ZBXMListingConverter</p>
 *
 */
public class ZBXMListingConverter extends BidListingConverter17V1_2 {
    /**
     * Reassigned on every marshal call and shared by all listings this converter instance writes;
     * writerQFY adds a listing to it and removes it again, so it must not be left holding a
     * listing between calls.
     */
    private        FullCostItem    fullCostItem;//用于取全费用价和全费用合计

    public ZBXMListingConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        fullCostItem = getFullCostItem(context);
        super.marshal(source, writer, context);
    }

    @Override
    protected void writeAttr(HierarchicalStreamWriter writer, Listing listing, int dec) {
        writerStr(writer, "XMBM", listing.getDispCode());

        String name = listing.getName();
        if(config.isExportNameWithTag()) {
            name = listing.getTagName();
        }
        String remark = StringUtil.getStringWhetherNull(listing.getRemark());
        // Name and remark are joined with ※※, so name A and remark B give A※※B; the tag name
        // replaces the plain name when the config asks for it.
        writerStr(writer, "XMMC", String.format("%s※※%s", name, remark));
        writerStr(writer, "JLDW", listing.getCalcUnit());
        writerStr(writer, "GCSL", listing.getFormatQty());

        //全费用综合单价和全费用合计
        writerQFY(writer, listing, dec);

        //工作内容
        writerStr(writer, "GZNR", BidConverterUtil17.getListStringValue(listing.getWorkContents(), "//"));
        //增加项目特征值
        writerStr(writer, "XMTZ", BidConverterUtil17.getFeatureValue(listing.getFeatures(),"//"));
        //增加计算规则
        String jsgz = StringUtil.getStringWhetherNull(listingService.getMeasureRuleName(getListingDBCode(listing), listing.getCode()));
        writerStr(writer, "JSGZ", jsgz);
        //begin 工程量
        double qty = listing.getQty();
        // A zero or near-zero quantity becomes 1, so the fee values below are written as whole
        // totals instead of dividing by zero; for example, with qty 0 the RGF element carries the
        // full RGFHJ value.
        if(Math.abs(qty)<1e-07) qty = 1;
        //以工程量为分母
        writerDec(writer, "RGF", getValueByName(listing, "RGFHJ", qty), dec);
        writerDec(writer, "CLF", getValueByName(listing, "CLFHJ", qty), dec);
        writerDec(writer, "SBF", getValueByName(listing, "YGSBFHJ", qty), dec);
        //机械费
        writerDec(writer, "JXF", CalcUtil.getJXFHJ(listing.getResultValueSet()) / qty, dec);

        writerDec(writer, "QGF", getValueByName(listing, "QGF", qty), dec);
        writerDec(writer, "LR", getValueByName(listing, "LR", qty), dec);
        writerDec(writer, "GF", getValueByName(listing, "GF", qty), dec);
        writerDec(writer, "SJ", getValueByName(listing, "SJ", qty), dec);

        writerStr(writer, "ZJFS", getCalcTypeValue(listing.getCalcType()));
        //主要清单项
        writerStr(writer, "ZYXM", listing.isMainCtrlItem()?"true":"false");
        //增加招标计算类别字段
        writerStr(writer, "ZBJSLB", StringUtil.getStringWhetherNull(listing.getZbjslb()));
    }

    /**
     *  导出全费用综合单价和全费用合计
     *
     * @param writer
     * @param listing
     * @param dec
     */
    protected void writerQFY(HierarchicalStreamWriter writer, Listing listing,
                             int dec) {
        double price = listing.getPrice();
        double total = listing.getTotal();
        // Falls back to the listing's own price and total when full-cost export is off or no
        // FullCostItem came from the context.
        if(!config.isExportQFY() || fullCostItem == null) {
            writePriceAndTotal(writer, dec, price, total);
            return;
        }

        //获取根计算节点
        IBaseItem root = listing.getRoot();
        if(!(root instanceof Project)) {
            writePriceAndTotal(writer, dec, price, total);
        } else {
            //临时加入清单计算全费用合计
            fullCostItem.addCostItem(listing);
            // Add, calc, read and remove must stay in this order: the total is read while the
            // listing is included, and removing it keeps the next listing's calculation from
            // counting this one.
            fullCostItem.calc(((Project)root).getProjectParam());
            total = fullCostItem.getCostSurvey().getValueByName("全费用合计");
            fullCostItem.removeCostItem(listing);
            double qty = listing.getQty();
            // With zero quantity the listing's ordinary price is written beside the full-cost
            // total; otherwise a total of 1200 over qty 3 gives a price of 400.
            if(NumberUtil.doubleIsZero(qty)) {
                writePriceAndTotal(writer, dec, price, total);
            } else {
                //全费用综合单价 = 全费用合计 / 工程量
                writePriceAndTotal(writer, dec, total / qty, total);
            }
        }
    }

    /**
     * 综合单价和合计
     * @param writer
     * @param dec
     * @param price
     * @param total
     */
    private void writePriceAndTotal(HierarchicalStreamWriter writer, int dec,
                                double price, double total) {
        writerDec(writer, "ZHDJ", price, dec);
        writerDec(writer, "HJ", total, dec);
    }
}
