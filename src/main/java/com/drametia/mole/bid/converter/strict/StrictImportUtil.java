/*
 * Static helpers shared by the strict converters for reading attributes and building cost items.
 * Attribute reads never return null: a missing attribute reads as "" and a non-numeric one as 0.
 * createItem turns a fee node into a FlatCalcCostItem whose base expression carries both a text
 * and a precomputed value. That value is written into Expression through a reflected private field
 * that the static block looks up once.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StrictImportUtil
{
    private static Field EXP_VALUE_FIELD;

    /**
     * The field is looked up once per class load, and failures are only printed; setExpValue
     * depends on this lookup having succeeded.
     */
    static
    {
        try
        {
            EXP_VALUE_FIELD = Expression.class.getDeclaredField("value");
            EXP_VALUE_FIELD.setAccessible(true);
        }
        catch (SecurityException se)
        {
            se.printStackTrace();
        }
        catch (NoSuchFieldException ne)
        {
            ne.printStackTrace();
        }
    }

    /**
     * 比率项目
     */
    public static FlatCalcCostItem createItem(HierarchicalStreamReader reader, String ruleName)
    {
        FlatCalcCostItem fcci = new FlatCalcCostItem();
        fcci.setSno(readStrValue(reader, "XH"));
        fcci.setName(readStrValue(reader, "XMMC"));
        double rate = readDecValue(reader, "FL");
        double total = readDecValue(reader, "JE");
        // Rates within 1e-07 of zero count as zero, and a zero rate with a non-zero amount is
        // taken as 100, so the base then equals the amount.
        boolean isRateZero = Math.abs(rate) < 1e-07;
        if (Math.abs(total) >= 1e-07 && isRateZero)
        {
            rate = 100;
            isRateZero = false;
        }
        fcci.setRate(rate);
        fcci.setDefaultRate(rate);
        fcci.setTotal(total);

        double baseValue = 0;
        if (!isRateZero)
        {
            // The base is the amount grossed up by the rate: FL 5 and JE 50 give 50 * 100 / 5 =
            // 1000. With a zero rate and zero amount it stays 0.
            baseValue = FuncMath.roundFloatTo(total * 100 / rate, -2);
        }
        String expr = readStrValue(reader, ruleName);
        // With no rule attribute, the expression text becomes the computed base, such as "1000.0".
        // Numeric rule text replaces the computed value, while non-numeric text keeps the computed
        // value under that text.
        if (StringUtil.isStringEmptyOrNull(expr))
        {
            expr = Double.toString(baseValue);
        }
        else
        {
            try
            {
                baseValue = Double.valueOf(expr);
            }
            catch (NumberFormatException ne)
            {
                // ignore;
            }
        }
        Expression exp = createExpression(expr);
        setExpValue(exp, baseValue);
        fcci.setBaseExpression(exp);
        return fcci;
    }

    public static Expression createExpression(String expr)
    {
        Expression exp = new Expression();
        exp.setExpr(expr);
        return exp;
    }

    public static void setExpValue(Expression exp, double value)
    {
        try
        {
            EXP_VALUE_FIELD.set(exp, value);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    public static double readDecValue(HierarchicalStreamReader reader, String name)
    {
        // readStrValue turns a missing attribute into "", which Double.valueOf rejects, so absent
        // and unparsable values both give 0.
        String value = readStrValue(reader, name);
        double doubleValue = 0;
        try
        {
            doubleValue = Double.valueOf(value);
        }
        catch (NumberFormatException ne)
        {
        }
        return doubleValue;
    }

    public static String readStrValue(HierarchicalStreamReader reader, String name)
    {
        String value = reader.getAttribute(name);
        return value == null ? "" : value;
    }

    public static List<Tuple<String, String>> getNodeFlagTuple()
    {
        // Each call returns a new list of nine pairs in the order shown. RGF, CLF and JXF each
        // appear twice, paired with two different second elements.
        List<Tuple<String, String>> vsNodeFlags = new ArrayList<Tuple<String, String>>(6);
        vsNodeFlags.add(Tuple.of("RGF", "RGFHJ"));
        vsNodeFlags.add(Tuple.of("CLF", "CLFHJ"));
        vsNodeFlags.add(Tuple.of("JXF", "JXFHJ"));
        vsNodeFlags.add(Tuple.of("QGF", "QGF"));
        vsNodeFlags.add(Tuple.of("FXF", "FXF"));
        vsNodeFlags.add(Tuple.of("LR", "LR"));
        vsNodeFlags.add(Tuple.of("RGF", "RGF"));
        vsNodeFlags.add(Tuple.of("CLF", "CLF"));
        vsNodeFlags.add(Tuple.of("JXF", "JXF"));
        return vsNodeFlags;
    }

    public static void removeSurveyItem(ISurvey holder)
    {
        Survey survey = holder.getSurvey();
        if (survey == null)
        {
            return;
        }
        SurveyItem item = survey.getItemByName("其他汇总");
        if (item != null)
        {
            // Only the items before the named one's index are kept, so that item and every item
            // after it are removed from the survey's list in place.
            int index = item.getItemIndex();
            List<SurveyItem> items = survey.getSurveyItems();
            List<SurveyItem> newItems = new ArrayList<SurveyItem>(items.size());
            newItems.addAll(items.subList(0, index));
            items.clear();
            items.addAll(newItems);
        }
    }

    public static String formatNum2StringAsPre(Number number, Integer pre)
    {
        // A null number gives ""; any other value is rounded to pre by FuncMath.roundFloatTo
        // before formatting.
        if (number != null)
        {
            return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(number.doubleValue(), pre));
        }
        return "";
    }
}
