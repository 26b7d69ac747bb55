/*
 * Loads a bid XML project into the project held by BidProjectHelper.bidprojectCtrl and returns it,
 * or returns null without reading when no project is held. unmarshal unlocks listings and
 * quantities, reads the document, restores the quantity locks, re-locks listings or switches
 * control logic, and finally renumbers listings and quotas. readXMLInfo fills the survey and then
 * walks the top-level nodes; GCZJZC children are dispatched one at a time by readChild. The
 * config's simulated-listing flag is set in setSurveyValue before any node is read, and it gates
 * the survey/design, equipment, other-cost and JAGCFHZ readers. Fee rows are merged into cost tabs
 * by name through readCalcCostItem.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.converter17.BidPrintProjectConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidPrintProjectConverter17V3_0 extends BidPrintProjectConverter17 {

    public BidPrintProjectConverter17V3_0(ConvertConfig config) {
        super(config);
    }

    /**
     * Compared with the ZD attribute to mark an item as provisional; readCalcCostItem compares
     * against the same text written as a literal.
     */
    private static final String zdStr = "暂定";

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Project project = BidProjectHelper.bidprojectCtrl.getProject();
        if (project != null) {
            // The listing lock is released so imported items can be changed; it is set back at the
            // end only when the 17 cost-quota model branch is not taken.
            setListingLock(project, false);
            project.getProjectParam().setListingUsedUnitPre(false); // 关闭清单用量系数嘛

            // The two quantity locks are saved and cleared for the read, then restored to their
            // earlier values whatever the document contained.
            boolean isListingQtyLock = project.isListingQtyLock();
            boolean isQuotaQtyLock = project.isQuotaQtyLock();
            project.setListingQtyLock(false);
            project.setQuotaQtyLock(false);

            setInCtrlPriceMode(project, reader);

            readXMLInfo(reader, context, project);

            project.setListingQtyLock(isListingQtyLock);
            project.setQuotaQtyLock(isQuotaQtyLock);

            project.getMaterialList();
            // A 17 cost-quota project in model mode goes through CostControlNBidUtil.changeLogic
            // instead of having its listing lock set back.
            if ((CostQuotaUtil.is17CostQuota(project) && project.isInModel())) {
                CostControlNBidUtil.changeLogic(project, true);
            } else {
                setListingLock(project, true);
            }

            // 重置清单和定额编号
            CalcUtil.regenListingGSno(project);
            // Numbering is regenerated after the import so that imported items follow the
            // project's sequence instead of the document's.
            CalcUtil.regenListingSno(project);
            genQuotaSno(project.getChildrenByClass(Listing.class));
			return project;
        }

		return null;
    }

    /**
     * Numbers the quotas under each listing from 1 in the order getChildrenByClass returns them,
     * restarting for every listing; a listing with three quotas gets 1, 2, 3. Listings with no
     * children or no quotas are skipped.
     */
    private void genQuotaSno(List<Listing> listings) {
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        for (Listing listing : listings) {
            if (!listing.hasChildren()) {
                continue;
            }
            int sno = 1;
            List<Quota> quotas = listing.getChildrenByClass(Quota.class);
            if (CollectionUtil.isEmpty(quotas)) {
                continue;
            }
            for (Quota quota : quotas) {
                quota.setSno(sno++);
            }
        }
    }

    /**
     * 读取GCZJZC节点下的一个子节点
     */
    protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
        // moveDown here and moveUp at the end keep the reader on the GCZJZC level, so each call
        // from readGCZJZC consumes exactly one child; nodes with other names are stepped over
        // unread.
        reader.moveDown();
        String nodeName = reader.getNodeName();
        if ("GCFYHZ".equals(nodeName)) {
            readGCFYHZ(project, reader);
        } else if ("KCSJF".equals(nodeName) && config.isSListingCalcType()) {
            readKCSJF(project, reader);
        } else if ("JAGCF".equals(nodeName)) {
            readJAGCF(project, reader, context);
        } else if ("SBGZF".equals(nodeName) && config.isSListingCalcType()) {
            readSBF(project, reader);
        } else if ("JSQTF".equals(nodeName) && config.isSListingCalcType()) {
            readJSQTF(project, reader);
        }
        reader.moveUp();
    }

    @Override
    protected void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
        // Survey values come from the root node before descending, because setSurveyValue may
        // switch on the simulated-listing flag that readChild depends on.
        Survey survey = project.getSurvey();
        setSurveyValue(reader, survey);
        String nodeName;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            if ("GCMS".equals(nodeName)) {
                readGCMS(reader, survey, project);
            } else if ("GCZJZC".equals(nodeName)) {
                readGCZJZC(reader, context, survey, project);
            } else {
                // Any node other than GCMS and GCZJZC goes to readOtherNode with its name.
                readOtherNode(reader, project, nodeName);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
        super.setSurveyValue(reader, survey);
        // The flag is only ever switched on here, never off, so a value set earlier on the shared
        // config remains.
        if (survey.getItemByName("计价方式").getValue().equals("模拟清单计价")){
            config.setSListingCalcType(true);
        }
    }

    /**
     * Attributes of GCZJZC are read before the loop moves into its children. TBBJ must be numeric
     * text, since Double.valueOf throws on anything else.
     */
    private void readGCZJZC(HierarchicalStreamReader reader, UnmarshallingContext context, Survey survey, Project project) {
        // 投标报价
        setSurveyItemValue(survey, "最高投标限价", reader.getAttribute("ZGTBXJ"));
        setSurveyItemValue(survey, "竣工结算价", reader.getAttribute("JGJSJ"));
        String total = readStrValue(reader, "TBBJ");
        setSurveyItemValue(survey, "总造价", total);
        // The total is stored under ALL in the result set and as the project total; a JAGCF node
        // read later overwrites both with its GCZJ value, so whichever node comes last wins.
        project.getResultValueSet().setValue("ALL", Double.valueOf(total));
        project.setTotal(Double.valueOf(total));
        while (reader.hasMoreChildren()) {
            readChild(reader, context, project);
        }
    }

    private void readJAGCF(Project project, HierarchicalStreamReader reader, UnmarshallingContext context) {
        Survey survey = project.getSurvey();
        // The JAGCF totals are written whatever the flag is; only the JAGCFHZ summary inside
        // honours it.
        String ZBJGCLF = readStrValue(reader, "ZBJGCLF");
        setSurveyItemValue(survey, "招标甲供材料费", ZBJGCLF);
        String total = readStrValue(reader, "GCZJ");
        setSurveyItemValue(survey, "总造价", total);
        project.getResultValueSet().setValue("ALL", Double.valueOf(total));
        project.setTotal(Double.valueOf(total));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("JAGCFHZ".equals(nodeName)) {
                readJAGCFHZ(project, reader);
            } else if ("DXGC".equals(nodeName)) {
                // Each DXGC child is passed to XStream's converter for SubProject, with the
                // project as the parent object.
                context.convertAnother(project, SubProject.class);
            }
            reader.moveUp();
        }
    }

    private void readJAGCFHZ(Project project, HierarchicalStreamReader reader) {
        // With the flag off, the summary is skipped; the caller's moveUp still leaves the reader
        // correctly placed.
        if (!config.isSListingCalcType()){
            return;
        }
        // When the project has no JAGCF tab, one is built and added to the project before its
        // items are read.
        CostTab costTab = project.getCostTabByCode("JAGCF");
        if (costTab == null) {
            costTab = new CostTab();
            costTab.setCode("JAGCF");
            costTab.setOwner(project);
            costTab.setName("建筑安装工程费");
            project.setCostTab(costTab);
        }
        readCalcCostItemCommon(reader, costTab, "JAGCFXM");
    }

    /**
     * GCFYXM rows go to the ZCBF tab and ZDJEHZ groups to the ZDJE tab. Unlike JAGCF and GCQTF, a
     * missing tab is not created here, so its nodes are ignored.
     */
    private void readGCFYHZ(Project project, HierarchicalStreamReader reader) {
        CostTab zcbCostTab = project.getCostTabByCode("ZCBF");
        CostTab zdCostTab = project.getCostTabByCode("ZDJE");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("GCFYXM".equals(nodeName) && zcbCostTab != null) {
                readCalcCostItem(reader, zcbCostTab);
            } else if ("ZDJEHZ".equals(nodeName) && zdCostTab != null) {
                readZDJEHZ(reader, zdCostTab);
            }
            reader.moveUp();
        }
    }

    /**
     * ZDJEHZ only wraps ZDJEXM rows; any other child is skipped.
     */
    private void readZDJEHZ(HierarchicalStreamReader reader, CostTab zdCostTab) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZDJEXM".equals(nodeName)) {
                readCalcCostItem(reader, zdCostTab);
            }
            reader.moveUp();
        }
    }

    /**
     * Merges one row into the tab by its XMMC name. A new FlatCalcCostItem is added before its
     * code is built, so subSize counts it; when subSize then returns 5, the code is CODE5.
     */
    private CalcCostItem readCalcCostItem(HierarchicalStreamReader reader, CostTab costTab) {
        String mc = reader.getAttribute("XMMC");
        String je = StringUtil.null2Str0(reader.getAttribute("JE"));
        String bz = reader.getAttribute("BZ");
        String xmnr = reader.getAttribute("XMNR");;
        String attribute = reader.getAttribute("ZD");
        boolean isZD = "暂定".equals(attribute);

        CalcCostItem calcCostItem = costTab.getItemByName(mc);
        if (calcCostItem == null) {
            calcCostItem = new FlatCalcCostItem();
            costTab.add(calcCostItem);
            calcCostItem.setSno(reader.getAttribute("XH"));
            calcCostItem.setCode("CODE" + costTab.subSize());
            calcCostItem.setName(mc);
        }

        // Rate is forced to 100 on every read. JE is applied only when it is numeric and non-zero:
        // JE 1200.5 sets the base expression text "1200.5" and the total 1200.5, while 0 leaves
        // the earlier values untouched.
        calcCostItem.setRate(100);
        if (NumberUtil.isDouble(je) && !NumberUtil.doubleIsZero(Double.valueOf(je))) {
            calcCostItem.setBaseExpression(je);
            calcCostItem.setTotal(Double.valueOf(je));
        }
        // ZD, work content and comment are overwritten each time, so a missing attribute replaces
        // an existing value with the null that getAttribute returns.
        calcCostItem.setZD(isZD);
        calcCostItem.setWorkContent(xmnr);
        calcCostItem.setComment(bz);

        return calcCostItem;
    }

    /**
     * Returns without reading children when the project has no KCSJF tab, so readKCF and readSJF
     * can rely on that tab being present. HJ is read from the node's own attributes before
     * descending.
     */
    private void readKCSJF(Project project, HierarchicalStreamReader reader) {
        CostTab costTab = project.getCostTabByCode("KCSJF");
        if (costTab == null) {
            return;
        }
        String je = StringUtil.null2Str0(reader.getAttribute("HJ"));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("KCF".equals(nodeName)) {
                readKCF(project, reader);
            }
            if ("SJF".equals(nodeName)) {
                readSJF(project, reader);
            }
            reader.moveUp();
        }
        // The 合计 row is created on demand with the fixed code KCSJFHJ. Unlike readCalcCostItem, a
        // zero HJ is still written as its total.
        CalcCostItem calcCostItem = costTab.getItemByName("合计");
        if (calcCostItem == null) {
            calcCostItem = new FlatCalcCostItem();
            costTab.add(calcCostItem);
            calcCostItem.setCode("KCSJFHJ");
            calcCostItem.setName("合计");
        }
        if (NumberUtil.isDouble(je)) {
            double total = Double.valueOf(je);
            calcCostItem.setTotal(total);
        }
    }

    private void readKCF(Project project, HierarchicalStreamReader reader) {
        CostTab costTab = project.getCostTabByCode("KCSJF");
        // The KCF node itself becomes a row of the KCSJF tab, matched by its XMMC name, before its
        // item children are read.
        readCalcCostItemCommonOne(reader, costTab);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("KCFXM".equals(nodeName)) {
                readKCFXM(reader, project);
            }
            reader.moveUp();
        }
    }

    private void readKCFXM(HierarchicalStreamReader reader, Project project) {
        String mc = reader.getAttribute("XMMC");
        // Each KCFXM always appends a new SLKCListing to the project's list with no match by name,
        // so reading the same node twice adds two entries.
        SLKCListing model = new SLKCListing();
        project.getSlkcListingModels().add(model);

        model.setName(mc);
        model.setXMNR(reader.getAttribute("GZNR"));
        model.setUnit(reader.getAttribute("JLDW"));
        String dj = StringUtil.null2Str0(reader.getAttribute("DJ"));
        String gcl = StringUtil.null2Str0(reader.getAttribute("GCL"));
        double price = 0.0;
        double qty = 0.0;
        // Non-numeric DJ or GCL counts as 0. For example, DJ 12.5 and GCL 3 give a product of
        // 37.5, which is then passed to FuncMath.roundFloatTo with -2 before it is stored.
        if (NumberUtil.isDouble(dj)) {
            price = Double.valueOf(dj);
        }
        if (NumberUtil.isDouble(gcl)) {
            qty = Double.valueOf(gcl);
        }
        model.setPrice(price);
        model.setQty(qty);
		double total = FuncMath.roundFloatTo(qty * price, -2);
		model.setTotal(total);
    }

    private void readSJF(Project project, HierarchicalStreamReader reader) {
        CostTab costTab = project.getCostTabByCode("KCSJF");
        readCalcCostItemCommonOne(reader, costTab);
        // SJFXM rows are nested under the KCSJF row whose code is SJF, not added to the tab
        // directly.
        CalcCostItem calcCostSJF = costTab.getItemByCode("SJF");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("SJFXM".equals(nodeName)) {
                readSJFXM(reader, project, costTab, calcCostSJF);
            }
            reader.moveUp();
        }
    }

    private void readSJFXM(HierarchicalStreamReader reader, Project project, CostTab costTab, CalcCostItem calcCostSJF) {
        String mc = reader.getAttribute("XMMC");
        String attribute = reader.getAttribute("ZD");
        String je = StringUtil.null2Str0(reader.getAttribute("JE"));
        String xmnr = reader.getAttribute("XMNR");

        // The lookup is by name on the tab, while a new row is added under calcCostSJF with that
        // row as its owner. Its code still takes the tab's subSize.
        CalcCostItem calcCostItem = costTab.getItemByName(mc);
        if (calcCostItem == null) {
            calcCostItem = new FlatCalcCostItem();
            calcCostSJF.add(calcCostItem);
            calcCostItem.setOwner(calcCostSJF);
            calcCostItem.setCode("CODE" + costTab.subSize());
        }
        calcCostItem.setSno(reader.getAttribute("XH"));
        calcCostItem.setName(mc);
        calcCostItem.setRate(100);
        // ZD can only switch the provisional flag on here; a row already marked stays marked,
        // unlike readCalcCostItem, which writes the flag both ways.
        if (zdStr.equals(attribute)) {
            calcCostItem.setZD(true);
        }
        if (NumberUtil.isDouble(je) && !NumberUtil.doubleIsZero(Double.valueOf(je))) {
            calcCostItem.setBaseExpression(je);
            calcCostItem.setTotal(Double.valueOf(je));
        }
        calcCostItem.setWorkContent(xmnr);
    }

    private void readSBF(Project project, HierarchicalStreamReader reader) {
        EquipmentList equipmentList = project.getEquipmentList();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("SBXM".equals(nodeName)) {
                UserEquipment newUserEquip = new UserEquipment();
                // Each SBXM inserts a new user equipment at the end of the list (index equals the
                // current size) before its fields are filled. Quantity goes through modifyQty with
                // the project, while the two prices are set directly.
                equipmentList.insertSingleUserEquipment(project, newUserEquip, equipmentList.getUserEquipments().size());
                newUserEquip.setDeviceCode(reader.getAttribute("XH"));
                newUserEquip.setName(reader.getAttribute("SBMC"));
                newUserEquip.setSpec(reader.getAttribute("GGXH"));
                newUserEquip.setUnit(reader.getAttribute("DW"));
                newUserEquip.modifyQty(project, readDecValue(reader, "SL"));
                newUserEquip.setPrice(readDecValue(reader, "ZHDJ"));
                newUserEquip.setBasePrice(readDecValue(reader, "SBDJ"));
                String isZD = reader.getAttribute("ZD");
                if (zdStr.equals(isZD)) {
                    newUserEquip.setZD(true);
                }
            }
            reader.moveUp();
        }
    }

    private void readJSQTF(Project project, HierarchicalStreamReader reader) {
        // The GCQTF tab is created and attached to the project when absent, so JSQTFXM rows always
        // have a target.
        CostTab costTab = project.getCostTabByCode("GCQTF");
        if (costTab == null) {
            costTab = new CostTab();
            costTab.setCode("GCQTF");
            costTab.setOwner(project);
            costTab.setName("工程建设其他费");
            project.setCostTab(costTab);
        }
        readCalcCostItemCommon(reader, costTab, "JSQTFXM");
    }

    /**
     * Only children named xmNodeName are read as rows; the equals call is made on xmNodeName, so
     * it must not be null.
     */
    private void readCalcCostItemCommon(HierarchicalStreamReader reader, CostTab costTab, Object xmNodeName) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if (xmNodeName.equals(nodeName)) {
                readCalcCostItemCommonOne(reader, costTab);
            }
            reader.moveUp();
        }
    }

    private void readCalcCostItemCommonOne(HierarchicalStreamReader reader, CostTab costTab) {
        readCalcCostItem(reader, costTab);
    }

}
