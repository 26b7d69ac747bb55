/*
 * Converts numeric amounts into uppercase Chinese financial notation, and formats numbers and date
 * strings for JasperReports expressions through this scriptlet. toBigAmt turns the amount into a
 * fixed four-decimal string and splits off the sign, the integer part and the fractional part. It
 * passes the integer part to intToBig and the fraction to dotToBig, then joins the results with 元,
 * 元整 or 零元. intToBig cuts the integer digits into four-digit groups from the right with
 * getNowGradeVal, spells each group with getSubUnit, and collapses runs of zeros with dropZero.
 */
package com.drametia.mole.reportctrl.scriptlet;

import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JRDefaultScriptlet;


public class CoverScriptletSource extends JRDefaultScriptlet {
    /**
     * Digit glyphs indexed by digit value, so substring(n, n + 1) gives the glyph for n.
     */
    private static final String NUM = "零壹贰叁肆伍陆柒捌玖";

    /**
     * Place units within a four-digit group, left to right; getSubUnit right-aligns shorter groups
     * into this table.
     */
    private static final String UNIT = "仟佰拾个";

    /**
     * Group units indexed by group number minus one; index 0 is never read because the lowest
     * group takes no unit.
     */
    private static final String GRADEUNIT = "仟万亿兆";

    private static final String DOTUNIT = "角分厘";

    private static final int GRADE = 4;

    public static String toBigAmt(Double amt) {
        if (amt == null) {
            return "";
        } else {
            return toBigAmt(String.valueOf(amt));
        }
    }

    public static String toBigAmt(String amt) {
        if (StringUtil.isStringEmptyOrNull(amt)) {
            return "零元";
        }
        // The pattern forces exactly four decimals and has no grouping separators; Double.valueOf
        // throws NumberFormatException on non-numeric text.
        DecimalFormat format = new DecimalFormat("##############.0000");
        amt = format.format(Double.valueOf(amt));
        String preFix = "";
        if (amt.startsWith("-")) {
            preFix = "-";
            amt = amt.substring(1);
        }
        String dotPart = "";
        String intPart = "";
        int dotPos;
        if ((dotPos = amt.indexOf('.')) != -1) {
            intPart = amt.substring(0, dotPos);
            dotPart = amt.substring(dotPos + 1);
            if (dotPart.length() > 4) {
                dotPart = dotPart.substring(0, 4);
            }
        } else {
            intPart = amt;
        }
        // Sixteen digits make four groups, the most GRADEUNIT can name.
        if (intPart.length() > 16) {
            throw new InternalError("数额太大，无法转换。");
        }
        String intBig = CoverScriptletSource.intToBig(intPart);
        String dotBig = CoverScriptletSource.dotToBig(dotPart);
        intBig = preFix + intBig;
        // Example: 100 gives 壹佰 with no fraction, so the result is 壹佰元整; 12.5 gives 壹拾贰元伍角.
        if ((dotBig.length() == 0) && (intBig.length() != 0)) {
            return intBig + "元整";
        } else if ((dotBig.length() == 0) && (intBig.length() == 0)) {
            return intBig + "零元";
        } else if ((dotBig.length() != 0) && (intBig.length() != 0)) {
            return intBig + "元" + dotBig;
        } else {
            // Only the fraction is non-empty here, so 0.05 gives just 伍分.
            return dotBig;
        }
    }

    /**
     * Scales the value to units of ten thousand before formatting, and strips a dot left dangling
     * by the formatter.
     */
    public static String formatWNum(double number) {
        double result = number / 10000;
        String res = "";
        res = FormatUtil.formatDecimal(result, -2);
        if (res.endsWith(".")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    public static String format2DecNum(double number) {
        String res = "";
        res = FormatUtil.formatDecimal(number, -2);
        if (res.endsWith(".")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Zero digits are skipped entirely, so 0500 gives 伍分 rather than 零角伍分, and the fourth decimal
     * place is ignored.
     */
    private static String dotToBig(String dotPart) {
        StringBuilder sb = new StringBuilder("");
        int num;
        // only the first three decimal places (jiao, fen, li) are converted
        for (int i = 0; (i < dotPart.length()) && (i < 3); i++) {
            if ((num = Integer
                    .parseInt(dotPart.substring(i, i + 1))) != 0) {
                sb.append(CoverScriptletSource.NUM.substring(num, num + 1) +
                        CoverScriptletSource.DOTUNIT.substring(i, i + 1));
            }
        }
        return sb.toString();
    }

    private static String intToBig(String intPart) {
        String result = "";
        String strTmp = "";
        // grade is the number of four-digit groups, rounded up, so 9 digits give 3.
        int grade = intPart.length() / GRADE;
        if ((intPart.length() % GRADE) != 0) {
            grade++;
        }

        // Groups run from highest to lowest. After each group except the last, its unit 万, 亿 or 兆
        // is appended, or a single 零 when the group is all zeros. dropZero runs before that
        // append, so the last group ends without a trailing 零.
        for (int i = grade; i >= 1; i--) {
            strTmp = CoverScriptletSource.getNowGradeVal(intPart, i);
            result += CoverScriptletSource.getSubUnit(strTmp);
            result = CoverScriptletSource.dropZero(result);
            if (i > 1) {
                if (CoverScriptletSource.getSubUnit(strTmp).equals("零零零零")) {
                    result += "零";
                } else {
                    result += CoverScriptletSource.GRADEUNIT.substring(i - 1, i);
                }
            }
        }
        return result;
    }

    /**
     * Returns group number grade counted from the right, and the top group may be shorter; for
     * 123456789, grade 3 gives 1, grade 2 gives 2345 and grade 1 gives 6789.
     */
    private static String getNowGradeVal(String strVal, int grade) {
        String rst;
        if (strVal.length() <= (grade * GRADE)) {
            rst = strVal.substring(0,
                    strVal.length() - ((grade - 1) * GRADE));
        } else {
            rst = strVal.substring(strVal.length() - (grade * GRADE),
                    strVal.length() - ((grade - 1) * GRADE));
        }
        return rst;
    }

    /**
     * Each nonzero digit gets its glyph plus a place unit at offset i + 4 − length, except the
     * last digit, which gets none; each zero becomes 零. So 2345 gives 贰仟叁佰肆拾伍, and 0000 gives
     * 零零零零, which intToBig checks for.
     */
    private static String getSubUnit(String strVal) {
        String s;
        int num;
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < strVal.length(); i++) {
            s = strVal.substring(i, i + 1);
            num = Integer.parseInt(s);
            if (num == 0) {
                if (i != strVal.length()) {
                    sb.append("零");
                }
            } else {
                sb.append(CoverScriptletSource.NUM.substring(num, num + 1));
                if (i != (strVal.length() - 1)) {
                    sb.append(CoverScriptletSource.UNIT.substring(i + GRADE -
                            strVal.length(),
                            ((i + GRADE) -
                                    strVal.length()) + 1));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the first character, drops any 零 that follows another 零, then removes one trailing 零,
     * so 壹佰零零 becomes 壹佰. The input must be non-empty for substring(0, 1).
     */
    private static String dropZero(String strVal) {
        String strRst = null;
        String strNow;
        String strBefore = strVal.substring(0, 1);
        StringBuilder sb = new StringBuilder(strBefore);
        // collapse consecutive zeros into one
        for (int i = 1; i < strVal.length(); i++) {
            strNow = strVal.substring(i, i + 1);
            if (!strNow.equals("零") || !strBefore.equals("零")) {
                sb.append(strNow);
            }
            strBefore = strNow;
        }
        strRst = sb.toString();
        if (strRst.substring(strRst.length() - 1, strRst.length()).equals("零")) {
            strRst = strRst.substring(0, strRst.length() - 1);
        }
        return strRst;
    }

    /**
     * Replaces the first two hyphens with 年 and 月 and appends 日, so a-b-c becomes a年b月c日. With
     * fewer than two hyphens, indexOf returns -1 and StringBuilder.replace throws
     * StringIndexOutOfBoundsException.
     */
    public String formatDate(String date) {
        if (date.length() != 0) {
            StringBuilder sb = new StringBuilder(date);
            int replace = sb.indexOf("-");
            sb.replace(replace, replace + 1, "年");
            replace = sb.indexOf("-");
            sb.replace(replace, replace + 1, "月");
            sb.append("日");
            return sb.toString();
        } else {
            return "";
        }
    }

    public String formatDateTobig(String date) {
        return DateConvertor.formatStr(date);
    }

    public String formatStrNoDay(String date) {
        return DateConvertor.formatStrNoDay(date);
    }
}
