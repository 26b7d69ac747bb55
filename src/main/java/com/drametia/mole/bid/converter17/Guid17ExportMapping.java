/*
 * Translates condition names and values between V3 naming and SZ export naming with two fixed
 * lookup tables, and builds the condition set written on export. getCondSet4Export collects a
 * listing's conditions and keeps the five export names, adding blank ones where missing. It takes
 * the shortened-duration value from the project parameters and passes each name and value through
 * transToSZ. The constructor fills both tables, and a lookup with no entry returns its input
 * unchanged.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Guid17ExportMapping implements IGuidExportMapping
{
    /**
     * Keys are V3 condition names or values, and values are their SZ export forms.
     */
    private Map<String, String> exportMapping;
    private Map<String, String> importMapping;

    private void initExportMapping()
    {
        exportMapping = new HashMap<String, String>();
        exportMapping.put("单位工程子类别", "项目类别");
        exportMapping.put("优质工程等级", "优质工程类别");
        exportMapping.put("房屋建筑与装饰工程", "房屋建筑与装饰工程（含安装）");
        exportMapping.put("单独发包的装饰工程", "单独发包的装饰工程（含安装）");
        exportMapping.put("单独发包的土石方工程", "单独发包的土石方工程（含爆破）");
        exportMapping.put("装配式建筑工程", "装配式建筑工程（含安装）");
        exportMapping.put("抗震加固工程", "抗震加固工程（含安装）");
        exportMapping.put("仿古建筑工程", "仿古建筑工程（含安装）");
        exportMapping.put("构筑物工程", "构筑物工程（含安装）");
        exportMapping.put("古建筑保护修复工程", "古建筑保护修复工程（含安装）");
        exportMapping.put("园林绿化工程", "园林绿化工程（含安装）");
        // Export and import are not inverses: this name exports to the same value as 园林绿化工程, and
        // importing that value yields the joined list below.
        exportMapping.put("园林建筑工程", "园林绿化工程（含安装）");
        // Keys ending in 无 are not stored values but a prefix joined to the value 无 by
        // getCondSet4Export. For unit type 市政, the value 无 becomes 市政无 and then 市政工程.
        exportMapping.put("装配式建筑无", "装配式建筑工程（含安装）");
        exportMapping.put("爆破无", "爆破工程");
        exportMapping.put("市政无", "市政工程");
        exportMapping.put("市政维护无", "市政维护工程");
        exportMapping.put("仿古建筑无", "仿古建筑工程（含安装）");
        exportMapping.put("古建筑保护修复无", "古建筑保护修复工程（含安装）");
        exportMapping.put("构筑物无", "构筑物工程（含安装）");
        exportMapping.put("抗震加固无", "抗震加固工程（含安装）");

        exportMapping.put("实行", "实行标准化管理");
        exportMapping.put("未实行", "未实行标准化管理");

        exportMapping.put("优质工程等级无", "不计取");
    }

    private void initImportMapping()
    {
        importMapping = new HashMap<String, String>();

        importMapping.put("项目类别", "单位工程子类别");
        importMapping.put("优质工程类别", "优质工程等级");
        importMapping.put("实行标准化管理", "实行");
        importMapping.put("未实行标准化管理", "未实行");
        importMapping.put("房屋建筑与装饰工程（含安装）", "房屋建筑与装饰工程");
        importMapping.put("单独发包的装饰工程（含安装）", "单独发包的装饰工程");
        importMapping.put("单独发包的土石方工程（含爆破）", "单独发包的土石方工程");
        importMapping.put("装配式建筑工程（含安装）", "装配式建筑工程");
        importMapping.put("抗震加固工程（含安装）", "抗震加固工程");
        importMapping.put("仿古建筑工程（含安装）", "仿古建筑工程");
        importMapping.put("构筑物工程（含安装）", "构筑物工程");
        importMapping.put("古建筑保护修复工程（含安装）", "古建筑保护修复工程");
        // One SZ value maps back to several V3 names joined by a vertical bar, and callers receive
        // the joined string as is.
        importMapping.put("园林绿化工程（含安装）", "园林绿化工程|园林建筑工程|园林绿化种植工程|园林绿化养护工程");
        importMapping.put("绿化种植及养护", "绿化种植");
    }

    public Guid17ExportMapping()
    {
        initExportMapping();
        initImportMapping();
    }

    @Override
    public String transToV3(String value)
    {
        if (importMapping == null)
        {
            initImportMapping();
        }

        String v3Value = importMapping.get(value);

        return v3Value == null ? value : v3Value;
    }

    @Override
    public String transToSZ(String value)
    {
        if (exportMapping == null)
        {
            initExportMapping();// 初始化
        }
        String sz = null;
        sz = exportMapping.get(value);
        return sz == null ? value : sz;
    }

    /**
     * Fixes which conditions are exported and the order in which they are added to the result.
     */
    private static final List<String> EXPCNAMES = CollectionUtil.createList(new String[] { "单位工程子类别", "外墙装饰", "缩短定额工期", "标准化管理", "优质工程等级" });

    @Override
    public CondSet getCondSet4Export(SpecListing speclisting)
    {
        CondSet specCS = new CondSet(null, null);
        speclisting.getAllCondSet(specCS);
        try
        {
            // If cloning fails, the trace is printed and the uncloned set is used from here on.
            specCS = specCS.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        String unitType = specCS.getCondValue("单位工程类别");
        List<Cond> specCSLst = specCS.getCondList();
        // A listing with no conditions gets the collected set back, without the export names or
        // the blank placeholders.
        if (CollectionUtil.isEmpty(specCSLst))
        {
            return specCS;
        }

        CondSet exptCs = new CondSet(null, null);
        for (String expCName : EXPCNAMES)
        {
            Cond cond = specCS.getCond(expCName);
            if (cond == null)
            {// 没有的条件补上
                cond = new Cond();
                cond.setName(expCName);
                cond.setValue("");
            }
            exptCs.add(cond);
        }
        // 添加缩短定额工期
        IBaseItem root = speclisting.getRoot();
        if (root instanceof Project)
        {
            Project project = (Project) root;
            // The parameter defaults to an empty string. The setValue call relies on the loop
            // above having added a condition under this name.
            String sdgqbl = project.getProjectParam().getStringParam("SDGCF_FEE", "");
            exptCs.getCond("缩短定额工期").setValue(sdgqbl);
        }
        // 将17的条件名称转换为SZ名称
        Iterator<Cond> exptCsLstIter = exptCs.getCondList().iterator();
        Cond cond;
        while (exptCsLstIter.hasNext())
        {
            cond = exptCsLstIter.next();
            // The V3 name is captured before renaming, so the 无 check compares against 优质工程等级
            // rather than its SZ form.
            String name = cond.getName();
            cond.setName(transToSZ(name));
            // 处理项目属性为“无”的情况
            String value = cond.getValue();
            if (StringUtil.sameStr(value, "无"))
            {
                if (StringUtil.sameStr("优质工程等级", name))
                {
                    value = name + value;// 优质工程等级+无
                }
                else
                {
                    // Any other condition valued 无 is prefixed with the unit type: 装配式建筑 gives
                    // 装配式建筑无, which maps to 装配式建筑工程（含安装）. A combination with no table entry is
                    // exported as the joined string.
                    value = unitType + value;
                }
            }
            cond.setValue(transToSZ(value));// 全转换为SZ的名称
        }
        return exptCs;
    }
}
