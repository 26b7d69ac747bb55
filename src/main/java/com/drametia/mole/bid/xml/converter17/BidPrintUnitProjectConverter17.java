/*
 * Builds one UnitProject from a unit-project XML element: the DWGCMC attribute names it, a unit
 * type is chosen from the config and the cost quota, and each known child section is read in
 * document order. Section readers either hand nested elements to context.convertAnother or fill
 * the cost tabs of the unit's spec listings directly; the material sections merge items into the
 * project's MaterialList. State is shared across calls: codes collected from JGCL only affect
 * materials added after that section, zcbfxxCount numbers contractor-fee items, the controller's
 * stepindex counts measure groups, and main-material ratios are summed into the PrintCons map.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLUnitProjectConverter;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One converter instance can read several unit elements in turn, so its counters and the inherited
 * jg set carry over from one unit to the next.
 */
public class BidPrintUnitProjectConverter17 extends XMLUnitProjectConverter {
    /**
     * Incremented by readZCBFLB for each new top-level item and by readZCBFXX for every sub-item,
     * so codes run ZCBFWF1, ZCBFWF2 and so on across both levels; nothing shown resets it between
     * units.
     */
    protected int zcbfxxCount;
    /**
     * May be null; when set, its JG material code set marks newly added materials with the
     * provider literal, in addition to the codes in jg.
     */
    protected BidJGMateContext bidDataContext;

    public BidPrintUnitProjectConverter17(ConvertConfig config, BidJGMateContext bidDataContext) {
        super(config);
        this.bidDataContext = bidDataContext;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("DWGCMC");
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        } else {
            String zylbValue = "";
            List<String> unitTypes = this.config.getUnitTypes();
            // The head of the configured unit-type list is consumed once per unit element, so
            // successive elements take successive entries: with [A, B], the first unit gets A, the
            // second B, and a third falls back to the default literal.
            if (!CollectionUtil.isEmpty(unitTypes)) {
                String readUnitType = unitTypes.get(0);
                if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
                    zylbValue = readUnitType;
                }

                // Removed even when the entry is blank, so list positions stay aligned with the
                // order of the unit elements.
                unitTypes.remove(0);
            }

            if (StringUtil.isStringEmptyOrNull(zylbValue)) {
                zylbValue = "土建";
            }

            // A type the cost quota does not list, or an empty or null list from the quota, also
            // falls back to the default literal.
            List<String> supportUnits = CostQuotaVerManager.getUnitProject(this.project.getCostQuotaName());
            if (CollectionUtil.isEmpty(supportUnits) || !supportUnits.contains(zylbValue)) {
                zylbValue = "土建";
            }

            UnitProject unitProject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);
            if (unitProject == null) {
                return unitProject;
            } else {
                // JE becomes the unit total, and AQWMF is stored in the result value set under the
                // key AQSGFHJ.
                unitProject.setTotal(this.readDecValue(reader, "JE"));
                ValueSet vs = unitProject.getResultValueSet();
                vs.setValue("AQSGFHJ", this.readDecValue(reader, "AQWMF"));
                String nodeName = "";
                // Must run before the sections are read: unit-cost units get their spec listing
                // put into the context, and other units reset the stepindex that readCSXM
                // advances.
                this.initRead(context, unitProject);
                // Shared by the ZYCLSB and GLJHZ passes of this unit only; a new map is made for
                // each unit.
                Map<String, List<Material>> map = new HashMap();

                // Each branch reads its own nested children, and moveUp brings the reader back to
                // unit level; unrecognised children are skipped.
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    nodeName = reader.getNodeName();
                    if ("FBFX".equals(nodeName)) {
                        this.readFBFX(reader, context, unitProject);
                    } else if ("CSXM".equals(nodeName)) {
                        this.readCSXM(reader, context, unitProject);
                    } else if ("QTXM".equals(nodeName)) {
                        this.readQTXM(reader, unitProject);
                    } else if ("DWGCF".equals(nodeName)) {
                        this.readDWGCF(reader, context, unitProject);
                    } else if ("ZYCLSB".equals(nodeName)) {
                        this.readZYCLSBEx(reader, context, map, unitProject);
                    } else if ("GLJHZ".equals(nodeName)) {
                        this.readGLJHZ(reader, context, map, unitProject);
                    } else if ("JGCL".equals(nodeName)) {
                        this.readJGCL(reader);
                    }

                    reader.moveUp();
                }

                return unitProject;
            }
        }
    }

    /**
     * Adds the BH of each JGCLXX child to jg; addMaterialEx later checks new material codes
     * against that set.
     */
    protected void readJGCL(HierarchicalStreamReader reader) {
        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("JGCLXX".equals(nodeName)) {
                String code = this.readStrValue(reader, "BH");
                this.jg.add(code);
            }

            reader.moveUp();
        }

    }

    /**
     * isMainMat is set to true once and never changed, so every material read here is treated as a
     * main material; the for loop's update step performs the moveUp after each child.
     */
    protected void readZYCLSBEx(HierarchicalStreamReader reader, UnmarshallingContext context, Map<String, List<Material>> map, UnitProject unit) {
        MaterialList materialList = this.project.getMaterialList();

        boolean isMainMat;
        for(isMainMat = true; reader.hasMoreChildren(); reader.moveUp()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZYCL".equals(nodeName)) {
                this.readMaterialEx(reader, materialList, map, "CLXX", "C", unit, isMainMat);
            } else if ("ZYSB".equals(nodeName)) {
                this.readMaterialEx(reader, materialList, map, "SBXX", "SB", unit, isMainMat);
            } else if ("ZYJX".equals(nodeName)) {
                this.readMaterialEx(reader, materialList, map, "JXXX", "J", unit, isMainMat);
            }
        }

    }

    @Override
    protected void readGLJHZ(HierarchicalStreamReader reader, UnmarshallingContext context, Map<String, List<Material>> map, UnitProject unit) {
        MaterialList materialList = this.project.getMaterialList();
        boolean isMainMat = false;

        while(true) {
            while(reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("RG".equals(nodeName)) {
                    this.readMaterialEx(reader, materialList, map, "RGXX", "R", unit, isMainMat);
                } else if ("CL".equals(nodeName)) {
                    this.readMaterialEx(reader, materialList, map, "CLXX", "C", unit, isMainMat);
                } else if ("JX".equals(nodeName)) {
                    this.readMaterialEx(reader, materialList, map, "JXXX", "J", unit, isMainMat);
                } else if ("SB".equals(nodeName)) {
                    this.readMaterialEx(reader, materialList, map, "SBXX", "SB", unit, isMainMat);
                } else if ("YZGJGLJ".equals(nodeName)) {
                    this.readMaterialEx(reader, materialList, map, "YZGJGLJXX", "G", unit, isMainMat);
                }

                reader.moveUp();
            }

            return;
        }
    }

    /**
     * Merges each matching item element into the project material list. An equal material found by
     * getSameMate is updated in place; otherwise addMaterialEx creates one. On the main path the
     * material is flagged main, this unit's SL is added and its ratio accumulated. On the summary
     * path only the RCJ type is set, and the quantity is added only for non-main materials, so a
     * material already read with SL 5 from ZYCLSB gets no second quantity from GLJHZ. If GLJHZ is
     * read first, the material starts non-main with its quantity, and ZYCLSB then flags it main
     * and adds its SL as well.
     */
    protected void readMaterialEx(HierarchicalStreamReader reader, MaterialList materialList, Map<String, List<Material>> map, String node, String rcjType, UnitProject unit, boolean isMainMat) {
        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if (node.equals(nodeName)) {
                Material sameMate = this.getSameMate(reader, materialList);
                if (sameMate != null) {
                    if (isMainMat) {
                        sameMate.setMainMate(true);
                        sameMate.addDirectQty(unit.getIDPath(), this.readDecValue(reader, "SL"));
                        this.addMateRatio(reader, sameMate);
                    } else {
                        sameMate.setRCJType(rcjType);
                        if (!sameMate.isMainMate()) {
                            sameMate.addDirectQty(unit.getIDPath(), this.readDecValue(reader, "SL"));
                        }
                    }
                } else {
                    this.addMaterialEx(reader, rcjType, materialList, map, unit, isMainMat);
                }
            }

            reader.moveUp();
        }

    }

    /**
     * Scans the list's Material children in order and returns the first one materialIsEquals
     * accepts for the element at the reader's current position, or null; each lookup is linear in
     * the list size.
     */
    public Material getSameMate(HierarchicalStreamReader reader, MaterialList materialList) {
        Material sameMate = null;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        Iterator mateIterator = mates.iterator();

        while(mateIterator.hasNext()) {
            Material mate = (Material)mateIterator.next();
            if (this.materialIsEquals(reader, mate)) {
                sameMate = mate;
                break;
            }
        }

        return sameMate;
    }

    @Override
    protected void initRead(UnmarshallingContext context, UnitProject unitProject) {
        if (CostItemUtil.isUnitCost(unitProject)) {
            context.put("SPECLISTING_PROJECT", BidProjectHelper.bidprojectCtrl.getSpecListing(unitProject));
        } else {
            BidProjectHelper.bidprojectCtrl.stepindex = 0;
        }

    }

    @Override
    protected void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        if (!CostItemUtil.isUnitCost(unitProject)) {
            while(reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("FBGC".equals(nodeName)) {
                    context.convertAnother(unitProject, GrpListing.class);
                }

                reader.moveUp();
            }
        } else {
            this.readFBFXForUnitCost(reader, context, unitProject);
        }

    }

    @Override
    protected void readCSXM(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        if (!CostItemUtil.isUnitCost(unitProject)) {
            while(reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("CSFBGC".equals(nodeName)) {
                    context.convertAnother(unitProject, StepCost.class);
                    // The count moves up after each CSFBGC is converted, so it runs 0, 1, 2… from
                    // the reset done in initRead.
                    ++BidProjectHelper.bidprojectCtrl.stepindex;
                }

                reader.moveUp();
            }
        } else {
            this.readCSXMForUnitCost(reader, context, unitProject);
        }

    }

    @Override
    protected void readQTXM(HierarchicalStreamReader reader, UnitProject unitProject) {
        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("QTXMFHZ".equals(nodeName)) {
                this.readQTFYTab(reader, unitProject);
            } else if ("ZLJE".equals(nodeName)) {
                this.readZLJE(reader, unitProject);
            } else if ("ZCBF".equals(nodeName)) {
                this.readZCBF(reader, unitProject);
            } else if ("ZYZGJ".equals(nodeName)) {
                this.readZYGCZGJ(reader, unitProject);
            }

            reader.moveUp();
        }

    }

    @Override
    protected void readFBFXForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        // Put into the context before any FBGC is converted, so the nested Caption conversions run
        // with FX; the measures reader below uses CS the same way.
        context.put("BUSINESS_TYPE", "FX");

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("FBGC".equals(nodeName)) {
                context.convertAnother(unitProject, Caption.class);
            }

            reader.moveUp();
        }

    }

    @Override
    protected void readCSXMForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        context.put("BUSINESS_TYPE", "CS");

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("CSFBGC".equals(nodeName)) {
                context.convertAnother(unitProject, Caption.class);
            }

            reader.moveUp();
        }

    }

    @Override
    protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitProject) {
        List<String> mcList = new ArrayList();
        List<String> bzList = new ArrayList();
        List<String> xhList = new ArrayList();
        List<Double> jeList = new ArrayList();

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            mcList.add(this.readStrValue(reader, "XMMC"));
            bzList.add(this.readStrValue(reader, "BZ"));
            xhList.add(this.readStrValue(reader, "XH"));
            jeList.add(Double.valueOf(this.readDecValue(reader, "JE")));
            reader.moveUp();
        }

        if (!mcList.isEmpty() && unitProject.hasChildren()) {
            Iterator childIterator = unitProject.getChildren().iterator();

            label67:
            while(true) {
                SpecListing spec;
                IScript qt;
                do {
                    BaseItem baseItem;
                    do {
                        // The method ends here once every child of the unit has been visited.
                        if (!childIterator.hasNext()) {
                            return;
                        }

                        baseItem = (BaseItem)childIterator.next();
                    } while(!(baseItem instanceof SpecListing));

                    spec = (SpecListing)baseItem;
                    qt = spec.getObjectByName("QT");
                } while(!(qt instanceof CostTab));

                CostTab qtCostTab = (CostTab)qt;
                int i = 0;

                while(true) {
                    if (i >= mcList.size()) {
                        // All rows have been applied to this tab, so the outer loop moves on to
                        // the next spec listing.
                        continue label67;
                    }

                    String mc = mcList.get(i);
                    CalcCostItem calc = this.getCalcCostItemByName(qtCostTab, mc);
                    // A matched row named the fixed provisional-sum literal is forced to rate 100;
                    // other matched rows keep their current rate.
                    if (calc != null && "专业工程暂估价".equals(mc)) {
                        calc.setRate(100.0D);
                    }

                    if (calc == null) {
                        // A missing row is appended with rate 100 and code CODE plus the tab's
                        // size before adding, so on a tab with 4 items the new one is CODE4.
                        calc = qtCostTab.createCalcCostItem();
                        calc.setName(mc);
                        calc.setSno(xhList.get(i));
                        calc.setRate(100.0D);
                        calc.setCode("CODE" + qtCostTab.subSize());
                        qtCostTab.add(calc);
                    }

                    calc.setTotal(jeList.get(i));
                    calc.setComment(bzList.get(i));
                    // Row amounts are added to the tab's existing total, which is not reset first:
                    // with a starting total T and rows of 10 and 20, the tab ends at T + 30.
                    qtCostTab.setTotal(qtCostTab.getTotal() + jeList.get(i));
                    // After the last row, the item named the total literal gets the tab total
                    // rounded by FuncMath.roundFloatTo with 0 digits.
                    if (i == mcList.size() - 1) {
                        CalcCostItem calcSum = this.getCalcCostItemByName(qtCostTab, "合计");
                        calcSum.setTotal(FuncMath.roundFloatTo(qtCostTab.getTotal(), 0));
                    }

                    ++i;
                }
            }
        }
    }

    @Override
    protected void readZLJE(HierarchicalStreamReader reader, UnitProject unitProject) {
        SpecListing spec = this.getFirstSpecLisintg(unitProject);
        int count = 0;
        if (spec == null) {
            return;
        } else {
            CostTab iCost = spec.getInterimCost();

            while(reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("ZLJEZC".equals(nodeName)) {
                    String mc = this.readStrValue(reader, "XMMC");
                    // Rows match existing items by XMMC. Only new items use count, which starts at
                    // 0 on each call: with rows A (existing), B and C (new), B becomes ZLJE1 and C
                    // becomes ZLJE2.
                    CalcCostItem iCostItem = this.getCalcCostItemByName(iCost, mc);
                    if (iCostItem == null) {
                        iCostItem = new FlatCalcCostItem();
                        iCost.add(iCostItem);
                        iCostItem.setSno(this.readStrValue(reader, "XH"));
                        iCostItem.setCode("ZLJE" + ++count);
                        iCostItem.setName(mc);
                    }

                    iCostItem.setRemark(this.readStrValue(reader, "BZ"));
                    // JE is stored both as the base expression text and as the parsed total, and
                    // the parsed value is also added to the tab total.
                    iCostItem.setBaseExpression(this.readStrValue(reader, "JE"));
                    iCostItem.setTotal(this.readDecValue(reader, "JE"));
                    iCostItem.setDefaultRate(100.0D);
                    iCostItem.setRate(100.0D);
                    iCost.setTotal(iCost.getTotal() + this.readDecValue(reader, "JE"));
                }

                reader.moveUp();
            }

            ValueSet vs = unitProject.getResultValueSet();
            vs.setValue("ZLJE", iCost.getTotal());
            return;
        }
    }

    @Override
    protected void readZCBF(HierarchicalStreamReader reader, UnitProject unitProject) {
        SpecListing spec = this.getFirstSpecLisintg(unitProject);
        if (spec == null) {
            return;
        } else {
            CostTab cCost = spec.getContractorCost();
            if (cCost == null) {
                return;
            } else {
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    String nodeName = reader.getNodeName();
                    if (!"ZCBFLB".equals(nodeName)) {
                        reader.moveUp();
                        continue;
                    }

                    String cbname = this.readStrValue(reader, "XMMC");
                    if (!StringUtil.isStringEmptyOrNull(cbname)) {
                        this.readZCBFLB(reader, cCost, cbname);
                    }

                    reader.moveUp();
                }

                ValueSet vs = unitProject.getResultValueSet();
                vs.setValue("ZCBFWF", cCost.getTotal());
                return;
            }
        }
    }

    @Override
    protected void readZYGCZGJ(HierarchicalStreamReader reader, UnitProject unitProject) {
        SpecListing spec = this.getFirstSpecLisintg(unitProject);
        int count = 0;
        if (spec != null) {
            CostTab iCost = spec.getZYGCZGCost();

            while(true) {
                FlatCalcCostItem iCostItem;
                do {
                    if (!reader.hasMoreChildren()) {
                        ValueSet vs = unitProject.getResultValueSet();
                        vs.setValue("ZYGCZGJ", iCost.getTotal());
                        return;
                    }

                    reader.moveDown();
                    String nodeName = reader.getNodeName();
                    if ("ZYZGJZC".equals(nodeName)) {
                        iCostItem = new FlatCalcCostItem();
                        iCostItem.setRate(100.0D);
                        iCost.add(iCostItem);
                        ++count;
                        iCostItem.setSno(this.readStrValue(reader, "XH"));
                        iCostItem.setCode("ZYGCZGJ" + count);
                        iCostItem.setName(this.readStrValue(reader, "XMMC"));
                        iCostItem.setUnits(this.readStrValue(reader, "JLDW"));
                        iCostItem.setRemark(this.readStrValue(reader, "BZ"));
                        iCostItem.setRate(100.0D);
                        iCostItem.setDefaultRate(100.0D);
                        // The JE text after StringUtil.null2Str0 serves as both base expression
                        // and total, so any text that is not numeric makes Double.valueOf throw
                        // NumberFormatException.
                        String je = StringUtil.null2Str0(this.readStrValue(reader, "JE"));
                        iCostItem.setBaseExpression(je);
                        iCostItem.setTotal(Double.valueOf(je));
                        iCost.setTotal(iCost.getTotal() + Double.valueOf(je));
                    }

                    reader.moveUp();
                } while(true);
            }
        }
    }

    /**
     * Creates a new Material from the item element, using BH as both code and material code, plus
     * name, spec, unit, pre- and after-tax prices, tax rate and price source.
     */
    private void addMaterialEx(HierarchicalStreamReader reader, String rcjType, MaterialList materialList, Map<String, List<Material>> map, UnitProject unit, boolean isMainMat) {
        String code = this.readStrValue(reader, "BH");
        String name = this.readStrValue(reader, "MC");
        String spec = this.readStrValue(reader, "GG");
        String calcUnit = this.readStrValue(reader, "DW");
        Material mate = new Material();
        mate.setCode(code);
        mate.setMateCode(code);
        mate.setName(name);
        mate.setMspec(spec);
        mate.setCalcUnit(calcUnit);
        mate.setbTMarketPrice(this.readDecValue(reader, "SQDJ"));
        mate.setZzsRate(this.readDecValue(reader, "ZZSL"));
        mate.setaTMarketPrice(this.readDecValue(reader, "SHDJ"));
        mate.setMarketPriceInfo(this.readStrValue(reader, "JGLY"));
        IBaseItem root = unit.getRoot();
        boolean isJY = false;
        if (root instanceof Project) {
            Project project = (Project)root;
            isJY = project.is17JYJSCostQuota();
        }

        // The market price is the after-tax price for 17JYJS cost quotas, otherwise the pre-tax price
        double dj = isJY ? mate.getaTMarketPrice() : mate.getbTMarketPrice();
        mate.setMarketPrice(dj);
        // The sign literal is stripped before parsing, so ±5 becomes a coefficient of 5.0; text
        // that is still not numeric leaves the coefficient unset.
        String fd = this.readStrValue(reader, "FXCBFD");
        fd = fd.replace("±", "");
        if (NumberUtil.isDouble(fd)) {
            mate.setFxCoef(Double.valueOf(fd));
        }

        mate.setStandardPrice(this.readDecValue(reader, "JZDJ"));
        // The quantity is recorded against this unit's ID path.
        mate.addDirectQty(unit.getIDPath(), this.readDecValue(reader, "SL"));
        if (isMainMat) {
            mate.setMainMate(true);
        }

        // Either source is enough to mark the material with the provider literal: a code read from
        // JGCL or a code in the context's JG set.
        if (this.jg.contains(code)) {
            mate.setMateProvName("甲方");
        }

        if (this.bidDataContext != null && this.bidDataContext.getJgMatesCodeSet().contains(code)) {
            mate.setMateProvName("甲方");
        }

        // Only non-main materials take the RCJ type of the group being read.
        if (!isMainMat) {
            mate.setRCJType(rcjType);
        }

        materialList.addMate(mate);
        List<Material> oldMate = map.get(name + spec + calcUnit);
        if (CollectionUtil.isEmpty(oldMate)) {
            CollectionUtil.createList(new Material[]{mate});
        } else {
            oldMate.add(mate);
        }

        map.put(code, oldMate);
        // Runs after provider marking, so addMateRatio skips materials just marked with the
        // provider literal.
        this.addMateRatio(reader, mate);
    }

    /**
     * Adds BL to the running ratio stored for this Material object in the PrintCons map, reached
     * through a static getter: with 0.3 stored and BL 0.2, the entry becomes 0.5. Only main
     * materials without the provider literal count.
     */
    private void addMateRatio(HierarchicalStreamReader reader, Material mate) {
        if (!"甲方".equals(mate.getMateProvName()) && mate.isMainMate()) {
            double oldzb = 0.0D;
            if (PrintCons.getClzbMap().containsKey(mate)) {
                oldzb = PrintCons.getClzbMap().get(mate);
            }

            double clzb = this.readDecValue(reader, "BL");
            PrintCons.getClzbMap().put(mate, clzb + oldzb);
        }

    }

    /**
     * Finds a top-level contractor item by name, or creates one with the next ZCBFWF code. A new
     * item is added to the tab only after its values are set. Every ZCBFXX child with a non-empty
     * XMMC attribute then becomes a new level-2 sub-item.
     */
    private void readZCBFLB(HierarchicalStreamReader reader, CostTab cCost, String cbname) {
        boolean canAdd = false;
        CalcCostItem cCostItem = this.getContractorCostItem(cCost, cbname, (CalcCostItem)null, false);
        if (cCostItem == null) {
            cCostItem = new FlatCalcCostItem();
            cCostItem.setName(cbname);
            ++this.zcbfxxCount;
            cCostItem.setCode("ZCBFWF" + this.zcbfxxCount);
            cCostItem.setSno(this.readStrValue(reader, "XH"));
            cCostItem.setRate(100.0D);
            canAdd = true;
        }

        String jsjc = StringUtil.null2Str0(this.readStrValue(reader, "JSJC"));
        cCostItem.setBaseExpression(jsjc);
        cCostItem.getBase().setValue(Double.valueOf(jsjc));
        double je = this.readDecValue(reader, "JE");
        cCostItem.setTotal(je);
        // A zero FL with a nonzero JE becomes rate 100: JE 500 with FL 0 gives 100, JE 0 with FL 0
        // stays 0, and a nonzero FL is kept as read.
        double fl = this.readDecValue(reader, "FL");
        if (je == 0.0D && fl == 0.0D) {
            fl = 0.0D;
        } else if (je != 0.0D && fl == 0.0D) {
            fl = 100.0D;
        }

        cCostItem.setRate(fl);
        cCostItem.setDefaultRate(100.0D);
        // Only the top-level JE is added to the tab total; the JE values of sub-items are not.
        cCost.setTotal(cCost.getTotal() + je);
        if (canAdd) {
            cCost.add(cCostItem);
        }

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZCBFXX".equals(nodeName)) {
                String xmname = reader.getAttribute("XMMC");
                if (!StringUtil.isStringEmptyOrNull(xmname)) {
                    this.readZCBFXX(reader, cCost, cCostItem, xmname);
                }
            }

            reader.moveUp();
        }

    }

    /**
     * With isZCBFXX true it searches parent's children, casting each to CalcCostItem; otherwise it
     * searches the tab's direct CalcCostItem children. It returns the first name match by
     * StringUtil.sameStr, or null. This class calls it only with false and a null parent.
     */
    private CalcCostItem getContractorCostItem(CostTab cCost, String name, CalcCostItem parent, boolean isZCBFXX) {
        if (isZCBFXX) {
            if (parent.hasChildren()) {
                Iterator childIterator = parent.getChildren().iterator();

                while(childIterator.hasNext()) {
                    BaseItem baseItem = (BaseItem)childIterator.next();
                    CalcCostItem cCostItem = (CalcCostItem)baseItem;
                    String xmname = cCostItem.getName();
                    if (StringUtil.sameStr(name, xmname)) {
                        return cCostItem;
                    }
                }

                return null;
            }
        } else if (cCost.hasChildren()) {
            Iterator childIterator = cCost.getChildren().iterator();

            while(childIterator.hasNext()) {
                BaseItem baseItem = (BaseItem)childIterator.next();
                if (baseItem instanceof CalcCostItem) {
                    CalcCostItem cCostItem = (CalcCostItem)baseItem;
                    String xmname = cCostItem.getName();
                    if (StringUtil.sameStr(name, xmname)) {
                        return cCostItem;
                    }
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Each call creates a new level-2 item under parent, with no matching against existing ones,
     * and inserts it directly after parent's current sub-items in the flat tab.
     */
    private void readZCBFXX(HierarchicalStreamReader reader, CostTab cCost, CalcCostItem parent, String cbname) {
        CalcCostItem cCostItem = new FlatCalcCostItem();
        cCostItem.setName(cbname);
        ((FlatCalcCostItem)cCostItem).setLevel(2);
        ++this.zcbfxxCount;
        cCostItem.setCode("ZCBFWF" + this.zcbfxxCount);
        cCostItem.setSno(this.readStrValue(reader, "XH"));
        // Insert after the parent's existing sub-items
        int index = cCost.indexOf(parent) + this.getFlatCalcCostItemChildCount(cCost, (FlatCalcCostItem)parent);
        // With parent at index 3 and two level-2 items at 4 and 5, index is 3 + 2 = 5, so the new
        // item is inserted at 6.
        cCost.insert(index + 1, cCostItem);
        String jsjc = StringUtil.null2Str0(this.readStrValue(reader, "JSJC"));
        cCostItem.setBaseExpression(jsjc);
        cCostItem.getBase().setValue(Double.valueOf(jsjc));
        String je = StringUtil.null2Str0(this.readStrValue(reader, "JE"));
        String rate = StringUtil.null2Str0(this.readStrValue(reader, "FL"));
        // The rate is set only when both FL and JE are numeric, and a zero FL with a nonzero JE
        // becomes 100; otherwise the new item keeps its default rate.
        if (NumberUtil.isDouble(rate) && NumberUtil.isDouble(je)) {
            double dRate = Double.valueOf(rate);
            double dJE = Double.valueOf(je);
            if (NumberUtil.doubleIsZero(dRate) && !NumberUtil.doubleIsZero(dJE)) {
                dRate = 100.0D;
            }

            cCostItem.setRate(dRate);
        }

        // The total is parsed from JE even when the rate step was skipped.
        cCostItem.setTotal(Double.valueOf(je));
    }

    /**
     * Counts the FlatCalcCostItem entries after costItem whose level is exactly one deeper. It
     * stops at the first flat item at the same or a shallower level; deeper levels are passed over
     * uncounted and non-flat items are ignored. With levels [1, 2, 3, 2, 1] and costItem at 0 it
     * returns 2. If costItem is not in the tab it returns the negative index.
     */
    private int getFlatCalcCostItemChildCount(CostTab costTab, FlatCalcCostItem costItem) {
        int index = costTab.indexOf(costItem);
        if (index < 0) {
            return index;
        } else {
            int cnt = 0;
            int i = index + 1;

            while(i < costTab.subSize()) {
                BaseItem item = costTab.getItem(i);
                if (item instanceof FlatCalcCostItem) {
                    FlatCalcCostItem fItem = (FlatCalcCostItem)item;
                    if (fItem.getLevel() == costItem.getLevel() + 1) {
                        ++cnt;
                    } else {
                        if (fItem.getLevel() <= costItem.getLevel()) {
                            return cnt;
                        }
                    }
                }

                ++i;
            }

            return cnt;
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
