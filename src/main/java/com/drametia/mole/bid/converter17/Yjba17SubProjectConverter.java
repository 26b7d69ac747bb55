/*
 * Exports a sub project so that only the unit projects whose specialty (ZYLB) matches
 * config.getExptZylb are included. marshal builds that filtered list once and stores it in
 * unitProjects before the base marshal runs. getExportUnitProjects and wrieDXGCFYMX both read the
 * stored list, so they depend on marshal having run first. The amount (JE) and AQWMF are summed
 * over those units, from the bid cost total and getAQWMF, or from FBJHJ and getFBJAQWMF when
 * isExportFBJ is set.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class Yjba17SubProjectConverter extends BidSubProjectConverter17 {
    public Yjba17SubProjectConverter(ConvertConfig config) {
        super(config);
    }

    /**
     * Holds the filtered units of the sub project being marshalled. Each marshal call replaces it,
     * so one instance holds one sub project's list at a time.
     */
    private List<BaseItem> unitProjects;
    @Override
    protected List<BaseItem> getExportUnitProjects(SubProject subproject) {
        // Returns the list cached by marshal; the subproject argument is not consulted.
        return unitProjects;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        unitProjects = getUnitProjects(((SubProject)source), config);
        super.marshal(source, writer, context);
    }

    /**
     * Returns, in child order, each UnitProject child whose getZYLB equals config.getExptZylb,
     * ignoring case. Other children are skipped, and a sub project without children gives an empty
     * list.
     */
    public static List<BaseItem> getUnitProjects(SubProject sub, ConvertConfig config)  {
        List<BaseItem> result = new ArrayList<>();
        if (!sub.hasChildren())return result;
        for (BaseItem bItem : sub.getChildren()) {
            if (!(bItem instanceof UnitProject))continue;
            //当前单位工程专业
            UnitProject unit = ((UnitProject)bItem);
            String uZylb = getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(config.getExptZylb(), uZylb)) {
                result.add(bItem);
            }
        }
        return result;
    }
    @Override
    protected void wrieDXGCFYMX(HierarchicalStreamWriter writer, SubProject subproject, int dec)  {
        // XH is the sub project's 1-based position among all of its owner's children, not only
        // among those exported.
        writerStr(writer, "XH", String.valueOf(((BaseItem)subproject.getOwner()).indexOf(subproject) + 1));
        writerStr(writer, "DXGCMC", subproject.getName());
        writerStr(writer, "TZSY", getTZSY(subproject));
        IProjectParam projectParam = ((Project)subproject.getRoot()).getProjectParam();
        // Both helpers return a list with the amount at index 0 and AQWMF at index 1; AQWMF is
        // written with 0 decimals. For an empty unit list they return three zeros, so both get
        // calls still succeed.
        List<Double> exportValues = null;
        if (config.isExportFBJ()) {
            exportValues = getExportFBJValues(unitProjects, projectParam, config.getExptZylb());
        } else {
            exportValues = getExportValues(unitProjects, projectParam, config.getExptZylb());
        }
        writerDec(writer, "JE", exportValues.get(0), dec);
        writerDec(writer, "AQWMF", exportValues.get(1), 0);
    }

    /**
     * Sums over the units whose ZYLB equals zylb. Each unit's bid cost total is rounded to its own
     * "Total" precision, and getAQWMF is added unrounded. The list returned has two elements when
     * units exist and three zeros when the list is empty, so callers read only the first two.
     */
    public List<Double> getExportValues(List<BaseItem> unitProjects, IProjectParam projectParam, String zylb) {
        if (CollectionUtil.isEmpty(unitProjects))
            return CollectionUtil.createList(0d, 0d, 0d);
        double total = 0;
        double aqwmf = 0;
        for (BaseItem bItem : unitProjects) {
            if (!(bItem instanceof UnitProject))continue;
            //当前单位工程专业
            UnitProject unit = ((UnitProject)bItem);
            String uZylb = getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
                int totalDec = projectParam.getPrecision(unit, "Total");
                total += FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unit), totalDec);
                aqwmf += getAQWMF(unit);
            }
        }
        return CollectionUtil.createList(total, aqwmf);
    }

    /**
     * Works like getExportValues, but the total is each unit's FBJHJ result value rounded to its
     * "Total" precision, and AQWMF comes from getFBJAQWMF.
     */
    private List<Double> getExportFBJValues(List<BaseItem> unitProjects, IProjectParam projectParam, String zylb) {
        if (CollectionUtil.isEmpty(unitProjects))
            return CollectionUtil.createList(0d, 0d, 0d);
        double total = 0;
        double aqwmf = 0;
        for (BaseItem bItem : unitProjects) {
            if (!(bItem instanceof UnitProject))continue;
            //当前单位工程专业
            UnitProject unit = ((UnitProject)bItem);
            String uZylb = getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
                int totalDec = projectParam.getPrecision(unit, "Total");
                total += FuncMath.roundFloatTo(
                        ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()), totalDec);
                aqwmf += getFBJAQWMF(unit);
            }
        }
        return CollectionUtil.createList(total, aqwmf);
    }

    /**
     * Takes the unit's condition value under "单位工程类别" and maps it through the P2G_ZYLB guid rule
     * option. The result is what gets compared with config.getExptZylb.
     */
    public static String getZYLB(UnitProject unit, ConvertConfig config) {
        return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),
                "P2G_ZYLB", unit.getCondSet().getCondValue("单位工程类别"));
    }
}
