/*
 * Writes unit project details with two changes for single-specialty export. XH is the unit's
 * 1-based position among the siblings of the exported specialty. TZSY is looked up by unit id in
 * the tzsyMaps that Yjba17SurveyConverter fills while writing feature items.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.bid.converter17V1_1.BidUnitProjectConverter17V1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Yjba17UnitProjectConverter extends BidUnitProjectConverter17V1_1 {
    private Map<Long, Integer> tzsyMaps;
    public Yjba17UnitProjectConverter(ConvertConfig config, Map<Long, Integer> tzsyMaps) {
        super(config);
        this.tzsyMaps = tzsyMaps;
    }

    @Override
    protected void writeXH(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // For example, children [U1 (other), U2 (match), U3 (match)] give U3 an XH of 2 rather
        // than 3. When no sibling matches, the position among all children is used. A unit missing
        // from a non-empty filtered list gets -1 + 1 = 0.
        List<BaseItem> unitProjects = getUnitProjects(((SubProject)unitproject.getOwner()),
                config.getExptZylb());
        int index = ((BaseItem)unitproject.getOwner()).indexOf(unitproject) + 1;
        if (!CollectionUtil.isEmpty(unitProjects)) {
            index = unitProjects.indexOf(unitproject) + 1;
        }
        writerStr(writer, "XH", String.valueOf(index));
    }

    /**
     * Keeps, in child order, the UnitProject children whose YjbaSubProjectConvert.getZYLB equals
     * zylb, ignoring case. The list is rebuilt on every writeXH call.
     */
    private List<BaseItem> getUnitProjects(SubProject sub, String zylb) {
        List<BaseItem> result = new ArrayList<>();
        for (BaseItem bItem : sub.getChildren()) {
            if (!(bItem instanceof UnitProject))continue;
            //当前单位工程专业
            UnitProject unit = ((UnitProject)bItem);
            String uZylb = YjbaSubProjectConvert.getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
                result.add(bItem);
            }
        }
        return result;
    }

    @Override
    protected void writeTZSY(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // A unit with no entry gets an empty TZSY. This covers the group written at
        // GCTZ_NULL_INDEX and units the survey converter skipped.
        Integer tzsy = tzsyMaps.get(unitproject.getId());
        if (tzsy != null) {
            writerStr(writer, "TZSY", String.valueOf(tzsy));
        } else {
            writerStr(writer, "TZSY", "");
        }
    }
}
