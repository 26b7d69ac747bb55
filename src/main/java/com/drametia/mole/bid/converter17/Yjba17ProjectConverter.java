/*
 * Exports a project with listing export switched off, and replaces the project-level total and
 * JGCLF figures with sums over the unit projects that YjbaSubProjectConvert.getUnitProjects
 * selects for each sub project. writeGCZJZC computes both sums through getZZInfo, caches them in
 * writeTotalValue and writeJGCLF, and passes them to the base writer. writeZBQDTotalInfo later
 * reads those fields, so it relies on writeGCZJZC having run first on the same converter. When
 * isExportFBJ is set, the sums come from the FBJHJ and FBJJG result values instead of the bid cost
 * total and ATJGCL.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class Yjba17ProjectConverter extends BidProjectConverter17 {
    public Yjba17ProjectConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // Listing export is switched off on the shared config before the base marshal runs, so
        // each later step of this export sees it off. The flag is not set back afterwards.
        config.setExportListing(false);
        super.marshal(source, writer, context);
    }

    /**
     * Returns (total, JGCLF) as strings. Each unit value is rounded to that unit's "Total"
     * precision before it is added, and the sum is rounded again to the project's precision. For
     * example, units 100.456 and 200.004 at 2 decimals give 100.46 + 200.00 = 300.46. JGCLF is
     * rounded to 2 places. An owner that is not a Project, or a project with no children, gives
     * ("", "0").
     */
    private Tuple<String, String> getZZInfo(Survey survey) {
        IScript owner = survey.getOwner();
        if (!(owner instanceof Project)) {
            return new Tuple<>("", "0");
        }
        Project prj = (Project)owner;
        IProjectParam projectParam = prj.getProjectParam();
        if (!prj.hasChildren())
            return new Tuple<>("", "0");
        double total = 0;
        double jgTotal = 0;
        for (BaseItem item : prj.getChildren()) {
            // Each child is cast to SubProject, so a child of any other type throws
            // ClassCastException here.
            List<BaseItem> units = YjbaSubProjectConvert.getUnitProjects(((SubProject)item), config);
            if (CollectionUtil.isEmpty(units))continue;
            for (BaseItem uItem : units) {
                UnitProject unit = ((UnitProject) uItem);
                int totalDec = projectParam.getPrecision(unit, "Total");
                if (!config.isExportFBJ()) {
                    total += FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unit), totalDec);
                    // getJGCLF returns a string that is already rounded and formatted, so it is
                    // parsed back to a double before adding. Only a UnitProject gives a non-zero
                    // value.
                    jgTotal += Double.valueOf(getJGCLF(unit, totalDec));
                } else {
                    total += FuncMath.roundFloatTo(
                            ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()), totalDec);
                    jgTotal += FuncMath.roundFloatTo(
                            ValueSetUtil.getValue("FBJJG", unit.getResultValueSet()), totalDec);
                }
            }
        }
        // Adding rounded values can still leave floating-point drift, so the sum is rounded once
        // more to the project's own precision.
        int prjDec = projectParam.getPrecision(prj, "Total");
        return new Tuple<>(StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, prjDec)),
                StringUtil.formatDoubleValue(FuncMath.roundFloatTo(jgTotal, 2)));
    }

    @Override
    protected String getJGCLF(CostItem costItem, int dec) {
        if (costItem instanceof UnitProject) {
            UnitProject unit = (UnitProject) costItem;
            double jgclf = ValueSetUtil.getValue("ATJGCL", unit.getResultValueSet());
            return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(jgclf, 2));
        }
        return "0";
    }

    /**
     * Set by writeGCZJZC and read by writeZBQDTotalInfo; it stays null until writeGCZJZC has run
     * on this converter.
     */
    private String writeTotalValue;
    private String writeJGCLF;
    @Override
    protected void writeGCZJZC(HierarchicalStreamWriter writer, Survey survey, String totalValue, String jgclf) {
        Tuple<String, String> zzInfo = getZZInfo(survey);
        writeTotalValue = zzInfo.left();
        writeJGCLF = zzInfo.right();
        super.writeGCZJZC(writer, survey, writeTotalValue, writeJGCLF);
    }

    @Override
    protected void writeZBQDTotalInfo(HierarchicalStreamWriter writer, String jgclf) {
        writer.addAttribute("ZBKZJ", "0");
        writer.addAttribute("TBZJ", "0");
        writer.addAttribute("HTZJ", "0");
        writer.addAttribute("SSJSJ", "0");
        writer.addAttribute("SDJSJ", "0");
        writer.addAttribute("GCZJ", writeTotalValue);
        writerDecStr(writer, "ZBJGCLF", writeJGCLF);
        writerDecStr(writer, "TBJGCLF", writeJGCLF);
        writerDecStr(writer, "HTJGCLF", writeJGCLF);
        writerDecStr(writer, "JSJGCLF", writeJGCLF);
        writer.addAttribute("TZSY", config.getLastTZSY());
    }
}
