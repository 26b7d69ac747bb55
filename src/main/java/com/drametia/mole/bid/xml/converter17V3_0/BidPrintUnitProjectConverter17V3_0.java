/*
 * Reads one unit-project element of the bid XML into a new UnitProject and sends each child
 * element to a section reader. The specialty type comes from the head of the config's unit-type
 * list; it falls back to the default literal when that entry is blank or the cost-quota version
 * does not support it. A DWGCF element either refills the ZJHZ tab of the first SpecListing or
 * yields a detached tab, and a later FBFX element merges that tab into the first child's ZJHZ tab.
 * When the config uses listing calc type, the QTXM node names in qtxmnodes become items of the QT
 * tab of the first spec listing, and their codes come from a per-instance counter.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.converter17.BidPrintUnitProjectConverter17;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BidPrintUnitProjectConverter17V3_0 extends BidPrintUnitProjectConverter17 {

    /**
     * readQTXM sends these QTXM child names to readQTXMItem only when the config uses listing calc
     * type; otherwise they match none of the other branches and are skipped.
     */
    private Set<String> qtxmnodes = CollectionUtil.createSet(new String[]{"MNQDBKYJF", "YZGCZJF", "SDDEGQZJF",
            "YCJKXTZLF", "GCZYCBPWF", "ZTSNF"});

    /**
     * Nothing resets this counter, so codes keep counting across every unit project read by the
     * same converter instance: two new items give ZLJE1 and ZLJE2, and the next unit project
     * continues at ZLJE3.
     */
    private int qtxmItemCount = 0;

    public BidPrintUnitProjectConverter17V3_0(ConvertConfig config, BidJGMateContext bidDataContext) {
        super(config, bidDataContext);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("DWGCMC");
        // Without a DWGCMC name no unit project is created, and null is returned before the
        // unit-type list is touched.
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }
        String zylbValue = "";
        // The list works as a queue: the head entry is removed even when it is blank, so the n-th
        // named unit element takes the n-th configured type.
        List<String> unitTypes = this.config.getUnitTypes();
        if (!CollectionUtil.isEmpty(unitTypes)) {
            String readUnitType = unitTypes.get(0);
            if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
                zylbValue = readUnitType;
            }
            unitTypes.remove(0);
        }
        if (StringUtil.isStringEmptyOrNull(zylbValue)) {
            zylbValue = "土建";
        }
        // 检查数据库是否存在该单位工程
        List<String> supportUnits = CostQuotaVerManager.getUnitProject(this.project.getCostQuotaName());
        // The default also applies when the quota version reports no unit types at all.
        if (CollectionUtil.isEmpty(supportUnits) || !supportUnits.contains(zylbValue)) {
            zylbValue = "土建";
        }
        UnitProject unitProject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);
        double total = readDecValue(reader, "JE");
        unitProject.setTotal(total);

        ValueSet vs = unitProject.getResultValueSet();
        // The AQWMF attribute of the element is stored as AQSGFHJ in the result value set, next to
        // the JE total.
        double value = readDecValue(reader, "AQWMF");
        vs.setValue("AQSGFHJ", value);
        if (unitProject != null) {
            String nodeName = "";
            initRead(context, unitProject);
            Map<String, List<Material>> map = new HashMap<String, List<Material>>();
            // This tab is kept across loop iterations, so the FBFX branch can merge it only when a
            // DWGCF element came earlier in the same unit element; before that it is still null
            // and nothing is merged.
            CostTab tempTab = null;
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("FBFX".equals(nodeName)) {
                    readFBFX(reader, context, unitProject);
                    // The merge is skipped for unit-cost projects, and those keep only what
                    // readFBFX produced.
                    if(!CostItemUtil.isUnitCost(unitProject)) {
                        this.addFBDWGCFNewItem(unitProject, tempTab);
                    }
                } else if ("CSXM".equals(nodeName)) {
                    readCSXM(reader, context, unitProject);
                } else if ("QTXM".equals(nodeName)) {
                    readQTXM(reader, unitProject);
                } else if ("DWGCF".equals(nodeName)) {
                    tempTab = this.readDWGCFNew(reader, context, unitProject);
                } else if ("ZYGLJ".equals(nodeName)) {
                    readZYCLSBEx(reader, context, map, unitProject);
                } else if ("GLJHZ".equals(nodeName)) {
                    readGLJHZ(reader, context, map, unitProject);
                } else if ("JGCL".equals(nodeName)) {
                    readJGCL(reader);
                }
                // Each moveDown is paired with a moveUp, which keeps the reader at the unit
                // element's level for the next hasMoreChildren check.
                reader.moveUp();
            }
            return unitProject;
        }
        return unitProject;
    }

    /**
     * With existing children, the first SpecListing's ZJHZ tab is cleared and refilled, so document
     * items replace the old ones, and null is returned; the reader's children are read only once.
     * Without children, the items go into a detached CostTab that is returned for a later merge.
     */
    protected CostTab readDWGCFNew(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        if (unitproject.hasChildren()) {
            for (BaseItem baseItem : unitproject.getChildren()) {
                if (baseItem instanceof SpecListing) {
                    SpecListing spec = (SpecListing) baseItem;
                    IScript zjhz = spec.getObjectByName("ZJHZ");
                    if (zjhz instanceof CostTab) {
                        CostTab qtCostTab = (CostTab) zjhz;
                        qtCostTab.clear();
                        this.readFYXM(reader, qtCostTab);
                        break;
                    }
                }
            }
            return null;
        } else {
            CostTab tempTab = new CostTab();
            this.readFYXM(reader, tempTab);
            return tempTab;
        }
    }

    /**
     * Only the child at index 0 is checked here, and nothing happens unless it is a SpecListing
     * that has a ZJHZ CostTab. Only the CalcCostItem entries of the detached tab are copied.
     */
    protected void addFBDWGCFNewItem(UnitProject unitproject, CostTab tempTab) {
        if (unitproject.hasChildren() && tempTab != null) {
            BaseItem baseItem = unitproject.getItem(0);
            if (baseItem instanceof SpecListing) {
                SpecListing spec = (SpecListing) baseItem;
                IScript qt = spec.getObjectByName("ZJHZ");
                if (qt instanceof CostTab) {
                    CostTab qtCostTab = (CostTab) qt;
                    for (BaseItem item : tempTab.getChildren()) {
                        if (item instanceof CalcCostItem) {
                            this.readFBTempFYXM((CalcCostItem) item, qtCostTab);
                        }
                    }
                }
            }
        }
    }

    /**
     * Items are matched by name: the item with the literal name checked below is always skipped,
     * an existing item of the same name is left unchanged, and any other item is added. The new
     * item's base expression is the temp total as a fixed literal, so a total of 1250.5 becomes
     * "1250.5" at rate 100. Its code is the prefix followed by the config's FYXM code.
     */
    protected void readFBTempFYXM(CalcCostItem tempItem, CostTab qtCostTab) {
        String mc = tempItem.getName();
        if (tempItem.getName().equals("分部分项工程费")) {
            return;
        }
        CalcCostItem calc = this.getCalcCostItemByName(qtCostTab, mc);
        if (calc == null) {
            calc = qtCostTab.createCalcCostItem();
            calc.setName(mc);
            calc.setSno(tempItem.getSno());
            String preCode = this.getNewItemPreCode();
            calc.setCode(preCode + this.config.getFYXMCode());
            calc.setRate(100);
            calc.setBaseExpression(String.valueOf(tempItem.getTotal()));
            qtCostTab.add(calc);
        }
    }

    /**
     * This prefix is protected, so a subclass can change the code that readFBTempFYXM builds.
     */
    protected String getNewItemPreCode() {
        return "HZ";
    }

    @Override
    protected void readQTXM(HierarchicalStreamReader reader, UnitProject unitProject) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            // The qtxmnodes check comes first, but it only matches in listing calc type; otherwise
            // these names go on through the other branches.
            if(config.isSListingCalcType() && qtxmnodes.contains(nodeName)) {
                readQTXMItem(reader, unitProject, nodeName);
            }else if ("QTXMFHZ".equals(nodeName)) {
                readQTFYTab(reader, unitProject);
            } else if ("ZLJE".equals(nodeName)) {
                readZLJE(reader, unitProject);
            } else if ("ZCBF".equals(nodeName)) {
                readZCBF(reader, unitProject);
            } else if ("ZYZGJ".equals(nodeName)) {
                readZYGCZGJ(reader, unitProject);
            }
            reader.moveUp();
        }
    }

    /**
     * Nothing is read when the unit has no first spec listing. Items are looked up by XMMC in the
     * QT tab, so a repeated name updates the same item instead of adding a second one.
     */
    protected void readQTXMItem(HierarchicalStreamReader reader, UnitProject unitproject, String nodeName) {
        SpecListing spec = getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        CostTab iCost = spec.getCostTabByCode("QT");
        String mc = reader.getAttribute("XMMC");
        CalcCostItem iCostItem = this.getCalcCostItemByName(iCost, mc);
        if (iCostItem == null) {
            // A new item is added to the tab before its fields are set, and only new items get a
            // sequence number, a code, a name and a default rate.
            iCostItem = new FlatCalcCostItem();
            iCost.add(iCostItem);
            iCostItem.setSno(reader.getAttribute("XH"));
            iCostItem.setCode("ZLJE" + (++qtxmItemCount));
            iCostItem.setName(mc);
            iCostItem.setDefaultRate(100);
        }
        // These attributes overwrite the stored values on every read, including when an item is
        // matched by name.
        iCostItem.setUnits(reader.getAttribute("JLDW"));
        iCostItem.setXMTZ(reader.getAttribute("XMTZ"));
        iCostItem.setJSGZ(reader.getAttribute("GCLJSGZ"));
        iCostItem.setWorkContent(reader.getAttribute("GZNR"));
        iCostItem.setBaseExpression(reader.getAttribute("JSJC"));
        iCostItem.setRemark(reader.getAttribute("BZ"));
        // An empty or non-numeric FL value leaves the rate as it is. Otherwise the rate is rounded
        // to two places half-up, so "12.345" gives 12.35. A value that rounds to zero, such as
        // "0.004", becomes 100 when JE is nonzero, because the amount shows that the item is
        // charged in full.
        String strReadRate = readStrValue(reader, "FL");
        if (!StringUtil.isStringEmptyOrNull(strReadRate) && NumberUtil.isDouble(strReadRate)) {
            BigDecimal rate = new BigDecimal(strReadRate);
            double tempRate = rate.setScale(2, RoundingMode.HALF_UP).doubleValue();
            if (NumberUtil.doubleIsZero(tempRate)) {
                double readJE = readDecValue(reader, "JE");
                if (!NumberUtil.doubleIsZero(readJE)) {
                    tempRate = 100;
                }
            }
            iCostItem.setRate(tempRate);
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }

}
