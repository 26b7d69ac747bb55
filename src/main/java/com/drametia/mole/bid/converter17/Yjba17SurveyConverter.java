/*
 * Writes the survey section of the export for the single specialty given by config.getExptZylb.
 * Feature groups (GCTZ) come keyed by item id in gctzMaps, and key 0 holds the project-wide group.
 * writeAllTZXMItems writes the fixed system items and then the groups for the matching units. It
 * numbers each distinct group and records the number for each unit id in the shared tzsyMaps.
 * Yjba17UnitProjectConverter reads that map for each unit's TZSY, and the last number goes to the
 * config as LastTZSY, so those readers see the values only after this has run.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.bid.converter17V1_1.BidSurveyConverter17V1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Yjba17SurveyConverter  extends BidSurveyConverter17V1_1 {
    public Yjba17SurveyConverter(ConvertConfig config) {
        super(config);
    }

    /**
     * Maps item id to feature group. Key 0 is read as the project-level group by writeBZR and
     * writeFHR and is skipped by writeJZMJ. One GCTZ instance may sit under several ids, and
     * writeAllTZXMItems then treats those ids as one numbered group.
     */
    private Map<Long, GCTZ> gctzMaps;
    /**
     * Shared with Yjba17UnitProjectConverter. This class writes a TZSY number into it for each
     * unit id.
     */
    private Map<Long, Integer> tzsyMaps;

    /**
     * writeJZMJ, writeBZR and writeFHR need the maps from this constructor. With the config-only
     * constructor gctzMaps stays null, and only writeAllTZXMItems checks for that.
     */
    public Yjba17SurveyConverter(Map<Long, GCTZ> gctzMaps, Map<Long, Integer> tzsyMaps, ConvertConfig config) {
        super(config);
        this.gctzMaps = gctzMaps;
        this.tzsyMaps = tzsyMaps;
        this.config = config;
    }

    @Override
    protected String getExptZYLB(Project project) {
        return config.getExptZylb();
    }

    @Override
    protected void writeZYLB(HierarchicalStreamWriter writer, Project project) {
        // The specialty comes from the config, not from the project, and the inherited prjZYLB is
        // updated as a side effect. For "房屋建筑与装饰工程" the ZYLB attribute is written empty.
        prjZYLB = getExptZYLB(project);
        String prjZYLBAttr = prjZYLB;
        if (StringUtil.sameStr(prjZYLB, "房屋建筑与装饰工程")) {
            prjZYLBAttr = "";
        }
        writerStr(writer, "ZYLB", prjZYLBAttr);
    }

    @Override
    protected void writeJZMJ(HierarchicalStreamWriter writer, Survey survey) {
        Project project = ((Project) survey.getOwner());
        // JSMS gets the second label when project.is17JYJSCostQuota() is true, otherwise the
        // first.
        String jsms = "一般计税法";
        if (project.is17JYJSCostQuota()) {
            jsms = "简易计税法";
        }
        writerStr(writer, "JSMS", jsms);

        // JZMJ is written from the first entry, in map iteration order, that has a non-zero id,
        // resolves to a UnitProject of the exported specialty and has a group. Its item with the
        // prefix "建筑面积" gives the value, or "0" when there is no such item. If no entry qualifies,
        // JZMJ is not written at all.
        Set<Map.Entry<Long, GCTZ>> gctzSet = gctzMaps.entrySet();
        for (Map.Entry<Long, GCTZ> gctzE : gctzSet) {
            Long bID = gctzE.getKey();
            if (bID == 0)continue;
            GCTZ gctz = gctzE.getValue();
            if (gctz == null)continue;
            IBaseItem item = project.getItemByID(bID);
            if (!(item instanceof UnitProject))continue;
            String szUnitType = getSZUnitType((UnitProject)item);
            if (!StringUtil.sameStr(config.getExptZylb(), szUnitType))continue;
            TZXM jjmjTZXM = gctz.getTZXMByPrefixName("建筑面积");
            if (jjmjTZXM != null) {
                writerDecStr(writer, "JZMJ", jjmjTZXM.getTznr());
            } else {
                writerDecStr(writer, "JZMJ", "0");
            }
            break;
        }
    }

    @Override
    protected void writeBZR(HierarchicalStreamWriter writer, Survey survey) {
        // Needs a group under key 0, because comGCTZ is used without a null check. It tries the
        // item "编制人", then "编制人员", and falls back to the base writer when neither exists.
        GCTZ comGCTZ = gctzMaps.get(0L);
        TZXM bzrTZXM = comGCTZ.getTZXMByName("编制人");
        if (bzrTZXM == null) {
            bzrTZXM = comGCTZ.getTZXMByName("编制人员");
        }
        if (bzrTZXM != null) {
            writerStr(writer, "BZR", bzrTZXM.getTznr());
        } else {
            super.writeBZR(writer, survey);
        }
    }

    @Override
    protected void writeFHR(HierarchicalStreamWriter writer, Survey survey) {
        // Uses the same lookup as writeBZR, with "复核人" then "复核人员", falling back to the base
        // writeFHR.
        GCTZ comGCTZ = gctzMaps.get(0L);
        TZXM bzrTZXM = comGCTZ.getTZXMByName("复核人");
        if (bzrTZXM == null) {
            bzrTZXM = comGCTZ.getTZXMByName("复核人员");
        }
        if (bzrTZXM != null) {
            writerStr(writer, "FHR", bzrTZXM.getTznr());
        } else {
            super.writeFHR(writer, survey);
        }
    }

    /**
     * writeSysTZXM picks each name's content source by its index in this array, so reordering it
     * pairs names with the wrong values.
     */
    public static String[] SYS_TZXM = {"费用定额","程序版本号","示例授权码","示例校验码"};
    @Override
    protected void writeAllTZXMItems(HierarchicalStreamWriter writer, Survey survey) {
        // System items are always written first, even when gctzMaps is null or empty.
        writeSysTZXM(writer, survey);
        if (gctzMaps == null || gctzMaps.isEmpty())return;
        Set<Long> keys = gctzMaps.keySet();
        List<Long> keyList = new ArrayList<>(keys);
        // Sorting puts the smallest id first, so 0 comes before any positive unit id, and
        // numbering follows id order rather than map order.
        Collections.sort(keyList);
        int i = GCTZ_NULL_INDEX;
        GCTZ preGCTZ = null;
        Project project = (Project)survey.getOwner();
        boolean hasUnitFeature = false;
        for (Long index : keyList) {
            // Units of another specialty are skipped. Ids that do not resolve to a UnitProject
            // pass without the specialty check.
            IBaseItem findItem = project.getItemByID(index);
            if (findItem instanceof UnitProject) {
                UnitProject unit = ((UnitProject)findItem);
                String zylb = YjbaSubProjectConvert.getZYLB(unit, config);
                if (!StringUtil.sameStr(zylb, config.getExptZylb())) {
                    continue;
                }
            }
            GCTZ gctz = gctzMaps.get(index);
            if (gctz == null)continue;
            // The first group is written at GCTZ_NULL_INDEX and gets no tzsyMaps entry. Each later
            // group that is a different instance (reference comparison) from the previous one gets
            // the next number, and consecutive ids sharing an instance reuse the current number.
            // For example, with ids 0→A, 5→B, 7→B, 9→C and GCTZ_NULL_INDEX = n, A is written at n,
            // B at n+1 for ids 5 and 7, and C at n+2. A repeat of an earlier group that is not
            // adjacent is written again under a new number.
            if (preGCTZ == null) {
                preGCTZ = gctz;
                writeTZXMItem(writer, gctz, i);
            } else if (gctz != preGCTZ) {
                preGCTZ = gctz;
                writeTZXMItem(writer, gctz, ++i);
                tzsyMaps.put(index, Integer.valueOf(i));
                hasUnitFeature = true;
            } else {
                tzsyMaps.put(index, Integer.valueOf(i));
            }
        }
        // no unit-specific features: write the exported specialty as a feature item
        if (!hasUnitFeature) {
            // The synthetic item is written at the fixed index 13 and changes neither i nor
            // tzsyMaps.
            GCTZ gctz = new GCTZ();
            List<TZXM> items = new ArrayList<>();
            gctz.setTzxms(items);
            TZXM tzxm = new TZXM();
            items.add(tzxm);
            tzxm.setTzmc("工程专业类别");
            tzxm.setTznr(config.getExptZylb());
            this.writeTZXMItem(writer, gctz, 13);
        }
        // Stores the last number used, which is still GCTZ_NULL_INDEX if at most one group was
        // written. Yjba17ProjectConverter.writeZBQDTotalInfo reads it as TZSY. The early return
        // above skips this, so LastTZSY then keeps its previous value.
        config.setLastTZSY(String.valueOf(i));
    }

    protected void writeSysTZXM(HierarchicalStreamWriter writer, Survey survey) {
        // Writes one TZXM node for each system name, with an empty TZSY. Index 0 takes the
        // survey's value, and indexes 1 to 3 take the software version, current user id and ttl
        // info from the config.
        for (int index = 0; index < SYS_TZXM.length; index++) {
            writer.startNode("TZXM");
            writerStr(writer, "TZMC", SYS_TZXM[index]);
            String nr = "";
            if (index == 0) {
                nr = SurveyUtil.getSurveyItemValue(survey, "费用定额");
            } else if (index == 1) {
                nr = config.getTz_SoftwareVer();
            } else if (index == 2) {
                nr = config.getTz_CurUserID();
            } else if (index == 3) {
                nr = config.getTz_ttlInfo();
            }
            writerStr(writer, "TZNR", nr);
            writerStr(writer, "TZSY", "");
            writer.endNode();
        }
    }
}
