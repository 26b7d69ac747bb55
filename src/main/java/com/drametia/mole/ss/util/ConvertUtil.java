/*
 * Static helpers used by XStream converters and export code: attribute and node writers that turn
 * null into an empty value, lenient readers and number parsing that fall back to "" or 0, survey
 * item lookup and update, and cost summary retrieval by code. getSumTabByCode builds a summary
 * object chosen by code, removes children by code prefix and rounds totals, while the
 * REPORT_FEE_CODE_AUTO global parameter is forced to true. A static list gathers materials from
 * MateEquipment entries across calls and keeps them until clearEquipMates is called, so a fresh
 * collection should start with a clear.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.ContractorCostTabSum;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.DayWorkCostTabSum;
import com.drametia.atom.cost.business.project.GFCostTabSum;
import com.drametia.atom.cost.business.project.InterimCostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConvertUtil {

    public static final String EST2008_SOFTID = "EST2008";

    public static final String MOLE_V3_SOFTID = "MOLE";
    
    public static final String MOLE_GD_SOFTID = "MOLEHY_GD";
    
    /**
     * Shared by every caller in the JVM; duplicates are judged by Material.equals through
     * List.contains.
     */
    private static List<Material> equipMateList = new ArrayList<Material>();

    /**
     * The element is always emitted, empty when value is null, so a reader finds the node either
     * way.
     */
    public static void writeValueNode(HierarchicalStreamWriter writer, String nodeName, String value) {
        writer.startNode(nodeName);
        if (value != null) {
            writer.setValue(value);
        }
        writer.endNode();
    }

    /**
     * The attribute is always present; a null value is written as "", and readString maps an
     * absent attribute back to "", so null does not survive a round trip.
     */
    public static void writeString(HierarchicalStreamWriter writer, String name, String value) {
        if (value != null) {
            writer.addAttribute(name, value);
        } else {
            writer.addAttribute(name, "");
        }
    }

    /**
     * The primitive has no null case; the text comes from FormatUtil.roundDecimal with 7 as its
     * argument.
     */
    public static void writeDouble(HierarchicalStreamWriter writer, String name, double value) {
        writer.addAttribute(name, FormatUtil.roundDecimal(value, 7));
    }

    public static String readString(HierarchicalStreamReader reader, String name) {
        String value = reader.getAttribute(name);
        return value == null ? "" : value;
    }

    /**
     * Null or unparsable text yields 0 instead of an error: "12.5" gives 12.5, while "abc" prints
     * a stack trace and gives 0, so a caller cannot tell a real 0 from bad input.
     */
    public static double procNumber(String value) {
        double result = 0;
        if (value != null) {
            try {
                result = Double.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获得流水号的字符串，即二位。
     * @param index 序号
     * @return 经处理后的字符串
     */
    public static String getIndexStr(int index) {
        // Pads only single digits: 7 gives "07", 12 gives "12", 100 gives "100".
        return index > 9 ? String.valueOf(index) : "0" + String.valueOf(index);
    }

    /**
     * Blank names and null values are ignored; a missing item is created and added before its
     * value is set.
     */
    public static void setSurveyItemValue(Survey survey, String name, String value) {
        if (name == null || "".equals(name.trim()) || value == null) {
            return;
        }
        SurveyItem surveyitem = survey.getItemByName(name);
        if (surveyitem == null) {
            surveyitem = new SurveyItem();
            surveyitem.setName(name);
            survey.add(surveyitem);
        }
        try {
            // Expression items keep the text as edit value and evaluate it; others take the raw
            // value. Parse errors are printed, not raised, so a newly added item can be left
            // without a usable value.
            if (surveyitem.getClassType() == SurveyItem.ClassType.EXPRESSION) {
                surveyitem.setEditValue(value);
                surveyitem.calcExpr();
            } else {
                surveyitem.setValue(value);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the type of the first UnitProject found, or "" when the project is null, none is
     * found or its type is null.
     */
    public static String getFirstUnitProjectType(Project project){
        if (project == null) {
            return "";
        }
        Class<?>[] target = new Class<?>[1];
        target[0] = UnitProject.class;
        List<BaseItem> items = project.getChildItemByClass(target, target);
        String type = null;
        if (items != null && !items.isEmpty()) {
            UnitProject unitProject = (UnitProject) items.get(0);
            type = unitProject.getUnitProjectType();
        }
        return type == null ? "" : type;
    }

    /**
     * survey must be non-null; an absent item gives "".
     */
    public static String getSurveyItemValue(Survey survey, String itemName) {
        SurveyItem surveyitem = survey.getItemByName(itemName);
        if (surveyitem != null) {
            return surveyitem.getValue();
        } else {
            return "";
        }
    }

    /**
     * Month and jxtb entries go into one MONTH element as MONFILE children, month entries first;
     * with both lists empty an empty MONTH element is still written.
     */
    public static void writeMonfiles(HierarchicalStreamWriter writer, Project project) {
        writer.startNode("MONTH");
        List<String> monList = project.getMonList();
        List<String> jxtbList = project.getJxtbList();
        if (!CollectionUtil.isEmpty(monList)) {
            for (String monFile : monList) {
                writeValueNode(writer, "MONFILE", monFile);
            }

        }
        if (!CollectionUtil.isEmpty(jxtbList)) {
            for (String monFile : jxtbList) {
                writeValueNode(writer, "MONFILE", monFile);
            }

        }
        writer.endNode();
    }

    /**
     * Any non-empty code, even whitespace, gives "S"; null or "" gives "A".
     */
    public static String getSumMode(String sumCode) {
        if (sumCode != null && !"".equals(sumCode)) {
            return "S";
        } else {
            return "A";
        }
    }

    /**
     * 通过费用代码获取费用
     * @param unitProject 单位工程
     * @param code 费用代码
     * @return 对应的费用汇总文件
     */
    public static CostTabSum getSumTabByCode(UnitProject unitProject, String code) {
        // The current flag is saved here and written back just before returning, so the forced
        // true applies only while the summary is built.
        boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", true);
        CostTabSum costtabsum = null;
        // ZJHZ and QT build a plain CostTabSum, CS a StepCostTabSum and GF a GFCostTabSum, all via
        // mergeCostTabs; SJ, ZLJE, ZCBFWF and JRG use sumCalcInExportXml. Any other code leaves
        // the result null, which is returned as is.
        if ("ZJHZ".equals(code) || "QT".equals(code)) {
            costtabsum = new CostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        } else if ("CS".equals(code)) {
            costtabsum = new StepCostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        } else if ("GF".equals(code)) {
            costtabsum = new GFCostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        } else if ("SJ".equals(code)) {
            costtabsum = new GFCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        } else if ("ZLJE".equals(code)) {
            costtabsum = new InterimCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        } else if ("ZCBFWF".equals(code)) {
            costtabsum = new ContractorCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        } else if ("JRG".equals(code)) {
            costtabsum = new DayWorkCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        }
        // Only a summary with children is filtered and rounded; removal works through the iterator
        // of the list returned by getChildren.
        if (costtabsum != null && costtabsum.hasChildren()) {
            List<BaseItem> filterItems = excludeFourLBF(costtabsum.getChildren());  
            formatCostTabSums(filterItems);
        }
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", autoCode);
        return costtabsum;
    }
    
    /**
     * Removes entries whose code starts with JL_, YL_, BL_ or DL_, keeps blank codes, and returns
     * null for an empty list. Each child is cast to CostTabSum, so any other type throws
     * ClassCastException.
     */
    private static List<BaseItem> excludeFourLBF(List<BaseItem> children)
    {
        if (CollectionUtil.isEmpty(children))
        {
            return null;
        }
        Iterator<BaseItem> iterator = children.iterator();
        while (iterator.hasNext())
        {
            CostTabSum cTabSum = (CostTabSum)iterator.next();
            String code = cTabSum.getCode();
            if (StringUtil.isStringEmptyOrNull(code))
            {
                continue;
            }
            if (code.startsWith("JL_")
                || code.startsWith("YL_")
                || code.startsWith("BL_")
                || code.startsWith("DL_"))
            {
                iterator.remove();
            }
        }
        return children;
    }

    public static void formatCostTabSums(List<BaseItem> items) {
        if (items == null)
            return;
        final int Dec = -2; 
        for (BaseItem item : items) {
            // Items of other types are skipped and left unrounded.
            if (item instanceof CostTabSum) {
                CostTabSum sum = (CostTabSum) item;
                sum.setTotal(FuncMath.roundFloatTo(sum.getTotal(), Dec));
                sum.setCtrlTotal(FuncMath.roundFloatTo(sum.getCtrlTotal(), Dec));
            }
        }
    }

    /**
     * code must be non-null; "ABCHJ" gives "ABC" and "HJ" gives "".
     */
    public static String getStrWithoutHJ(String code) {
        if (code.endsWith("HJ")) {
            return code.substring(0, code.length() - 2);
        } else {
            return code;
        }
    }

    /**
     * 获取导出代码
     * @param mat 材料
     * @param mateDest 导出目标设置
     * @return 材料代码
     */
    public static String getExportCode(Material mat, MateDest mateDest) {
        // A null material gives ""; otherwise the display code is returned.
        if (mat == null) {
            return "";
        }
        return mat.getDispCode();
    }
    
    
    /**
     * equips must be non-null; other Equipment types and null materials are skipped, and each
     * material is added at most once across all calls until clearEquipMates.
     */
    public static void addEquipMates(List<Equipment> equips)
    {
        for(Equipment mateEquipment : equips)
        {
            if (mateEquipment instanceof MateEquipment)
            {
                Material material = ((MateEquipment)mateEquipment).getMaterial();
                if (material == null)
                {
                    continue;
                }
                else
                {
                    // 避免重复
                    if (!existEquipMates(material))
                    {
                        equipMateList.add(material);
                        
                    }
                }
            }
        }
    }
    
    public static boolean existEquipMates(Material mate)
    {
        return equipMateList.contains(mate);
    }
    
    public static void clearEquipMates()
    {
        equipMateList.clear();
    }
    
    /**
     * Appends to the caller's list, which must be non-null; the shared list is left as it is.
     */
    public static void getAllEquipMates(List<Material> mates)
    {
        mates.addAll(equipMateList);
    }
}
