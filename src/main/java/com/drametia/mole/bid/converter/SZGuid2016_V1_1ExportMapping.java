/*
 * Translates cost-condition names and values between the internal scheme and the Shenzhen GUID
 * 2016 export scheme in both directions, using one lookup table per direction. Unmapped strings
 * pass through unchanged. getCondSet4Export gathers every condition of a listing and works on a
 * clone of that set. It sets the sub-type value from the unit type, drops some conditions,
 * normalises others and renames the rest through transToSZ. Finally it appends a condition that
 * carries the project parameter SDGCF_FEE.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * @Description: 深圳GUID 2016版转入和转出时属性映射：
 *              需要对属性名和属性值做映射。
 *              另外注意项目参数“SDGCF_FEE”导出到属性名为“缩短定额工期”
 */
public class SZGuid2016_V1_1ExportMapping implements ISZGuidExportMapping {

    /**
     * Keys are internal names or values, and entries are their exported forms. Names and values
     * share this one map, so a lookup cannot tell which kind of string it was given.
     */
    private Map<String, String> exportMapping;

    /**
     * The inverse of exportMapping, key for key, used when reading exported data back in.
     */
    private Map<String, String> importMapping;

    private void initExportMapping() {
        exportMapping = new HashMap<String, String>();
        // 属性映射：属性名称
        exportMapping.put("单位工程类别", "专业类别");
        exportMapping.put("劳保费类别(招标规定)", "劳保取费标准");
        exportMapping.put("单位工程子类别", "项目类别");
        exportMapping.put("优质工程等级", "优质工程类别");
        // 属性映射：属性值
        exportMapping.put("房屋建筑与装饰工程", "房屋建筑与装饰工程（含安装）");
        exportMapping.put("抗震加固工程", "抗震加固工程（含安装）");
        exportMapping.put("单独发包的土石方工程", "单独发包的土石方工程（含爆破）");
        exportMapping.put("单独发包的装饰工程", "单独发包的装饰工程（含安装）");
        exportMapping.put("仿古建筑工程", "仿古建筑工程（含安装）");
        exportMapping.put("构筑物工程", "构筑物工程（含安装）");
        exportMapping.put("房屋修缮工程", "房屋修缮工程（含安装）");
        exportMapping.put("古建筑保护修复工程", "古建筑保护修复工程（含安装）");
    }

    private void initImportMapping() {
        importMapping = new HashMap<String, String>();
        importMapping.put("专业类别", "单位工程类别");
        importMapping.put("劳保取费标准", "劳保费类别(招标规定)");
        importMapping.put("项目类别", "单位工程子类别");
        importMapping.put("优质工程类别", "优质工程等级");
        importMapping.put("房屋建筑与装饰工程（含安装）", "房屋建筑与装饰工程");
        importMapping.put("抗震加固工程（含安装）", "抗震加固工程");
        importMapping.put("单独发包的土石方工程（含爆破）", "单独发包的土石方工程");
        importMapping.put("单独发包的装饰工程（含安装）", "单独发包的装饰工程");
        importMapping.put("仿古建筑工程（含安装）", "仿古建筑工程");
        importMapping.put("构筑物工程（含安装）", "构筑物工程");
        importMapping.put("房屋修缮工程（含安装）", "房屋修缮工程");
        importMapping.put("古建筑保护修复工程（含安装）", "古建筑保护修复工程");
    }

    public SZGuid2016_V1_1ExportMapping() {
        initExportMapping();
        initImportMapping();
    }

    @Override
    public String transToV3(String value) {
        // The constructor already fills both maps, so this re-initialises only if the field is
        // null.
        if (importMapping == null) {
            initImportMapping();
        }
        String v3Value = importMapping.get(value);
        // An unmapped string is returned as is; for example "无" yields "无".
        return v3Value == null ? value : v3Value;
    }

    @Override
    public String transToSZ(String value, boolean isSpecValue) {
        if (exportMapping == null) {
            initExportMapping();
        }
        String sz = null;
        sz = exportMapping.get(value);
        return sz == null ? value : sz;
    }

    @Override
    public CondSet getCondSet4Export(SpecListing speclisting) {
        CondSet condset = new CondSet(null, null);
        // getAllCondSet fills the empty set passed in with the listing's conditions.
        speclisting.getAllCondSet(condset);

        try {
            // Later edits act on the set returned by clone(); if cloning fails, the trace is
            // printed and the filled set itself is edited.
            condset = condset.clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }

        Cond unitSubType = condset.getCond("单位工程子类别");
        if (unitSubType != null) {
            // Whenever the sub-type condition exists, the unit-type condition must exist too,
            // since its value is read without a null check.
            Cond unitCond = condset.getCond("单位工程类别");
            String type = unitCond.getValue();
            // For example, unit type "市政" sets the sub-type to "市政工程", and types not listed leave
            // it unchanged. The loop below then renames the sub-type to "项目类别" and passes its
            // value through the export table.
            if ("修缮".equals(type)) {
                unitSubType.setValue("房屋修缮工程（含安装）");
            }
            else if ("爆破".equals(type)) {
                unitSubType.setValue("爆破工程");
            }
            else if ("市政".equals(type)) {
                unitSubType.setValue("市政工程");
            }
            else if ("市政维护".equals(type)) {
                unitSubType.setValue("市政维护工程");
            }
            else if ("构筑物".equals(type)) {
                unitSubType.setValue("构筑物工程");
            }
            else if ("仿古建筑".equals(type)) {
                unitSubType.setValue("仿古建筑工程");
            }
        }

        List<Cond> conds = condset.getCondList();
        // An empty list returns early, so no shortened-period condition is appended.
        if (CollectionUtil.isEmpty(conds)) {
            return condset;
        }

        // The explicit iterator allows removal during traversal without a
        // ConcurrentModificationException.
        Iterator<Cond> iterator = conds.iterator();
        while (iterator.hasNext()) {
            Cond cond = iterator.next();
            if ("劳保费类别(企业核定类别)".equals(cond.getName())
                    || "发包面积".equals(cond.getName())
                    || "地市".equals(cond.getName())
                    || "区县".equals(cond.getName())
                    || "外墙修缮".equals(cond.getName())) {
                // 这些属性不导出
                iterator.remove();
            }
            else if ("标准化管理".equals(cond.getName())) {
                // 标准化管理。“实行”，“未实行”，其中有其他值，都映射为“未实行”。
                String value = cond.getValue();
                // Any other value, null included, becomes "未实行".
                if (!"实行".equals(value)) {
                    cond.setValue("未实行");
                }
            }
            else if ("优质工程等级".equals(cond.getName())) {
                // 优质工程等级。“无”--》“不计取”
                String value = cond.getValue();
                // The name is passed through transToSZ; only "无" is remapped in the value.
                cond.setName(transToSZ(cond.getName(), false));
                if ("无".equals(value)) {
                    cond.setValue("不计取");
                }
            }
            else {
                // Name and value use the same table, e.g. name "单位工程类别" becomes "专业类别" and value
                // "构筑物工程" becomes "构筑物工程（含安装）".
                cond.setName(transToSZ(cond.getName(), false));
                cond.setValue(transToSZ(cond.getValue(), false));
            }
        }

        // Added after the loop so its name and value are not passed through the mapping.
        Cond newCond = new Cond();
        conds.add(newCond);
        newCond.setName("缩短定额工期");

        // The listing's root must be a Project, or the cast fails; a missing SDGCF_FEE gives an
        // empty value.
        Project project = (Project) speclisting.getRoot();
        String sdgqFee = project.getProjectParam().getStringParam("SDGCF_FEE", "");
        newCond.setValue(sdgqFee);

        return condset;
    }

}
