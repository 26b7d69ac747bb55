/*
 * Writes a unit project to XML through XStream, reusing the parent bid converter's layout but
 * changing how budget-price projects are exported. marshal first calls filterCalcCostItem, which
 * can build a CostTabCalcItem for the project and calculate it with the parent Project's
 * parameters. It then hands off to the parent's marshal. The other-fee and subcontract-fee writers
 * read that shared field through getTotal, which prefers a calculated item's total over the stored
 * total. Because the field lives on the converter instance, it is rebuilt for each project, and
 * filterCalcCostItem must run before any writing.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.ContractorCostTabSum;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V2_1_1.BidUnitProjectConverter17V2_1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.zbxm.calc.CostTabCalcItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.List;

public class ZBXMUnitProjectConverter extends BidUnitProjectConverter17V2_1_1 {


    /**
     * Holds the recalculated fee tables for the project being marshalled. It stays null unless
     * filterCalcCostItem finds a budget-price project whose first child is a SpecListing; while it
     * is null, getTotal returns stored totals.
     */
    private CostTabCalcItem costTabCalcItem;

    public ZBXMUnitProjectConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        //导出恰当的预算价格
        filterCalcCostItem(source);
        // The field must be prepared first, because the parent's marshal calls the write methods
        // below and those read costTabCalcItem.
        super.marshal(source, writer, context);
    }

    /**
     * 过滤预算价项目
     */
    protected void filterCalcCostItem(Object source) {
        if (
                (source instanceof UnitProject)
                        && config.isExportQFY()) {
            UnitProject unitProject = (UnitProject) source;
            // The field is cleared only once the source is a UnitProject and QFY export is
            // enabled. This stops one project's calculated totals from applying to the next
            // project on those runs.
            this.costTabCalcItem = null;
            //判断是否是预算价信息
            if (!CostItemUtil.isUnitCost(unitProject)) {
                return;
            }
            // 获取到工程量清单
            List<BaseItem> children = unitProject.getChildren();

            if (CollectionUtil.isEmpty(children)) {
                return;
            }
            // Only the first child is checked. A project with no children, or with another item
            // type first, leaves the field null.
            BaseItem baseItem = children.get(0);
            if (!(baseItem instanceof SpecListing)) {
                return;
            }
            // Only set when the first child is a SpecListing; otherwise the field stays
            // null for this project.
            this.costTabCalcItem = new CostTabCalcItem((SpecListing) baseItem);
            IBaseItem root = unitProject.getRoot();
            // When the root is not a Project, the calc item is kept but not calculated, because no
            // project parameters are available.
            if (!(root instanceof Project)) {
                return;
            }
            Project project = (Project) root;
            costTabCalcItem.calc(project.getProjectParam());
        }

    }

    protected void writeFBFXs(HierarchicalStreamWriter writer, MarshallingContext context, List<BaseItem> items) {
        writer.startNode("FBFX");
        // The first item decides the branch, so an empty list makes get(0) throw.
        BaseItem firstSpecListing = items.get(0);
        // 如果不是预算价信息 则处理清单信息
        if (!CostItemUtil.isUnitCost(firstSpecListing)) {
            // For ordinary listings, every item must be a SpecListing. Each one contributes its
            // "FX" group as an FBGC node.
            for (BaseItem item : items) {
                SpecListing speclisting = (SpecListing) item;
                //分部
                setFullCostItem(context, speclisting);
                GrpListing grplisting = (GrpListing) speclisting.getObjectByName("FX");
                this.writeObj(context, writer, "FBGC", grplisting);
            }
        }
        // 预算价信息的分部特性不对所以取预算特有的分部规则
        else if (firstSpecListing instanceof SpecListing) {
            // Budget-price data writes only the first listing's captions. If that first item is
            // not a SpecListing, FBFX is written empty.
            SpecListing specListing = (SpecListing) firstSpecListing;
            //分部
            setFullCostItem(context, specListing);
            writeFXCaptions(context, writer, specListing);
        }

        writer.endNode();
    }

    protected void writeCSXMs(HierarchicalStreamWriter writer, MarshallingContext context, List<BaseItem> items) {
        writer.startNode("CSXM");
        // Mirrors writeFBFXs for measure items: ordinary listings write their "CS" StepCost as
        // CSFBGC, and budget-price data writes only the first listing's captions.
        BaseItem firstSpecListing = items.get(0);
        // 如果不是预算价信息 则处理清单信息
        if (!CostItemUtil.isUnitCost(firstSpecListing)) {
            for (BaseItem item : items) {
                SpecListing speclisting = (SpecListing) item;
                //分部
                setFullCostItem(context, speclisting);
                StepCost stepcost = (StepCost) speclisting.getObjectByName("CS");
                this.writeObj(context, writer, "CSFBGC", stepcost);
            }
        }
        // 预算价信息的分部特性不对所以取预算特有的分部规则
        else if (firstSpecListing instanceof SpecListing) {
            SpecListing specListing = (SpecListing) firstSpecListing;
            //措施
            setFullCostItem(context, specListing);
            writeCScaptions(context, writer, specListing);
        }

        writer.endNode();
    }

    /**
     * 导出其它费用数据
     */
    protected void writeQTCostItemValue(HierarchicalStreamWriter writer, Option option, String nodeName, String childnodeName, String tabCode, UnitProject unitProject, int dec) {
        // Exports a fee table under nodeName. Only level-1 rows are written, and any row named
        // "合计" (total) is skipped.
        List<BaseItem> items = getTabByCode(unitProject, tabCode);
        if (!CollectionUtil.isEmpty(items)) {
            writer.startNode(nodeName);
            int i = 0;
            int exportCnt = 0;
            for (BaseItem item : items) {
                CostTabSum ctSum = (CostTabSum) item;
                if (StringUtil.sameStr("合计", ctSum.getName())) {
                    continue;
                }
                if (ctSum.getLevel() != 1) {
                    // 只导出一级项
                    continue;
                }
                // i counts exported rows, including rows that already have an Sno. For kept rows A
                // (no Sno), B (Sno "x") and C (no Sno), the output numbers are 1, x and 3.
                i++;
                if (StringUtil.isStringEmptyOrNull(ctSum.getSno())) {
                    ctSum.setSno(String.valueOf(i));
                }
                exportCnt++;
                writeQTCostItemValue(writer, option, childnodeName, ctSum, tabCode, dec);
            }
            // When every row was filtered out, a blank child node is written so the container is
            // not empty.
            if (exportCnt == 0) {
                BidConverterUtil17.writeBlankNode4QTFYZC(writer, config, childnodeName);
            }

            writer.endNode();
        } else {
            // With no ZYZGJ table, the node is built from the project's ZYGCZGJHJ result value. A
            // zero value produces a blank node. Any other value produces one synthetic row
            // numbered "1".
            if ("ZYZGJ".equalsIgnoreCase(nodeName)) {
                // 查询专业暂估价
                // 查询项目专业暂估价
                double zjzgjhj = ValueSetUtil.getValue("ZYGCZGJHJ", unitProject.getResultValueSet());

                if (NumberUtil.doubleIsZero(zjzgjhj)) {
                    BidConverterUtil17.writeBlankNode4QTFY(writer, config, nodeName, childnodeName);
                } else {
                    CostTabSum ctSum = new CostTabSum();
                    ctSum.setSno("1");
                    ctSum.setName("专业工程暂估价");
                    ctSum.setTotal(zjzgjhj);
                    writer.startNode(nodeName);
                    writeQTCostItemValue(writer, option, childnodeName, ctSum, tabCode, dec);
                    writer.endNode();
                }

            } else {
                BidConverterUtil17.writeBlankNode4QTFY(writer, config, nodeName, childnodeName);
            }

        }

    }

    /**
     * Writes one row with sequence number, display name, amount and remark. The amount goes
     * through getTotal, so a calculated value can replace the stored one.
     */
    private void writeQTCostItemValue(HierarchicalStreamWriter writer, Option option, String nodeName, CostTabSum costItem, String tabCode, int dec) {
        writer.startNode(nodeName);
        // 序号
        writerStr(writer, "XH", costItem.getSno());
        // 项目名称
        String feeName = getFeeName(config, option, costItem.getName(), costItem.getCode());
        writerStr(writer, "XMMC", feeName);

        // 金额
        writerDec(writer, "JE", getTotal(costItem, tabCode), dec);
        // 备注
        writerStr(writer, "BZ", costItem.getRemark());
        writer.endNode();
    }

    /**
     * 获取造价
     */
    private double getTotal(CostTabSum costItem, String tabCode) {
        // The stored total is the fallback. For example, if the stored total is 500 and the calc
        // item holds 480 for the same tab and code, 480 is exported. When no calc item exists or
        // no code matches, 500 is exported.
        double total = costItem.getTotal();
        if (costTabCalcItem == null) {
            return total;
        }
        CalcCostItem findItem = costTabCalcItem.findItemByCode(tabCode, costItem.getCode());
        if (findItem == null) {
            return total;
        }
        return findItem.getTotal();

    }

    /**
     * 导出暂次包费
     */
    protected void writeZCBNode(HierarchicalStreamWriter writer, Option option, UnitProject unitProject, int dec) {

        List<BaseItem> items = getTabByCode(unitProject, "ZCBFWF");

        // ZCBF is always opened and closed, even when the table is missing or empty.
        writer.startNode("ZCBF");
        if (CollectionUtil.isEmpty(items)) {
            writer.endNode();
            return;
        }
        // 移除合计
        Iterator<BaseItem> iterator = items.iterator();
        // Removal goes through the iterator so the list can shrink while it is being traversed.
        while (iterator.hasNext()) {
            CostTabSum baseItem = (CostTabSum) iterator.next();
            if (StringUtil.sameStr("合计", baseItem.getName())) {
                iterator.remove();
            }
        }
        int i = 0;
        for (BaseItem item : items) {
            ContractorCostTabSum ctSum = (ContractorCostTabSum) item;
            if (ctSum.getLevel() != 1) {
                // 导出一级项
                continue;
            }

            // Here i advances only for rows that lack an Sno. Rows A (none), B ("x") and C (none)
            // become 1, x and 2.
            if (StringUtil.isStringEmptyOrNull(ctSum.getSno())) {
                i++;
                ctSum.setSno(String.valueOf(i));
            }
            writer.startNode("ZCBFLB");
            // zcbfwfTabOption comes from the parent converter. The option parameter is not used
            // for these rows.
            writeZCBF(writer, zcbfwfTabOption, ctSum, dec);

            if (ctSum.hasChildren()) {
                List<BaseItem> children = ctSum.getChildren();
                for (BaseItem subItem : children) {
                    // Child rows that are not ContractorCostTabSum are skipped.
                    if (!(subItem instanceof ContractorCostTabSum)) {
                        continue;
                    }
                    writer.startNode("ZCBFXX");
                    writeZCBF(writer, zcbfwfTabOption, (ContractorCostTabSum) subItem, dec);
                    writer.endNode();
                }
            } else {
                // A level-1 row without children still gets a blank ZCBFXX detail node.
                BidConverterUtil17.writeBlankNode4ZCBFXX(writer, config, "ZCBFXX");
            }

            writer.endNode();
        }

        writer.endNode();
    }

    /**
     * 暂次包费数据输出
     */
    private void writeZCBF(HierarchicalStreamWriter writer, Option option, ContractorCostTabSum ctSum, int dec) {
        // 序号
        writerStr(writer, "XH", ctSum.getSno());
        // 项目名称
        String feeName = getFeeName(config, option, ctSum.getName(), ctSum.getCode());
        writerStr(writer, "XMMC", feeName);
        // 基数基础
        writerDec(writer, "JSJC", ctSum.getBaseValue(), dec);

        // A rate within 1e-7 of 100 is written as "0"; any other rate is written with 3 decimals.
        // For example, 100.0 becomes "0" and 12.5 becomes 12.500.
        if (Math.abs(ctSum.getRate() - 100.0) < 1e-07) {
            // 100的要导出为0
            writerStr(writer, "FL", "0");
        } else {
            // 费率
            writerDec(writer, "FL", ctSum.getRate(), 3);
        }

        // Listing-only export writes a zero amount. Otherwise the amount comes from getTotal
        // against the ZCBFWF table.
        if (config.isExportListing()) {
            // 金额
            writerStr(writer, "JE", "0");
        } else {
            // 金额
            writerDec(writer, "JE", getTotal(ctSum, "ZCBFWF"), dec);
        }

    }


}
