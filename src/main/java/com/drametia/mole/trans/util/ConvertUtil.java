/*
 * Static helpers for XStream XML import and export: writers that emit attributes and value nodes
 * (turning null into empty), readers and number parsing that fall back to "" or 0, and lookups on
 * survey items and unit projects. getSumTabByCode builds the fee summary tree for one code, drops
 * four-class fee children and rounds totals, while the REPORT_FEE_CODE_AUTO global flag is forced
 * to true and then restored. A static material list collects materials from material equipment
 * across calls; callers clear it, fill it and copy it out, and every user of the class shares it.
 */
package com.drametia.mole.trans.util;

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

/**
 * XML文件读写辅助工具类
 */
public class ConvertUtil
{
    public final static String EST2008_SOFTID = "EST2008";
    public final static String MOLE_V3_SOFTID = "MOLE";
    public final static String MOLE_GD_SOFTID = "MOLEHY_GD";

    /**
     * Always emits the element, so a null value gives an empty node rather than a missing one.
     */
    public static void writeValueNode(HierarchicalStreamWriter writer, String name, String value)
    {
        writer.startNode(name);
        if (value != null)
        {
            writer.setValue(value);
        }
        writer.endNode();
    }

    /**
     * A null string still writes the attribute, as "", so readers always find it present.
     */
    static public void writeString(HierarchicalStreamWriter writer, String name, String str)
    {
        if (str != null)
        {
            writer.addAttribute(name, str);
        }
        else
        {
            writer.addAttribute(name, "");
        }
    }

    /**
     * The value is rounded to 7 decimals by FormatUtil before it becomes the attribute text.
     */
    static public void writeDouble(HierarchicalStreamWriter writer, String name, double value)
    {
        writer.addAttribute(name, FormatUtil.roundDecimal(value, 7));
    }

    /**
     * A missing attribute yields "", so callers never receive null from here.
     */
    static public String readString(HierarchicalStreamReader reader, String name)
    {
        String str = reader.getAttribute(name);
        if (str == null)
        {
            str = "";
        }
        return str;
    }

    /**
     * Null or unparsable text gives 0; a parse failure is printed and swallowed, so "abc" and "0"
     * both return 0.0.
     */
    public static double procNumber(String str)
    {
        double result = 0;
        if (str != null)
        {
            try
            {
                result = Double.valueOf(str);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Pads single digits to two characters: 5 gives "05", 12 gives "12", 123 gives "123".
     */
    public static String getIndexStr(int index)
    {
        return index > 9 ? String.valueOf(index) : ("0"
                + String.valueOf(index));
    }

    public static void setSurveyItemValue(Survey survey, String name,
            String value)
    {
        // A null or blank name, or a null value, leaves the survey untouched.
        if (name == null || "".equals(name.trim()) || value == null)
        {
            return;
        }
        SurveyItem surveyitem = survey.getItemByName(name);
        // An unknown name creates a new item and adds it to the survey before the value is set.
        if (surveyitem == null)
        {
            surveyitem = new SurveyItem();
            surveyitem.setName(name);
            survey.add(surveyitem);
        }
        try
        {
            // Expression items keep the text as their edit value and recalculate, while other
            // items take the text directly; parse errors are printed, not thrown.
            if (surveyitem.getClassType() == SurveyItem.ClassType.EXPRESSION)
            {
                // 如果是计算式类型的指标，设定表达式，并计算
                surveyitem.setEditValue(value);
                surveyitem.calcExpr();
            }
            else
            {
                surveyitem.setValue(value);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the type of the first UnitProject found under the project; a null project, no unit
     * projects or a null type all give "".
     */
    public static String getFirstUnitProjectType(Project project)
    {
        if (project == null)
        {
            return "";
        }
        Class[] target =
        { UnitProject.class };
        List<BaseItem> items = project.getChildItemByClass(target, target);
        String type = null;
        if (items != null && !items.isEmpty())
        {
            UnitProject unitProject = (UnitProject) items.get(0);
            type = unitProject.getUnitProjectType();
        }

        return type == null ? "" : type;
    }

    /**
     * The survey must not be null; an unknown item name gives "".
     */
    public static String getSurveyItemValue(Survey survey, String itemName)
    {
        SurveyItem surveyitem = survey.getItemByName(itemName);
        if (surveyitem != null)
        {
            return surveyitem.getValue();
        }
        else
        {
            return "";
        }
    }

    /**
     * Writes a single MONTH element whose MONFILE children list every entry of the month list and
     * then every entry of the jxtb list; with both lists empty the element is empty.
     */
    public static void writeMonfiles(HierarchicalStreamWriter writer,
            Project project)
    {
        writer.startNode("MONTH");

        List<String> monList = project.getMonList();
        List<String> jxtbList = project.getJxtbList();

        if (!CollectionUtil.isEmpty(monList))
        {
            for (String monFile : monList)
            {
                ConvertUtil.writeValueNode(writer, "MONFILE", monFile);
            }
        }
        if (!CollectionUtil.isEmpty(jxtbList))
        {
            for (String monFile : jxtbList)
            {
                ConvertUtil.writeValueNode(writer, "MONFILE", monFile);
            }
        }

        writer.endNode();
    }

    /**
     * Only null or "" gives "A"; any other code, even " ", gives "S".
     */
    public static String getSumMode(String sumCode)
    {
        if (sumCode == null || "".equals(sumCode))
        {
            return "A";
        }
        else
        {
            return "S";
        }
    }

    /**
     * 根据指定的编码创建子费用, 调用合并算法 或单一算法的合计
     */
    public static CostTabSum getSumTabByCode(UnitProject unitProject, String code)
    {
        // The current flag value is saved so it can be put back after the summary is built; the
        // restore at the end is not in a finally block, so an exception in between leaves the flag
        // true.
        boolean autoCode = GlobalParams.getParams().getBoolParam(
                "REPORT_FEE_CODE_AUTO", false);
        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", true);

        CostTabSum costtabsum = null;

        // ZJHZ, QT, CS and GF merge cost tabs; SJ, ZLJE, ZCBFWF and JRG use the export-time sum;
        // any other code leaves the result null, and null is returned.
        if ("ZJHZ".equals(code) || "QT".equals(code))
        {
            costtabsum = new CostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        }
        else if ("CS".equals(code))
        {
            costtabsum = new StepCostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        }
        else if ("GF".equals(code))
        {
            costtabsum = new GFCostTabSum(unitProject, code);
            costtabsum.mergeCostTabs();
        }
        else if ("SJ".equals(code))
        {
            costtabsum = new GFCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        }
        else if ("ZLJE".equals(code))
        {
            costtabsum = new InterimCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        }
        else if ("ZCBFWF".equals(code))
        {
            costtabsum = new ContractorCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        }
        else if ("JRG".equals(code))
        {
            costtabsum = new DayWorkCostTabSum(unitProject, code);
            costtabsum.sumCalcInExportXml();
        }

        // Filtering removes entries from the list returned by getChildren, and only the remaining
        // entries are rounded.
        if (costtabsum != null && costtabsum.hasChildren())
        {
            List<BaseItem> filterItems = excludeFourLBF(costtabsum.getChildren());

            formatCostTabSums(filterItems);
        }

        GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", autoCode);

        return costtabsum;
    }

    /**
     * 排除四类费(编码以JL_、YL_、BL_、DL_开头的子节点)
     * 
     * @param children
     */
    private static List<BaseItem> excludeFourLBF(List<BaseItem> children)
    {
        // An empty or null list gives null; every child is cast to CostTabSum, so any other child
        // type throws ClassCastException.
        if (CollectionUtil.isEmpty(children))
        {
            return null;
        }
        Iterator<BaseItem> iterator = children.iterator();
        while (iterator.hasNext())
        {
            CostTabSum cTabSum = (CostTabSum) iterator.next();
            String code = cTabSum.getCode();
            // Example: "JL_01" is removed but "JL01" is kept, because the prefix must include the
            // underscore.
            if (!StringUtil.isStringEmptyOrNull(code)
                    && (code.startsWith("JL_") || code.startsWith("YL_") || code.startsWith("BL_") || code
                            .startsWith("DL_")))
            {
                iterator.remove();
            }
        }

        return children;
    }

    public static void formatCostTabSums(List<BaseItem> items)
    {
        if (items == null)
        {
            return;
        }

        // Total and control total are both rounded by FuncMath.roundFloatTo with -2 as its
        // precision argument; items that are not CostTabSum are skipped.
        int dec = -2;

        for (BaseItem item : items)
        {
            if (item instanceof CostTabSum)
            {
                CostTabSum sum = (CostTabSum) item;
                sum.setTotal(FuncMath.roundFloatTo(sum.getTotal(), dec));
                sum.setCtrlTotal(FuncMath.roundFloatTo(sum.getCtrlTotal(), dec));
            }
        }
    }

    /**
     * 去掉编码结尾的“HJ”
     * 
     * @param code
     * @return
     */
    public static String getStrWithoutHJ(String code)
    {
        // The code must not be null; "ABCHJ" gives "ABC" and "HJ" gives "".
        if (code.endsWith("HJ"))
        {
            return code.substring(0, code.length() - 2);
        }

        return code;
    }

    /**
     * Returns the material's display code, or "" when there is no material.
     */
    public static String getExportCode(Material material, MateDest dest)
    {
        if (material == null)
        {
            return "";
        }

        return material.getDispCode();
    }

    /**
     * Shared by all callers of this class; it keeps first-insertion order and holds no duplicates
     * as judged by equals.
     */
    private static List<Material> equipMateList = new ArrayList<Material>();

    /**
     * 把设备中材料放入列表中.
     */
    public static void addEquipMates(List<Equipment> equips)
    {
        // The list must not be null; only MateEquipment entries with a non-null material that is
        // not already collected are added.
        for (Equipment mateEquipment : equips)
        {
            if (mateEquipment instanceof MateEquipment)
            {
                Material material = ((MateEquipment) mateEquipment).getMaterial();
                if (material != null && !existEquipMates(material))
                {
                    equipMateList.add(material);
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
     * Appends to the caller's list without clearing it; the collected list is left unchanged.
     */
    public static void getAllEquipMates(List<Material> mates)
    {
        mates.addAll(equipMateList);
    }
}
