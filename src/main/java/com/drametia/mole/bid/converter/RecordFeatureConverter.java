/*
 * Specialises the survey export for a record-style output. The specialty code comes straight from
 * the config. The total is summed from the unit projects that YjbaSubProjectConvert selects under
 * each sub-project, and the feature list is built from a passed-in map of GCTZ groups keyed by
 * item ID. While the features are written, the same run fills the passed-in tzsyMaps with the TZSY
 * number given to each ID. Both maps are held by reference, and writeTZXM adds entries to tzsyMaps
 * during marshalling.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordFeatureConverter extends BidSurveyConverter {

    /**
     * Starting counter for feature numbering; it is raised before each group is written, so the
     * first group gets 7.
     */
    private static int INIT_INDEX = 6;
    /**
     * Item ID to feature group. Several IDs may share the same GCTZ instance, and they then share
     * one number.
     */
    private Map<Long, GCTZ> gctzMaps;
    /**
     * Output map, filled by writeTZXM with each written ID's TZSY number.
     */
    private Map<Long, Integer> tzsyMaps;

    public RecordFeatureConverter(Map<Long, GCTZ> gctzMaps, Map<Long, Integer> tzsyMaps, ConvertConfig config) {
        super(config);
        this.gctzMaps = gctzMaps;
        this.tzsyMaps = tzsyMaps;
        this.config = config;
    }

    @Override
    protected String getZYLB(Project project) {
        return config.getExptZylb();
    }

    /**
     * Returns "0" when the survey's owner is not a Project or the project has no children. Each
     * child is cast to SubProject, and every unit returned for it is rounded to its own "Total"
     * precision before it is added.
     */
    @Override
    protected String getZZJ(Survey survey) {

        IScript owner = survey.getOwner();
        if (!(owner instanceof Project)) return "0";
        Project prj = (Project)owner;
        IProjectParam projectParam = prj.getProjectParam();

        if (!prj.hasChildren()) return "0";

        double total = 0;
        for (BaseItem item : prj.getChildren()) {
            List<BaseItem> units = YjbaSubProjectConvert.getUnitProjects((SubProject) item, config);
            if (CollectionUtil.isEmpty(units)) continue;

            for (BaseItem uItem : units) {
                UnitProject unit = (UnitProject) uItem;
                int totalDec = projectParam.getPrecision(unit, "Total");

                // isExportFBJ switches the source of each unit's amount: the "FBJHJ" value from
                // the unit's result set, or the bid cost-item total.
                if (!config.isExportFBJ()) {
                    total += FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unit), totalDec);
                } else {
                    total += FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()), totalDec);
                }
            }
        }
        // The sum is rounded again to 2 places to remove float drift. For example, with precision
        // 2, units 100.456 and 200.444 add 100.46 and 200.44, which gives 300.9 before formatting.
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, 2));
    }

    /**
     * Same branching as the parent, except that the case 1 list type and the "工程量清单" budget type
     * put totalValue into GCZJ. There it is added as raw text rather than through writerDecStr.
     */
    @Override
    protected void writeZJinfo(HierarchicalStreamWriter writer, Survey survey, String totalValue) {
        ConvertConfig.BidListType bidListingType = config.getBidListingType();
        if (bidListingType != null) {
            switch(bidListingType.ordinal() + 1) {
                case 1:
                    writer.addAttribute("ZBKZJ", "0");
                    writer.addAttribute("TBZJ", "0");
                    writer.addAttribute("HTZJ", "0");
                    writer.addAttribute("JSZJ", "0");
                    writer.addAttribute("GCZJ", totalValue);
                    break;
                case 2:
                    writerDecStr(writer, "ZBKZJ", totalValue);
                    writer.addAttribute("TBZJ", "0");
                    writer.addAttribute("HTZJ", "0");
                    writer.addAttribute("JSZJ", "0");
                    writerDecStr(writer, "GCZJ", totalValue);
                    break;
                case 3:
                    writer.addAttribute("ZBKZJ", "0");
                    writerDecStr(writer, "TBZJ", totalValue);
                    writer.addAttribute("HTZJ", "0");
                    writer.addAttribute("JSZJ", "0");
                    writerDecStr(writer, "GCZJ", totalValue);
                    break;
                default:
                    break;
            }
        }
        else {
            String budgettype = config.getBzlb();
            if (StringUtil.isStringEmptyOrNull(budgettype)) {
                budgettype = SurveyUtil.getSurveyItemValue(survey,"编制类型");
            }
            if (budgettype.equals("工程量清单")) {
                writer.addAttribute("ZBKZJ", "0");
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writer.addAttribute("GCZJ", totalValue);
            }
            else if (budgettype.equals("招标控制价")) {
                writerDecStr(writer, "ZBKZJ", totalValue);
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writerDecStr(writer, "GCZJ", totalValue);
            }
            else if (budgettype.equals("投标报价")) {
                writer.addAttribute("ZBKZJ", "0");
                writerDecStr(writer, "TBZJ", totalValue);
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writerDecStr(writer, "GCZJ", totalValue);
            }
            else if (budgettype.equals("竣工结算")){
                writer.addAttribute("ZBKZJ", "0");
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writerDecStr(writer, "JSZJ", totalValue);
                writerDecStr(writer, "GCZJ", totalValue);
            }
            else {
                writer.addAttribute("ZBKZJ", "0");
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writerDecStr(writer, "GCZJ", totalValue);
            }
        }
    }

    @Override
    protected void writeTZXM(HierarchicalStreamWriter writer, Survey survey) {
        // With no feature groups nothing is written, GCTZ stays empty and tzsyMaps is left
        // untouched.
        if (gctzMaps == null || gctzMaps.isEmpty()) return;

        Set<Long>    keys    = gctzMaps.keySet();
        List<Long> keyList = new ArrayList<>(keys);
        // Keys are sorted ascending so the numbering does not depend on the map's iteration order.
        Collections.sort(keyList);
        int i = INIT_INDEX;
        GCTZ preGCTZ = null;
        Project project = (Project)survey.getOwner();
        for (Long index : keyList) {
            // An ID that resolves to a UnitProject whose specialty differs from the exported one
            // is skipped and gets no entry in tzsyMaps. IDs that are not found, or that are not
            // units, go on.
            IBaseItem findItem = project.getItemByID(index);
            if (findItem instanceof UnitProject) {
                UnitProject unit = (UnitProject)findItem;
                String zylb = YjbaSubProjectConvert.getZYLB(unit, config);
                if (!StringUtil.sameStr(zylb, config.getExptZylb())){
                    continue;
                }
            }
            GCTZ gctz = gctzMaps.get(index);
            if (gctz == null) {
                continue;
            }
            // Groups are compared by identity, and only against the previous key's group. For keys
            // 10, 11 and 12 mapping to A, A and B, group A is written once and 10 and 11 get 7,
            // then 12 gets 8. A group that comes back after a different one is written again with
            // a new number.
            if (gctz != preGCTZ) {
                preGCTZ = gctz;
                i++;
                writeXM(gctz, writer, i);
                tzsyMaps.put(index, new Integer(i));
            }
            else {
                tzsyMaps.put(index, new Integer(i));
            }
        }
    }

    /**
     * Writes one TZXM node per item of the group. When the group has no items nothing is written,
     * although the caller has already used up a number for it.
     */
    private void writeXM(GCTZ gctz, HierarchicalStreamWriter writer, Integer tzsy) {
        if (CollectionUtil.isEmpty(gctz.getTzxms())) return;
        for (TZXM xm : gctz.getTzxms()) {
            writer.startNode("TZXM");
            writerStr(writer, "TZMC", xm.getTzmc());
            writerStr(writer, "TZNR", xm.getTznr());
            // When the group has a fee project type, all of its items get the group number; when
            // that type is "", each item keeps its own stored TZSY.
            if (!"".equals(gctz.getFeeProjectType())) {
                writerStr(writer, "TZSY", String.valueOf(tzsy));
            }
            else {
                writerStr(writer, "TZSY", String.valueOf(xm.getTzsy()));
            }
            writer.endNode();
        }
    }
}
