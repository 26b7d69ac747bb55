/*
 * Turns one unit-project element of an EQD XML stream, read through XStream, into a UnitProject
 * under the holder's current sub-project. unmarshal first builds a temporary unit project with one
 * spec listing. It then walks the element's children and hands each to a reader for the survey,
 * the FX and CS parts, statutory and other costs, conditions, equipment, cost tables and result
 * values. Next it builds the real unit project from the type found in the conditions, moves the
 * children across, rewrites cost-table expressions and rates, and removes the temporary project.
 * Last it attaches equipment and passes audit sums upward. The holder's isImportDataAsAudit flag
 * decides whether each audit reader takes TOTAL and RATE as audit values or reads SQTOTAL and
 * SQCALC. Equipment fees and the type are kept in instance fields during a call, so one instance
 * serves one unmarshal at a time.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.ProjectParamUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.SysEquipmentInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Handles only the exact UnitProject class (see canConvert). Besides the proc and holder from the
 * base converter, its only per-call state is the equipment fee fields and the type field.
 */
public class EQDUnitProjectConverter extends EQDBaseConverter {
    /**
     * Survey item name that readSurvey writes the UPJZAREA value into; it is set on the spec
     * listing's survey, not on the unit project's.
     */
    private final static String TOTAL_BUILD_AREA = "建筑面积";

    /**
     * Value read from the TUPSURVEY node itself; it is not a child node.
     */
    private static final String AREA = "UPJZAREA";//面积

    /**
     * Node name of each top-level caption inside the ITEMS of a TGRPLISTING or TSTEPCOST node.
     */
    private static final String SPEC_ENG = "TSPECLISTING";//工程项目

    /**
     * Container node name shared by the unit-project children, listing captions and the pre-0016
     * equipment list.
     */
    private static final String ENTITY_LIST = "ITEMS";

    private static final String UP_SURVEY = "TUPSURVEY";

    /**
     * Pre-0016 equipment container; unmarshal ignores it once checkVersion("0016") is true.
     */
    private static final String EQUIP_LIST = "EQUIPMENTS";

    /**
     * Equipment node under ITEMS, used both by the old EQUIPMENTS list and by TLSTEQUIPMENT in the
     * ALLEQUIPMENTS layout.
     */
    private static final String TEQUIPMENY = "TEQUIPMENT";

    private static final String NAME = "NAME";
    /**
     * These four fields are filled while reading ALLEQUIPMENTS and used at the end of unmarshal.
     * They are instance state and are reset to 0 at the start of each unmarshal.
     */
    private double ygSbf;//RESVALUESET 中的预估设备费

    private double sbf;//设备费

    private double auditYGSBF;//SQRESVALUESET 中审核的预估设备费

    private double auditSBF;//SQTOTAL 中审核的设备费

    /**
     * Unit-project type handed to createUnitProject, where it picks the default cost-table scheme;
     * readCond replaces it when the condition named 单位工程类别 appears.
     */
    private String type = "土建";

    public EQDUnitProjectConverter(ConvertProc proc, EQDHolder holder) {
        super(proc, holder);
    }

    /**
     * Returns null when the holder has no sub-project, before any node is read; otherwise returns
     * the newly created unit project, which has also been set on the holder.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        List<EquipModel> equipments = null;//均摊设备
        List<SysEquipmentInfo> sysEquipments = new ArrayList<>();//系统设备表中的设备
        ygSbf = 0;
        sbf = 0;
        auditYGSBF = 0;
        auditSBF = 0;
        type = "土建";
        SubProject subProject = getHolder().getSubProject();
        if (subProject == null) {
            return null;
        }
        // NAME, the base info and both audit reads below all come from the unit-project node
        // itself, so they must run before the loop moves down into children.
        String name = getProc().readString(reader, NAME);
        DocumentDirector director = new DocumentDirector();
        // A temporary project is needed because the real type comes from LSTCONDS, which is only
        // reached inside the loop; the real project is created after the loop with that type.
        UnitProject tempUnitProject = director.addUnitProjectWithNoSpec(subProject, name, "土建", null, null, -1);
        // The holder points at the temporary project while children are read, and is switched to
        // the final project afterwards.
        getHolder().setUnitProject(tempUnitProject);
        getProc().setBaseInfo(reader, tempUnitProject);
        setFeeHolderAudit(reader, tempUnitProject);

        // Every FX, CS, statutory, other and summary cost read below lands in this single spec
        // listing, which later moves to the final unit project.
        SpecListing specListing = director.addSpecListingWithNoCaption(tempUnitProject, name, -1);

        getProc().initCostTabMap(getHolder());//用于费用表审核数据的转换

        // Reads the same node's audit values a second time, so the spec listing starts with the
        // same audit total as the unit project.
        setFeeHolderAudit(reader, specListing);

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);

            if (UP_SURVEY.equals(nodeName)) {
                readSurvey(reader, context, specListing);
            } else if (ENTITY_LIST.equals(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    nodeName = getProc().getCurrentNodeName(reader);
                    if ("TGRPLISTING".equals(nodeName)) {
                        // FX and CS are looked up by name on the spec listing and cast without a
                        // null check, so the spec listing is expected to provide both.
                        CostItem grpListing = (CostItem) specListing.getObjectByName("FX");
                        // TOTAL is read from the TGRPLISTING node before readPartOfSpecListing
                        // descends into its children.
                        double total = getProc().readDouble(reader, "TOTAL");
                        grpListing.setTotal(total);
                        readPartOfSpecListing(reader, context, specListing, grpListing);
                    } else if ("TSTEPCOST".equals(nodeName)) {
                        CostItem stepcost = (CostItem) specListing.getObjectByName("CS");
                        double stepTotal = getProc().readDouble(reader, "TOTAL");
                        stepcost.setTotal(stepTotal);
                        readPartOfSpecListing(reader, context, specListing, stepcost);
                    } else if ("TStatedCost".equalsIgnoreCase(nodeName)) {
                        readGFXM(reader, context, specListing);
                    } else if ("TOtherCost".equalsIgnoreCase(nodeName)) {
                        readQTXM(reader, context, specListing);
                    }
                    reader.moveUp();
                }
            } else if ("LSTCONDS".equals(nodeName)) {
                readType(reader, tempUnitProject);
            } else if (!checkVersion("0016") && EQUIP_LIST.equals(nodeName)) {
                equipments = readEquipments(reader);
            } else if ("ALLEQUIPMENTS".equals(nodeName)) {
                equipments = readEquipmentsInVersion180(reader, sysEquipments);
            } else if ("TCostTab".equalsIgnoreCase(nodeName)) {
                // The unit's summary table is coded ZJHZ, the code the RESVALUESET branch reads
                // the spec total from.
                CostTab tab = readCostTab(context, specListing, "ZJHZ");
                fixItemLevel(tab);
            } else if ("RESVALUESET".equals(nodeName)) {
                // The spec total is the ZJHZ value of the result set; the unit's result set is
                // cleared and refilled from the spec's, so the unit mirrors its single spec.
                ValueSet resultValueSet = specListing.getResultValueSet();
                readValueSet(resultValueSet, reader);
                specListing.setTotal(ValueSetUtil.getValue("ZJHZ", resultValueSet));
                ValueSet unitResultVs = tempUnitProject.getResultValueSet();
                unitResultVs.clear();
                resultValueSet.addTo(unitResultVs);
                tempUnitProject.setTotal(specListing.getTotal());
            }
            reader.moveUp();
        }
        // type is reset at the start of each unmarshal; it stays "土建" when the file has no
        // "单位工程类别" condition.
        UnitProject unitProject = createUnitProject(tempUnitProject, type);
        // Post-processing order: map the cost-table codes, strip the JG terms and recompute the GF
        // rates, handle the JL_/YL_/BL_/DL_ rate expressions, realign the audit bases, and copy
        // each summary row's audit total to its table.
        getProc().mapUnitProjectCostTab(unitProject, getHolder());
        updateSpeclistingCostTab(specListing);//更新各单项中费用表的基数公式和费率
        removeFourLBFRateExpr(specListing);//处理单项下费用表中四联部分的费率公式

        mapAuditExpression(specListing);//处理从eqd数据转入的审计成果数据中的审核后基数和表达式不匹配的问题.

        adjustAuditTotal(specListing);

        // createUnitProject already set the holder; it is set again after the spec listing's
        // tables have been adjusted.
        getHolder().setUnitProject(unitProject);
        // The temporary project's child list is emptied before the project is deleted, because
        // those children now belong to unitProject.
        if (tempUnitProject.hasChildren()) {
            tempUnitProject.getChildren().clear();
        }
        subProject.delete(tempUnitProject);
        // Equipment goes in after the temporary project is gone, and it attaches to the first spec
        // listing of the final project.
        addEquipmentsToSpec(unitProject, equipments);//将均摊设备添加到单位工程的第一个单项中
        dealSystemEquipments(unitProject, sysEquipments);

        // The build duration comes from the holder, not from this node.
        getProc().setCondValue(unitProject, "建设工期(担保费用)", getHolder().getBuildDuration());

        // In audit import, the file's fees are fixed values, with JGSBF = sbf - ygSbf (sbf 1000
        // and ygSbf 300 give 700). Otherwise the audited fees go into the audit result set, and
        // FJGSBF copies YGSBF.
        if (getHolder().isImportDataAsAudit()) {
            // get(0) relies on the spec listing moved in by createUnitProject being the first
            // child.
            SpecListing spec = (SpecListing) unitProject.getChildren().get(0);
            IAudit audit = spec.getAudit();
            if (audit instanceof FeeHolderAudit) {
                FeeHolderAudit feeHolderAudit = (FeeHolderAudit) audit;
                feeHolderAudit.setUnchangeableValue("SBF", sbf);
                feeHolderAudit.setUnchangeableValue("YGSBF", ygSbf);
                feeHolderAudit.setUnchangeableValue("JGSBF", sbf - ygSbf);
                feeHolderAudit.setCalced(true);
            }
        } else {
            SpecListing spec = (SpecListing) unitProject.getChildren().get(0);
            IAudit audit = spec.getAudit();
            if (audit instanceof FeeHolderAudit) {
                FeeHolderAudit feeHolderAudit = (FeeHolderAudit) audit;
                ValueSet valueSet = feeHolderAudit.getResultValueSet();
                valueSet.setValue("SBF", auditSBF);
                valueSet.setValue("YGSBF", auditYGSBF);
                valueSet.setValue("FJGSBF", auditYGSBF);
                valueSet.setValue("JGSBF", auditSBF - auditYGSBF);
                feeHolderAudit.setCalced(true);
            }
        }

        // The CS step-cost table is kept outside getCostTabList, so its audit values are collected
        // separately before the regular tables.
        StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
        CostTab costTab = stepCost.getCostTab();
        readCostTabAudit2ValueSet(specListing, costTab);//将措施项目费用表的审计成果放入单项中

        List<CostTab> costTabList = specListing.getCostTabList();
        for (CostTab ct : costTabList) {
            readCostTabAudit2ValueSet(specListing, ct);
        }

        // Audit values go from the spec to the unit project, then from the unit project to the
        // sub-project.
        specListing.getAudit().getValueSet().addTo(unitProject.getAudit().getValueSet());
        unitProject.getAudit().getValueSet().addTo(subProject.getAudit().getValueSet());
        return unitProject;
    }

    /**
     * For every cost table with rate expressions, the JL_/YL_/BL_/DL_ rows get a default rate
     * copied from the row their expression names, and those expressions are then dropped. Tables
     * without rate expressions are skipped.
     */
    private void removeFourLBFRateExpr(SpecListing specListing) {
        List<CostTab> costTabList = specListing.getCostTabList();
        if (CollectionUtil.isEmpty(costTabList)) {
            return;
        }

        for (CostTab costTab : costTabList) {
            Map<String, String> rateExprs = costTab.getRateExprs();
            if (rateExprs == null || rateExprs.isEmpty()) {
                continue;
            }
            List<String> removeItems = new ArrayList<>();

            recalcFourLBFDefRate(costTab, rateExprs, removeItems);//计算默认费率

            // Removal happens after the scan over the entry set, because removing from a map while
            // iterating over it would throw ConcurrentModificationException.
            removeFourLBFItems(rateExprs, removeItems);//删除四联项的费率公式
        }
    }

    private void removeFourLBFItems(Map<String, String> rateExprs, List<String> removeItems) {
        if (CollectionUtil.isEmpty(removeItems)) {
            return;
        }
        for (String code : removeItems) {
            rateExprs.remove(code);
        }
    }

    /**
     * Collects into removeItems the codes of the JL_/YL_/BL_/DL_ prefixed rows whose expression
     * does not contain NMGSBX.RATE. An empty expression is still collected, but no rate changes.
     */
    private void recalcFourLBFDefRate(CostTab costTab, Map<String, String> rateExprs, List<String> removeItems) {
        Set<Map.Entry<String, String>> entrySet = rateExprs.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String code = entry.getKey();

            if (!(code.startsWith("JL_") || code.startsWith("YL_") || code.startsWith("BL_") || code.startsWith("DL_"))) {
                continue;
            }
            String rateExpr = entry.getValue();
            if (rateExpr.contains("NMGSBX.RATE")) {
                continue;
            }

            removeItems.add(code);
            if (StringUtil.isStringEmptyOrNull(rateExpr)) {
                continue;
            }
            int idx = costTab.getItemIndexByCode(code);
            if (idx == -1) {
                continue;
            }
            CalcCostItem cItem = (CalcCostItem) costTab.getItem(idx);
            // Brackets are stripped and the result is split on dots; only a single-dot form gives
            // a rate. For example "[ABC.RATE]" becomes "ABC.RATE", so baseCode is "ABC" and its
            // default rate is copied. Other shapes are collected but leave the rate unchanged.
            String newExpr = getToken(rateExpr);
            String[] split = newExpr.split("\\.");
            if (split.length == 2) {
                String baseCode = split[0];
                idx = costTab.getItemIndexByCode(baseCode);
                if (idx == -1) {
                    continue;
                }
                CalcCostItem baseItem = (CalcCostItem) costTab.getItem(idx);
                cItem.setDefaultRate(baseItem.getDefaultRate());
            }
        }
    }

    /**
     * Removes every '[' and ']' anywhere in the string, not only those at the ends.
     */
    private static String getToken(String token) {
        return trimToken(token, "\\[", "\\]");
    }

    /**
     * left and right go into String.replaceAll as regular expressions, so bracket characters must
     * be escaped, as getToken does.
     */
    private static String trimToken(String token, String left, String right) {
        String result = token.replaceAll(left, "");
        result = result.replaceAll(right, "");
        return result;
    }


    /**
     * Records each system equipment's audited quantity, keyed by the first spec listing's ID path.
     * If the holder already holds an entry for the code, the quantity goes onto that shared entry;
     * otherwise it goes onto the entry just read. addSysEquipment is then called with the entry
     * just read.
     */
    private void dealSystemEquipments(UnitProject unitProject, List<SysEquipmentInfo> sysEquipments) {
        if (unitProject == null || CollectionUtil.isEmpty(sysEquipments)) {
            return;
        }
        EQDHolder holder = getHolder();
        Map<String, SysEquipmentInfo> sysEquipmentMap = holder.getSysEquipmentMap();
        SpecListing specListing = null;
        // A 设备分部 spec listing is created only for a unit project with no children; after that the
        // first child is used whichever way it came about.
        if (!unitProject.hasChildren() && !sysEquipments.isEmpty()) {
            DocumentDirector director = new DocumentDirector();
            specListing = director.addSpecListing(unitProject, "设备分部", 0);
        }
        if (CollectionUtil.isEmpty(unitProject.getChildren())) {
            return;
        }
        specListing = (SpecListing) unitProject.getChildren().get(0);
        for (SysEquipmentInfo equipModel : sysEquipments) {
            String code = equipModel.getCode();
            SysEquipmentInfo sysEquipmentInfo = sysEquipmentMap.get(code);
            if (sysEquipmentInfo != null) {
                sysEquipmentInfo.putQty(specListing.getIDPath(), equipModel.getSqQty());
            } else {
                equipModel.putQty(specListing.getIDPath(), equipModel.getSqQty());
            }
            holder.addSysEquipment(code, equipModel);
        }
    }

    /**
     * Writes each row's audit total into the table's audit value set under the row's code, then
     * adds that set to the spec's audit value set. Tables without an audit value set or without
     * rows are skipped, and rows whose audit is null are ignored.
     */
    private void readCostTabAudit2ValueSet(SpecListing specListing, CostTab costTab) {
        IValueSet valueSet = costTab.getAudit().getValueSet();
        if (valueSet == null) {
            return;
        }
        if (CollectionUtil.isEmpty(costTab.getChildren())) {
            return;
        }
        for (IBaseItem bItem : costTab.getChildren()) {
            // Each row is cast to CalcCostItem and its audit to NormalCalcCostItemAudit, so every
            // row of the table must be of those types.
            CalcCostItem item = (CalcCostItem) bItem;
            NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit) item.getAudit();
            if (audit == null) {
                continue;
            }
            valueSet.add(item.getCode(), audit.getAuditTotal());
        }
        valueSet.addTo(specListing.getAudit().getValueSet());
    }

    /**
     * getSpecAudit runs first in both branches, so the item always holds a FeeHolderAudit before
     * the audit values are read into it.
     */
    private void setFeeHolderAudit(HierarchicalStreamReader reader, CostItem specListing) {
        FeeHolderAudit audit = getSpecAudit(specListing);
        if (getHolder().isImportDataAsAudit()) {
            readAsBeforeAudit(reader, specListing);
            return;
        }
        audit.setAuditTotal(getProc().readDouble(reader, "SQTOTAL"));
        audit.setCalced(getProc().readBoolean(reader, "SQCALC"));
    }

    /**
     * Keeps an existing FeeHolderAudit; any other audit, or none, is replaced by a new empty one
     * on the item.
     */
    private FeeHolderAudit getSpecAudit(CostItem costItem) {
        IAudit audit = costItem.getAudit();
        if (!(audit instanceof FeeHolderAudit)) {
            audit = new FeeHolderAudit();
            costItem.setAudit(audit);
        }
        return (FeeHolderAudit) audit;
    }

    /**
     * Sets each row's level from its serial number: "(3)" gives 2, "1.2" gives 2 and "1.2.3" gives
     * 3. A blank serial copies the previous row's level, except on the first row. A plain "1"
     * keeps the level it was read with.
     */
    private void fixItemLevel(CostTab tab) {
        if (tab == null || !tab.hasChildren()) {
            return;
        }
        List<BaseItem> children = tab.getChildren();
        for (int i = 0; i < children.size(); i++) {
            BaseItem child = children.get(i);
            if (child instanceof FlatCalcCostItem) {
                FlatCalcCostItem fcci = (FlatCalcCostItem) child;
                String sno = StringUtil.getStringWetherNull(fcci.getSno()).trim();
                if (StringUtil.isStringEmptyOrNull(sno)) {
                    if (i != 0) {
                        // The previous row is cast to FlatCalcCostItem, so a blank serial assumes
                        // the row before it is of that type too.
                        fcci.setLevel(((FlatCalcCostItem) children.get(i - 1)).getLevel());
                    }
                } else if (sno.matches("\\(\\d+\\)")) {
                    fcci.setLevel(2);
                } else if (sno.matches("\\d+\\.\\d+(\\.\\d+)?")) {
                    int count = countDot(sno);
                    if (count >= 1) {
                        fcci.setLevel(count + 1);
                    }
                }
            }
        }
    }

    private int countDot(String sno) {
        int count = 0;
        for (char c : sno.toCharArray()) {
            if (c == '.') {
                count++;
            }
        }
        return count;
    }

    /**
     * Each regular cost table is processed, then the CS step-cost table; the GF default rates are
     * recomputed last, after the expressions have changed.
     */
    public void updateSpeclistingCostTab(SpecListing spec) {
        List<CostTab> costTabList = spec.getCostTabList();
        for (CostTab ct : costTabList) {
            updateCostTabFxAndCsJG(spec, ct);
        }
        IScript object = spec.getObjectByName("CS");
        StepCost stepCost = (StepCost) object;
        CostTab costTab = stepCost.getCostTab();
        updateCostTabFxAndCsJG(spec, costTab);

        updateGFRate(spec);
    }

    /**
     * Evaluates each rate expression of the GF table against that table and stores the result,
     * rounded with FuncMath.roundFloatTo to 4, as the row's default rate. Codes with no matching
     * row are skipped.
     */
    private void updateGFRate(SpecListing spec) {
        IScript object = spec.getObjectByName("GF");  //找到GF归集项
        if (!(object instanceof CostTab)) {
            return;
        }
        CostTab tab = (CostTab) object;
        if (!tab.hasChildren()) {
            return;
        }

        Map<String, String> rateExprs = tab.getRateExprs();
        if (rateExprs == null || rateExprs.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> rate : rateExprs.entrySet()) {
            String code = rate.getKey();
            String rateExpr = rate.getValue();
            int idx = tab.getItemIndexByCode(code);
            if (idx == -1) {
                continue;
            }
            CalcCostItem cItem = (CalcCostItem) tab.getItem(idx);
            Expression expr = new Expression();
            expr.setExpr(rateExpr);
            expr.calc(tab);
            cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), 4));
        }
    }

    /**
     * Each TCostTab child becomes a flat table coded QT. Its sum code, name and audit values are
     * read from the TCostTab node before readItems moves into its children, and the table is
     * stored on the spec only after its rows are read.
     */
    private void readQTXM(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("TCostTab".equalsIgnoreCase(nodeName)) {
                FlatCostTab tab = new FlatCostTab();
                tab.setCode("QT");
                String sumCode = getProc().readString(reader, "SUMMARYCODE");
                tab.setSumCode(sumCode );
                String name = getProc().readString(reader, "NAME");
                tab.setName(name);
                setCostTabAudit(reader, tab);

                readItems(reader, context, specListing, tab);
                specListing.setCostTab(tab);
            }
            reader.moveUp();
        }
    }

    /**
     * Each row type gets a fixed base expression naming a sub-table, such as ZYGCZGJ, ZLJE, JRG or
     * ZCBFWF, while the matching reader fills that sub-table on the spec listing. TCalcCostItem
     * keeps the expression read from the file instead.
     */
    private void readItems(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, FlatCostTab tab) {
        ConvertProc proc = getProc();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);
            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TOtherDetailCostItem".equalsIgnoreCase(subNode)) {
                        // CODE and TOTAL are read from the row's own node before readCalcItem and
                        // the sub-table readers consume it.
                        String code = proc.readString(reader, "CODE");
                        String fee = proc.readString(reader, "TOTAL");
                        FlatCalcCostItem readItem = proc.readCalcItem(reader, context, tab);
                        // Only the code ZYGCZGJ is told apart here; every other
                        // TOtherDetailCostItem is treated as a provisional sum (ZLJE).
                        if ("ZYGCZGJ".equalsIgnoreCase(code)) {
                            readItem.setBaseExpression("ZYGCZGJ");
                            setCalcCostItemAudit(reader, readItem);
                            readZYGCZGJ(reader, context, specListing);
                        } else {
                            readItem.setBaseExpression("ZLJE");
                            setCalcCostItemAudit(reader, readItem);
                            readZLJE(reader, context, specListing);
                            resetOtherCostTotal(readItem, fee, specListing);//重置其他费的合计基数
                        }
                        // setCalcCostItemAudit must run first, because setAuditBaseExp derives the
                        // audit base from the audit rate and total it reads.
                        setAuditBaseExp(readItem, false);//使用审核后基数初始化审核后表达式
                    } else if ("TDayworkCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem jrgItem = proc.readCalcItem(reader, context, tab);
                        jrgItem.setBaseExpression("JRG");
                        setCalcCostItemAudit(reader, jrgItem);
                        readJRG(reader, context, specListing);
                        setAuditBaseExp(jrgItem, false);

                    } else if ("TAllContractServicesCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem zcbfwfItem = proc.readCalcItem(reader, context, tab);
                        zcbfwfItem.setBaseExpression("ZCBFWF");
                        setCalcCostItemAudit(reader, zcbfwfItem);
                        readZCBFWF(reader, context, specListing);
                        setAuditBaseExp(zcbfwfItem, false);
                    } else if ("TCalcCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem fcci = proc.readCalcItem(reader, context, tab);
                        setCalcCostItemAudit(reader, fcci);
                        proc.readExpression(reader, fcci);
                        // true keeps the file's expression as the audit base, where the other
                        // branches derive the base from the audit total and rate.
                        setAuditBaseExp(fcci, true);
                    } else if ("TMPPriceDifCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem fcci = proc.readCalcItem(reader, context, tab);
                        fcci.setBaseExpression("RGFJC");
                        setCalcCostItemAudit(reader, fcci);
                        setAuditBaseExp(fcci, false);
                    } else if ("TXMMPPriceDifItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem fcci = proc.readCalcItem(reader, context, tab);
                        fcci.setBaseExpression("XMRGFJC");
                        setCalcCostItemAudit(reader, fcci);
                        setAuditBaseExp(fcci, false);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }


    /**
     * Replaces the ZLJE base with the row's literal TOTAL only when the spec's interim table
     * exists but has no rows and the fee parses as a non-zero number. For example, fee "5000" with
     * no detail rows gives base "5000"; zero or non-numeric text keeps ZLJE.
     */
    private void resetOtherCostTotal(FlatCalcCostItem zljeItem, String fee, SpecListing specListing) {
        CostTab costTab = specListing.getInterimCost();
        if (costTab == null || costTab.hasChildren()) {
            return;
        }
        if (!NumberUtil.isDouble(fee)) {
            return;
        }
        double total = Double.valueOf(fee);
        if (NumberUtil.doubleIsZero(total)) {
            return;
        }
        zljeItem.setBaseExpression(fee);
    }

    /*其他项目中的专业工程暂估价*/
    private void readZYGCZGJ(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        // Rows are appended to the spec's ZYGCZG table with codes ZYGCZGJ1, ZYGCZGJ2 and so on.
        // The counter is local, so numbering restarts at 1 on each call.
        ConvertProc proc = getProc();
        CostTab cost = specListing.getZYGCZGCost();
        int count = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);
            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TOtherDetailCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem ici = new FlatCalcCostItem();
                        // Rate 100 matches the percent scale, in which file rates such as 0.05 are
                        // multiplied by 100 elsewhere in this converter.
                        ici.setRate(100);
                        count++;
                        ici.setCode("ZYGCZGJ" + count);
                        ici.setName(proc.readString(reader, "NAME"));
                        ici.setUnits(proc.readString(reader, "UNIT"));
                        // The base expression is the literal TOTAL text, so the row's value does
                        // not depend on other rows.
                        ici.setBaseExpression(proc.readString(reader, "TOTAL"));
                        ici.setTotal(proc.readDouble(reader, "TOTAL"));
                        ici.setRemark(proc.readString(reader, "REMARK"));
                        ici.setWorkContent(proc.readString(reader, "CONTENT"));
                        ici.setSno(String.valueOf(count));
                        cost.add(ici);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    /*其他项目中暂列金额*/
    private void readZLJE(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        // Works like readZYGCZGJ but fills the interim-cost table, with codes ZLJE1, ZLJE2 and so
        // on, and reads no CONTENT.
        ConvertProc proc = getProc();
        CostTab cost = specListing.getInterimCost();
        int count = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);
            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TOtherDetailCostItem".equalsIgnoreCase(subNode)) {
                        FlatCalcCostItem ici = new FlatCalcCostItem();
                        count++;
                        ici.setCode("ZLJE" + count);
                        ici.setName(proc.readString(reader, "NAME"));
                        ici.setUnits(proc.readString(reader, "UNIT"));
                        ici.setTotal(proc.readDouble(reader, "TOTAL"));
                        ici.setBaseExpression(proc.readString(reader, "TOTAL"));
                        ici.setRate(100);
                        ici.setRemark(proc.readString(reader, "REMARK"));
                        ici.setSno(String.valueOf(count));
                        cost.add(ici);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    /*解析计日工子节点*/
    private void readJRG(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        // The day-work table is cleared first, so a later JRG row in the same file replaces the
        // rows read for an earlier one.
        ConvertProc proc = getProc();
        DayWorkCost cost = specListing.getDayWorkCost();
        cost.clear();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);

            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TDayworkCostItem".equalsIgnoreCase(subNode)) {
                        DayWorkCostItem cci = new DayWorkCostItem();
                        // SNO becomes the code; the item is added before its children are read,
                        // and readSubJRG attaches them to it.
                        cci.setCode(proc.readString(reader, "SNO"));
                        cci.setUnit(proc.readString(reader, "UNIT"));
                        cci.setName(proc.readString(reader, "NAME"));
                        cci.setPrice(proc.readDouble(reader, "PRICE"));
                        cci.setTotal(proc.readDouble(reader, "TOTAL"));
                        cci.expand(true);
                        cost.add(cci);
                        readSubJRG(reader, context, cci);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    /**
     * Reads a day-work item's sub-items and its QTY node. A parent quantity of zero is ignored,
     * while readJRGQty sets a sub-item's quantity even when it is zero.
     */
    private void readSubJRG(HierarchicalStreamReader reader, UnmarshallingContext context, DayWorkCostItem cci) {
        ConvertProc proc = getProc();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);

            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TDayworkCostItem".equalsIgnoreCase(subNode)) {
                        DayWorkCostItem sub = new DayWorkCostItem();
                        sub.setCode(proc.readString(reader, "SNO"));
                        sub.setPrice(proc.readDouble(reader, "PRICE"));
                        sub.setUnit(proc.readString(reader, "UNIT"));
                        sub.setName(proc.readString(reader, "NAME"));
                        sub.setTotal(proc.readDouble(reader, "TOTAL"));

                        sub.expand(true);
                        readJRGQty(reader, context, sub);
                        cci.add(sub);
                    }
                    reader.moveUp();
                }
            } else if ("QTY".equalsIgnoreCase(nodeName)) {
                double qty = getProc().readDouble(reader, "VALUE");
                if (!NumberUtil.doubleIsZero(qty)) {
                    cci.setQty(qty);
                }
            }
            reader.moveUp();
        }
    }

    private void readJRGQty(HierarchicalStreamReader reader, UnmarshallingContext context, DayWorkCostItem sub) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("QTY".equalsIgnoreCase(nodeName)) {
                double qty = getProc().readDouble(reader, "VALUE");
                sub.setQty(qty);
            }
            reader.moveUp();
        }
    }

    /*解析总承包服务费*/
    private void readZCBFWF(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        // Contractor-service rows are matched by name against existing rows, so a file row named
        // like an existing row updates it instead of adding a duplicate.
        ConvertProc proc = getProc();
        CostTab cost = specListing.getContractorCost();
        int count = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = proc.getCurrentNodeName(reader);
            if ("ITEMS".equalsIgnoreCase(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String subNode = proc.getCurrentNodeName(reader);
                    if ("TAllContractServicesCostItem".equalsIgnoreCase(subNode)) {
                        // The counter advances for every row, reused or new, so a new row's code
                        // number follows the row's position in the file.
                        count++;
                        String name = proc.readString(reader, "NAME");
                        FlatCalcCostItem cci = getContractorCostItem(cost, name);
                        if (StringUtil.isStringEmptyOrNull(cci.getCode())) {
                            cci.setCode("ZCBFWF" + count);
                            cci.setSno(String.valueOf(count));
                        }
                        // The file rate is a fraction and is stored as a percent, so 0.05 becomes
                        // 5.
                        cci.setRate(proc.readDouble(reader, "RATE") * 100.00);
                        cci.setWorkContent(proc.readString(reader, "SERVICES"));
                        // PRICE replaces the base only when the current base is a plain number; a
                        // formula base stays as it is.
                        if (NumberUtil.isDouble(StringUtil.null2Str0(cci.getBaseExpression()))) {
                            cci.setBaseExpression(proc.readString(reader, "PRICE"));
                        }

                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    /*查找承包服务费 项目中是否存在同名项，如不存在则新加*/
    private FlatCalcCostItem getContractorCostItem(CostTab cCost, String name) {
        if (cCost.hasChildren()) {
            for (BaseItem baseItem : cCost.getChildren()) {
                if (baseItem instanceof FlatCalcCostItem) {
                    FlatCalcCostItem cCostItem = (FlatCalcCostItem) baseItem;
                    if (StringUtil.sameStr(name, cCostItem.getName())) {
                        return cCostItem;
                    }
                }
            }
        }
        FlatCalcCostItem cCostItem = new FlatCalcCostItem();
        cCostItem.setName(name);
        cCost.add(cCostItem);
        return cCostItem;
    }

    /**
     * XStream converts the nested table with the spec listing as parent. The table is coded CS
     * while YZGCZJF's base is rewritten ([ALL] becomes [CS.CSQDHJ], [JGCLF] becomes [CS.JG]) and
     * the codes are mapped, and is then recoded to code. It is placed on the spec's CS step cost,
     * and its audit values are added to the spec's.
     */
    private void readStepCostTab(UnmarshallingContext context, SpecListing specListing, String code) {
        CostTab tab = (CostTab) context.convertAnother(specListing, FlatCostTab.class);
        if (tab != null) {
            tab.setCode("CS");
            IScript script = tab.getObjectByName("YZGCZJF");
            if (script instanceof FlatCalcCostItem) {
                FlatCalcCostItem calcCostItem = (FlatCalcCostItem) script;
                String baseExpression = calcCostItem.getBaseExpression();
                if (!StringUtil.isEmpty(baseExpression)) {
                    baseExpression = baseExpression.replaceAll("\\[ALL\\]", "\\[CS.CSQDHJ\\]").replaceAll("\\[JGCLF\\]", "\\[CS.JG\\]");
                    calcCostItem.getBase().setExpr(baseExpression);
                }
            }
            getProc().mapCostTabCode(tab, getHolder());
            tab.setCode(code);
        }
        IScript object = specListing.getObjectByName("CS");
        if (object == null) {
            return;
        }
        StepCost stepCost = (StepCost) object;
        stepCost.setCostTab(tab);
        tab.getAudit().getValueSet().addTo(specListing.getAudit().getValueSet());
    }


    /**
     * A null result from XStream is still handed to setCostTab and returned; callers such as
     * fixItemLevel check for null.
     */
    private CostTab readCostTab(UnmarshallingContext context, SpecListing specListing, String code) {
        CostTab tab = (CostTab) context.convertAnother(specListing, FlatCostTab.class);
        if (tab != null) {
            tab.setCode(code);
        }
        specListing.setCostTab(tab);
        return tab;
    }

    /**
     * For each table with a BaseAudit and a sum code, the table's audit total is taken from the
     * first row whose code equals the sum code. Tables without a matching row keep their audit
     * total.
     */
    private void adjustAuditTotal(SpecListing spec) {
        if (spec == null || CollectionUtil.isEmpty(spec.getCostTabList())) {
            return;
        }
        for (CostTab tab : spec.getCostTabList()) {
            IAudit audit = tab.getAudit();
            if (audit == null || !(audit instanceof BaseAudit)) {
                continue;
            }
            BaseAudit tabAudit = (BaseAudit) audit;
            List<BaseItem> children = tab.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }
            String sumCode = tab.getSumCode();
            if (StringUtil.isStringEmptyOrNull(sumCode)) {
                continue;
            }
            for (BaseItem item : children) {
                // Rows are cast to FlatCalcCostItem and their audits to BaseAudit without checks.
                FlatCalcCostItem calcCostItem = (FlatCalcCostItem) item;
                if (sumCode.equals(calcCostItem.getCode())) {
                    BaseAudit sumAudit = (BaseAudit) calcCostItem.getAudit();
                    tabAudit.setAuditTotal(sumAudit.getAuditTotal());
                    break;
                }
            }
        }
    }

    /**
     * Each TCostTab under the statutory-cost node is converted and registered under code GF, the
     * code updateGFRate and mapAuditExpression later look up.
     */
    private void readGFXM(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("TCostTab".equalsIgnoreCase(nodeName)) {
                readCostTab(context, specListing, "GF");
            }
            reader.moveUp();
        }
    }

    /**
     * Runs only when the project parameters include JG. Each row's base expression loses its JG
     * terms. Qualified codes are removed before bare ones, so "FX.JGRG" is handled before its
     * substrings "JGRG" and "JG" could match inside it.
     */
    private void updateCostTabFxAndCsJG(SpecListing specListing, CostTab tab) {
        if (!includeJG(specListing)) {
            return;
        }
        List<BaseItem> children = tab.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (BaseItem bi : children) {
            FlatCalcCostItem item = (FlatCalcCostItem) bi;
            String baseExpression = item.getBaseExpression();
            baseExpression = dealJGRCJExpressiong(baseExpression, "FX.JGRG");
            baseExpression = dealJGRCJExpressiong(baseExpression, "FX.JGCL");
            baseExpression = dealJGRCJExpressiong(baseExpression, "FX.JGJX");
            baseExpression = dealJGRCJExpressiong(baseExpression, "FX.JG");

            baseExpression = dealJGRCJExpressiong(baseExpression, "CS.JGRG");
            baseExpression = dealJGRCJExpressiong(baseExpression, "CS.JGCL");
            baseExpression = dealJGRCJExpressiong(baseExpression, "CS.JGJX");
            baseExpression = dealJGRCJExpressiong(baseExpression, "CS.JG");

            baseExpression = dealJGRCJExpressiong(baseExpression, "JGRG");
            baseExpression = dealJGRCJExpressiong(baseExpression, "JGCL");
            baseExpression = dealJGRCJExpressiong(baseExpression, "JGJX");
            baseExpression = dealJGRCJExpressiong(baseExpression, "JG");


            item.setBaseExpression(baseExpression);
        }
    }

    /**
     * Replaces each whole-token use of jgxpr with 0, then removes the 0 with its operator.
     * "[A]+JG+[B]" becomes "[A]+0+[B]", then "[A]+[B]"; a trailing "[A]+JG" becomes "[A]+0", then
     * "[A]". An expression equal to jgxpr becomes "", and "JGX" is left alone.
     */
    private String dealJGRCJExpressiong(String expr, String jgxpr) {
        if (StringUtil.isStringEmptyOrNull(expr) || StringUtil.isStringEmptyOrNull(jgxpr)) {
            return expr;
        }
        if (!expr.contains(jgxpr)) {
            return expr;
        }
        if (expr.equals(jgxpr)) {
            return "";
        }
        String opString = "+-*/()[]";
        // The loop starts at index 1 because it needs the character before each match; an
        // occurrence at index 0 is handled after the loop.
        int indexOf = expr.indexOf(jgxpr, 1);//第一个位置不用查找
        while (indexOf > 0) {
            int last = indexOf + jgxpr.length();
            if (last >= expr.length()) {
                expr = expr.substring(0, indexOf) + "0";
                break;
            }
            char charEnd = expr.charAt(last);
            char charBegin = expr.charAt(indexOf - 1);
            // A middle occurrence is replaced only when both neighbours are operators or brackets.
            // A dot is not in the set, which keeps the "JG" inside "[FX.JG]" from matching in the
            // bare pass.
            if (opString.indexOf(charEnd) >= 0 && opString.indexOf(charBegin) >= 0) {
                expr = expr.substring(0, indexOf) + "0" + expr.substring(last);
            }
            indexOf = expr.indexOf(jgxpr, indexOf + 1);
        }
        // A leading occurrence becomes "0" when followed by an operator, as in "JG+[A]" to
        // "0+[A]". All text before the match is dropped, and at index 0 there is none.
        indexOf = expr.indexOf(jgxpr);
        if (indexOf >= 0) {
            int last = indexOf + jgxpr.length();
            if (last >= expr.length()) {
                return "";
            }
            char charEnd = expr.charAt(indexOf + jgxpr.length());
            if (opString.indexOf(charEnd) >= 0) {
                expr = "0" + expr.substring(indexOf + jgxpr.length());
            }
        }
        // These two passes drop a standalone 0 together with the operator after or before it,
        // e.g. "0*[A]" gives "[A]" and "[A]+0" gives "[A]".
        expr = expr.replaceAll("(?<![\\w.])0[\\+\\-\\*\\/]", "");
        expr = expr.replaceAll("[\\+\\-\\*\\/]0(?![\\w.])", "");
        return expr;
    }

    /**
     * The node name is taken before moving down, because it decides whether a TCostTab child is
     * the step-cost table. The cost item goes into the context under BASE_ITEM before the nested
     * converters run.
     */
    private void readPartOfSpecListing(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, CostItem costItem) {
        String node = getProc().getCurrentNodeName(reader);
        context.put(ConvertProc.BASE_ITEM, costItem);
        setBaseAuditData(reader, costItem);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("ITEMS".equals(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (SPEC_ENG.equals(getProc().getCurrentNodeName(reader))) {
                        // Each TSPECLISTING becomes a level-0 caption under the cost item; it is
                        // expanded only when EXPANDED is "T", and the listings below it are read
                        // with the cost item as parent.
                        Caption caption = new Caption();
                        caption.setLevel(0);
                        String expand = getProc().readString(reader, "EXPANDED");
                        if ("T".equals(expand)) {
                            caption.expand(true);
                        }
                        String name = getProc().readString(reader, NAME);
                        caption.setName(name);
                        caption.setCode(getProc().readString(reader, "CODE"));
                        getProc().setValue(caption, "total", getProc().readDouble(reader, "TOTAL"));
                        setBaseAuditData(reader, caption);
                        costItem.add(caption);
                        readListings(reader, context, costItem);
                    }
                    reader.moveUp();
                }
            } else if ("TCostTab".equalsIgnoreCase(nodeName)) {
                if ("TStepCost".equalsIgnoreCase(node)) {
                    // A TCostTab under TGRPLISTING is skipped; only the step-cost table is
                    // converted.
                    readStepCostTab(context, specListing, "StepCost");
                }
            }
            reader.moveUp();
        }
    }

    /**
     * getBaseAudit runs first, so the item holds a BaseAudit before either branch fills it.
     */
    private void setBaseAuditData(HierarchicalStreamReader reader, CostItem costItem) {
        BaseAudit audit = getBaseAudit(costItem);
        if (getHolder().isImportDataAsAudit()) {
            readAsBeforeAudit(reader, costItem);
            return;
        }
        audit.setAuditTotal(getProc().readDouble(reader, "SQTOTAL"));
        audit.setCalced(getProc().readBoolean(reader, "SQCALC"));
    }

    private BaseAudit getBaseAudit(CostItem costItem) {
        IAudit audit = costItem.getAudit();
        BaseAudit result = null;
        if (!(audit instanceof BaseAudit)) {
            result = new BaseAudit();
            costItem.setAudit(result);
        } else {
            result = (BaseAudit) audit;
        }
        return result;
    }


    /**
     * The spec's root is cast to Project, so the spec listing must already be attached to a
     * project tree.
     */
    private boolean includeJG(SpecListing spec) {
        return ProjectParamUtil.includeJGRCJ(((Project) spec.getRoot()).getProjectParam());
    }

    /**
     * TOTAL, SQTOTAL and SQRESVALUESET are attributes of the ALLEQUIPMENTS node and are read
     * before descending. Children then give the estimated fee and the two equipment lists; the
     * returned list holds only the shared equipment models.
     */
    private List<EquipModel> readEquipmentsInVersion180(HierarchicalStreamReader reader, List<SysEquipmentInfo> sysEquipments) {
        List<EquipModel> models = new ArrayList<>();
        sbf = getProc().readDouble(reader, "TOTAL");
        auditSBF = getProc().readDouble(reader,"SQTOTAL");
        String valueSet = getProc().readString(reader, "SQRESVALUESET");
        readAuditYGSBF(valueSet);

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);

            if ("RESVALUESET".equals(nodeName)) {
                readYGSBF(reader);
            } else if ("ITEMS".equals(nodeName)) {
                readLstEquipmentsInVersion180(reader, models, sysEquipments);
            }
            reader.moveUp();
        }
        return models;
    }

    /**
     * Parses the SQRESVALUESET text as XML with DTDs and external entities switched off, and takes
     * the VALUE attribute of DATA elements. Each DATA element overwrites the previous value, so
     * the last one wins. A non-numeric VALUE gives 0, and a parse error is printed while the value
     * read so far is kept.
     */
    public void readAuditYGSBF(String xml) {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // 不解析 DTD 和外部实体
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
            String nodeName = null;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    nodeName = reader.getLocalName();
                    if ("DATA".equals(nodeName)) {
                        int count = reader.getAttributeCount();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                QName name = reader.getAttributeName(i);
                                if ("VALUE".equals(name.getLocalPart())) {
                                    String value = reader.getAttributeValue(i);
                                    if (!NumberUtil.isDouble(value)) {
                                        auditYGSBF = 0;
                                        break;
                                    }
                                    auditYGSBF = "".endsWith(value) ? 0 : Double.parseDouble(value);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    /**
     * TLSTMATEEQUIPMENT holds system equipment-table entries; TLSTEQUIPMENT holds the shared
     * equipment models added to the first spec listing.
     */
    private void readLstEquipmentsInVersion180(HierarchicalStreamReader reader, List<EquipModel> models, List<SysEquipmentInfo> sysEquipments) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            String nodeName = getProc().getCurrentNodeName(reader);
            if ("TLSTMATEEQUIPMENT".equals(nodeName)) {
                readSysEquipmentInfo(reader, sysEquipments);
            } else if ("TLSTEQUIPMENT".equals(nodeName)) {
                readEquipmentItemInVersion180(reader, models);
            }
            reader.moveUp();
        }
    }

    private void readSysEquipmentInfo(HierarchicalStreamReader reader, List<SysEquipmentInfo> sysEquipments) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("ITEMS".equals(nodeName)) {
                readSysEquipment(reader, sysEquipments);
            }
            reader.moveUp();
        }
    }

    private void readSysEquipment(HierarchicalStreamReader reader, List<SysEquipmentInfo> models) {
        ConvertProc proc = getProc();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("TMATEEQUIPMENT".equals(proc.getCurrentNodeName(reader))) {
                SysEquipmentInfo info = new SysEquipmentInfo();
                // MNO is the key used by dealSystemEquipments to find the holder's entry, and CODE
                // is kept as the display code.
                info.setCode(proc.readString(reader, "MNO"));
                boolean needsAddToTotal = proc.readBoolean(reader, "ISADD2TOTAL");
                info.setDispCode(proc.readString(reader, "CODE"));
                info.setTransFeeRate(proc.readDouble(reader, "YZRATE"));
                info.setNeedsAddToTotal(needsAddToTotal);
                readAuditSEquipment(reader, proc, info);
                models.add(info);
            }
            reader.moveUp();
        }
    }

    /**
     * The audited provider is set only for "A" or "B"; any other value leaves it unset.
     */
    private void readAuditSEquipment(HierarchicalStreamReader reader, ConvertProc proc, SysEquipmentInfo info) {
        String mateProvider = proc.readString(reader, "SQEQUIPPRV");
        if (mateProvider.equals("A")) {
            info.setSqProvider(MateProvider.PARTY_A);
        } else if (mateProvider.equals("B")) {
            info.setSqProvider(MateProvider.PARTY_B);
        }
        info.setSqNeedsAddToTotal(proc.readBoolean(reader, "SQISADD2TOTAL"));
        info.setSqPrice(proc.readDouble(reader, "SQPRICE"));
        info.setSqQty(proc.readDouble(reader, "SQQTY"));
    }

    private void readEquipmentItemInVersion180(HierarchicalStreamReader reader, List<EquipModel> models) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            String nodeName = getProc().getCurrentNodeName(reader);
            if ("ITEMS".equals(nodeName)) {
                readTEquipment(reader, models);
            }

            reader.moveUp();
        }
    }

    /**
     * The scheme is chosen from the type and the project's totalInclludeJG flag. clear() empties
     * the new project before the temporary project's children move in, and every spec listing's
     * result set is added to the unit's. Code, totals, flags, conditions and the audit object are
     * carried over from the temporary project.
     */
    private UnitProject createUnitProject(UnitProject tempUnitProject, String type) {
        DocumentDirector director = new DocumentDirector();

        Project project = getHolder().getProject();
        CostQuota costQuota = project.getCostQuota();
        boolean includeJG = project.getProjectParam().getBoolParam("totalInclludeJG");
        String costTabScheme = costQuota.getDefaultCostTabScheme(type, includeJG);//按工程根据工料机计取情况选择一个默认的费用项方案

        UnitProject unitProject = director.addUnitProject(getHolder().getSubProject(), tempUnitProject.getName(), type, null, null, -1, null, costTabScheme);
        unitProject.clear();
        unitProject.setSurvey(tempUnitProject.getSurvey());
        if (tempUnitProject.hasChildren()) {
            for (BaseItem item : tempUnitProject.getChildren()) {
                unitProject.add(item);
                if (item instanceof SpecListing) {
                    ValueSet resultValueSet = ((SpecListing) item).getResultValueSet();
                    resultValueSet.addTo(unitProject.getResultValueSet());
                    updateHJSurveyByXMLFile((SpecListing) item);
                }
            }
        }
        updateHJSurveyByXMLFile(unitProject);
        getHolder().setUnitProject(unitProject);
        unitProject.expand(false);
        unitProject.setCode(tempUnitProject.getCode());
        unitProject.setTotal(tempUnitProject.getTotal());
        unitProject.setCalced(tempUnitProject.isCalced());
        unitProject.setSelected(tempUnitProject.isSelected());

        unitProject.setCondSet(tempUnitProject.getCondSet());
        unitProject.setAudit(tempUnitProject.getAudit());
        unitProject.setTotal(tempUnitProject.getTotal());
        return unitProject;
    }

    /**
     * Each CONDITIONNODE child is read as one condition.
     */
    private void readType(HierarchicalStreamReader reader, UnitProject unitProject) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if ("CONDITIONNODE".equals(getProc().getCurrentNodeName(reader))) {
                readCond(reader, unitProject);
            }
            reader.moveUp();
        }

    }

    /**
     * CONDNAME and VAL are child nodes and default to empty strings when absent. Every branch
     * stores the value under the condition's own name; only 单位工程类别 also changes type.
     */
    private void readCond(HierarchicalStreamReader reader, UnitProject unitProject) {
        String condName = "";//工程类别名称
        String val = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            if ("CONDNAME".equals(nodeName)) {
                condName = reader.getValue();
            } else if ("VAL".equals(nodeName)) {
                val = reader.getValue();
            }
            reader.moveUp();
        }
        if ("单位工程类别".equals(condName)) {
            getProc().setCondValue(unitProject, "单位工程类别", val);
            type = val;
        } else if ("工程类别".equals(condName)) {
            getProc().setCondValue(unitProject, "工程类别", val);
        } else if ("单位工程子类别".equals(condName)) {
            getProc().setCondValue(unitProject, "单位工程子类别", val);
        } else {
            getProc().setCondValue(unitProject, condName, val);
        }
    }

    /**
     * Each TLISTING inside ITEMS, matched without regard to case, is converted by XStream with
     * parent as the parent object.
     */
    private void readListings(HierarchicalStreamReader reader, UnmarshallingContext context, BaseItem parent) {
        if (parent == null) {
            return;
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if (ENTITY_LIST.equals(getProc().getCurrentNodeName(reader))) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if ("TLISTING".equals(reader.getNodeName().toUpperCase())) {
                        Listing listing = (Listing) context.convertAnother(parent, Listing.class);
                    }
                    reader.moveUp();
                }
            }

            reader.moveUp();
        }
    }

    /**
     * Only the area attribute is read; the survey node's children are left unread.
     */
    private void readSurvey(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
        getProc().setSurveyItemValue(specListing.getSurvey(), TOTAL_BUILD_AREA, getProc().readString(reader, AREA));
    }

    @Override
    public boolean canConvert(Class type) {
        // Uses equals, so subclasses of UnitProject are not handled by this converter.
        return UnitProject.class.equals(type);
    }

    /**
     * 处理均摊设备
     *
     * @param reader
     */
    private List<EquipModel> readEquipments(HierarchicalStreamReader reader) {
        // Collects the pre-0016 shared equipment from each ITEMS child.
        List<EquipModel> equipments = new ArrayList<>();//均摊设备

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (ENTITY_LIST.equals(getProc().getCurrentNodeName(reader))) {
                readTEquipment(reader, equipments);
            }
            reader.moveUp();

        }
        return equipments;
    }

    private void readTEquipment(HierarchicalStreamReader reader, List<EquipModel> equipments) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (TEQUIPMENY.equals(getProc().getCurrentNodeName(reader))) {
                buildEquipments(reader, equipments);
            }
            reader.moveUp();

        }
    }

    /**
     * The code prefers DisplayCode and falls back to CODE. A blank ISADD2TOTAL means the equipment
     * is added to the total; otherwise only "T" does. Any provider but "A" becomes PARTY_B.
     */
    private void buildEquipments(HierarchicalStreamReader reader, List<EquipModel> equipments) {
        EquipModel model = new EquipModel();
        String code=getProc().readString(reader, "DisplayCode");
        if(StringUtil.isStringEmptyOrNull(code)) {
        	code=getProc().readString(reader, "CODE");
        }
        model.setCode(code);
        model.setName(getProc().readString(reader, "NAME"));
        model.setSpec(getProc().readString(reader, "ESPEC"));
        model.setUnit(getProc().readString(reader, "UNIT"));

        String addToTotal = getProc().readString(reader, "ISADD2TOTAL");
        if (!StringUtil.isStringEmptyOrNull(addToTotal)) {
            model.setNeedsAddToTotal("T".equals(addToTotal));
        } else {
            model.setNeedsAddToTotal(true);
        }

        model.setMateProvider(getProc().readString(reader, "EQUIPPRV").equals("A") ? MateProvider.PARTY_A : MateProvider.PARTY_B);
        model.setQty(getProc().readDouble(reader, "QTY"));
        double yzrate = getProc().readDouble(reader, "YZRATE");
        double sj = getProc().readDouble(reader, "SJ");
        double ourprice = getProc().readDouble(reader, "OUTPRICE");
        // The price includes tax: OUTPRICE 200 with SJ 13 gives 200 * 1.13 = 226, then it is
        // rounded to the holder's equipment price precision.
        double price = ourprice * (1 + sj / 100);
        model.setPrice(FuncMath.roundFloatTo(price, getHolder().getEquipPricePrecision()));
        model.setTransFeeRate(yzrate);
        readAuditUEquipment(reader, model);
        equipments.add(model);
    }

    /**
     * Audited provider, flag, price and total quantity are read from the SQ attributes of the same
     * node.
     */
    private void readAuditUEquipment(HierarchicalStreamReader reader, EquipModel model) {
        String mateProvider = getProc().readString(reader, "SQEQUIPPRV");
        if (mateProvider.equals("A")) {
            model.setAuditProvider(MateProvider.PARTY_A);
        } else if (mateProvider.equals("B")) {
            model.setAuditProvider(MateProvider.PARTY_B);
        }
        model.setAuditNeedsAddToTotal(getProc().readBoolean(reader, "SQISADD2TOTAL"));
        model.setAuditPrice(getProc().readDouble(reader, "SQPRICE"));
        model.setAuditAllQty(getProc().readDouble(reader, "SQQTY"));
    }

    /**
     * 将均摊设备添加到工程中的指定SpecListing 设备分部项中
     *
     * @param unitProject
     * @param uniEquipments
     */
    private void addEquipmentsToSpec(UnitProject unitProject, List<EquipModel> uniEquipments) {
        if (unitProject == null || CollectionUtil.isEmpty(uniEquipments)) {
            return;
        }
        IBaseItem item = unitProject.getRoot();
        if (!(item instanceof Project)) {
            return;
        }
        Project project = (Project) item;
        EquipmentList equipments = project.getEquipmentList();
        SpecListing specListing = null;
        if (!unitProject.hasChildren() && !uniEquipments.isEmpty()) {
            DocumentDirector director = new DocumentDirector();
            specListing = director.addSpecListing(unitProject, "设备分部", 0);
        }
        if (CollectionUtil.isEmpty(unitProject.getChildren())) {
            return;
        }
        specListing = (SpecListing) unitProject.getChildren().get(0);
        for (EquipModel model : uniEquipments) {
            UserEquipment equipment = model.transToUserEquip();
            equipment.setNeedsAddToTotal(model.isNeedsAddToTotal());

            equipments.addUserEquipment(specListing, equipment);
            equipment.modifyQty(specListing, model.getQty());
            EquipmentAudit equipmentAudit = model.transToAuditUserEquip();
            equipment.setEquipmentAudit(equipmentAudit);
            equipmentAudit.addAuditUsage(specListing.getIDPath(), model.getAuditAllQty());
        }
    }

    @Override
    public void setCalcCostItemAudit(HierarchicalStreamReader reader, FlatCalcCostItem fcci) {
        if (getHolder().isImportDataAsAudit()) {
            readAsBeforeAudit(reader, fcci);
            return;
        }
        super.setCalcCostItemAudit(reader, fcci);
    }

    @Override
    public void setCostTabAudit(HierarchicalStreamReader reader, FlatCostTab costTab) {
        if (getHolder().isImportDataAsAudit()) {
            readAsBeforeAudit(reader, costTab);
            return;
        }
        super.setCostTabAudit(reader, costTab);
    }

    /**
     * Creates an audit from the holder when there is none and marks it calculated. A
     * NormalCalcCostItemAudit gets total and rate (a fraction times 100), a BaseAudit gets only
     * the total, and any other type gets only the flag.
     */
    private void readAsBeforeAudit(HierarchicalStreamReader reader, CostItem costItem) {
        IAudit audit = costItem.getAudit();
        if (audit == null) {
            audit = getHolder().createAudit(costItem.getClass());
        }
        audit.setCalced(true);
        if (audit instanceof NormalCalcCostItemAudit) {
            NormalCalcCostItemAudit calAudit = (NormalCalcCostItemAudit) audit;
            calAudit.setAuditTotal(getProc().readDouble(reader, "TOTAL"));
            calAudit.setAuditRate(getProc().readDouble(reader, "RATE") * 100.0);
            costItem.setAudit(calAudit);
            return;
        }
        if (audit instanceof BaseAudit) {
            ((BaseAudit) audit).setAuditTotal(getProc().readDouble(reader, "TOTAL"));
            audit.setCalced(true);
        }
        costItem.setAudit(audit);
    }

    /**
     * Only in audit import. Without a file base, the audit base is total * 100 / rate: total 500
     * at rate 5 gives 10000, and a zero rate gives 0. With a file base, the item's own base
     * expression and value are copied.
     */
    private void setAuditBaseExp(CostItem costItem, boolean hasBase) {
        if (!getHolder().isImportDataAsAudit()) {//当不是以审计成果进行数据转换时,直接返回
            return;
        }
        if (costItem instanceof FlatCalcCostItem) {
            FlatCalcCostItem item = (FlatCalcCostItem) costItem;
            IAudit audit = item.getAudit();
            if (audit instanceof NormalCalcCostItemAudit) {
                Expression exp = item.getBase();
                NormalCalcCostItemAudit calAudit = (NormalCalcCostItemAudit) audit;
                if (!hasBase) {
                    //由审核合价和审核费率反算审核后基数
                    double rate = calAudit.getAuditRate();
                    double total = calAudit.getAuditTotal();
                    double value = 0;
                    if (!NumberUtil.doubleIsZero(rate)) {
                        value = FuncMath.roundFloatTo(total * 100 / rate, -5);
                    }
                    calAudit.setAuditBaseExpr(StringUtil.formatDecimalByDef(value));
                    calAudit.setAuditBaseValue(value);
                } else {
                    calAudit.setAuditBaseExpr(exp.getExpr());
                    calAudit.setAuditBaseValue(exp.getValue());
                }
            }
        }
    }

    /**
     * Among the RESVALUESET children, the VALUE of the one flagged FJGSBF is the estimated
     * equipment fee; a later match overwrites an earlier one.
     */
    private void readYGSBF(HierarchicalStreamReader reader) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String flag = getProc().readString(reader, "FLAG");
            if (flag.equals("FJGSBF")) {
                ygSbf = getProc().readDouble(reader, "VALUE");
            }
            reader.moveUp();
        }
    }

    /**
     * Only in audit import. For the rows of the QT, GF and ZJHZ tables and the CS step cost, a
     * numeric audit base equal to its stored value is kept. Any other audit base is replaced by
     * the row's own base expression: "10000" with value 10000 stays, while a formula or a
     * mismatched number is replaced.
     */
    private void mapAuditExpression(SpecListing spec) {
        if (spec == null) {
            return;
        }
        if (!getHolder().isImportDataAsAudit()) {//当不是以审计成果进行数据转换时,直接返回
            return;
        }
        List<BaseItem> items = new ArrayList<>();
        CostTab costTab = spec.getCostTabByCode("QT");
        if (costTab != null) {
            items.addAll(costTab.getChildren());
        }
        costTab = spec.getCostTabByCode("GF");
        if (costTab != null) {
            items.addAll(costTab.getChildren());
        }
        costTab = spec.getCostTabByCode("ZJHZ");
        if (costTab != null) {
            items.addAll(costTab.getChildren());
        }

        List<BaseItem> stepItems = getStepCost(spec);
        if (stepItems != null) {
            items.addAll(stepItems);
        }

        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (BaseItem item : items) {
            if (item instanceof FlatCalcCostItem) {
                FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
                IAudit audit = (BaseAudit) calcItem.getAudit();
                Expression exp = calcItem.getBase();
                if (audit instanceof NormalCalcCostItemAudit) {
                    NormalCalcCostItemAudit calAudit = (NormalCalcCostItemAudit) audit;
                    String base = calAudit.getAuditBaseExpr();
                    double baseValue = calAudit.getAuditBaseValue();
                    if (NumberUtil.isDouble(base)) {
                        double value = Double.valueOf(base);
                        if (NumberUtil.sameDouble(baseValue, value)) {
                            continue;
                        }
                    }
                    calAudit.setAuditBaseExpr(exp.getExpr());
                }
            }
        }
    }

    /**
     * Returns null when the spec has no CS object or its step cost has no table; otherwise returns
     * the table's rows, not a copy made here.
     */
    private List<BaseItem> getStepCost(SpecListing specListing) {
        IScript object = specListing.getObjectByName("CS");
        if (object == null) {
            return null;
        }
        StepCost stepCost = (StepCost) object;
        CostTab costTab = stepCost.getCostTab();
        if (costTab == null) {
            return null;
        }
        return costTab.getChildren();
    }


}
