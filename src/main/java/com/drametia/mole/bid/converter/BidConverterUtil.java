/*
 * Static helpers for bid file conversion. Some read values out of surveys, materials and quota
 * content, and some rewrite old material codes into a 15-character form. Others join and split
 * string lists, or load an option list from XML with XStream and map option codes to names. The
 * largest part writes blank XML skeletons to an XStream HierarchicalStreamWriter.
 * writeBlankNode4DXGC nests DXGCF and DWGC, and DWGC nests FBFX, CSXM, QTXM, GF, RGFJC, SJ, ZYCLSB
 * and YSJG, with node names and optional children picked from the ConvertConfig XML_TYPE and the
 * quotaCalcType flag. Each writer opens and closes only its own nodes and keeps no state, so it
 * must be called while its parent node is open.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 招投标转换过程中往报价文件写值、取数据库值等方法。
 */
public class BidConverterUtil {

    /** 福建省材料编码转换文件名 */
    public static final String FJXMLCodeMap_FILE = "FJXMLCodeMap.db";

    /** 清单格式定义规则-项目类型 */
    public static final String SPECLISTING_PROJECT = "SPECLISTING_PROJECT";

    /** 清单格式定义规则-业务类型  */
    public static final String BUSINESS_TYPE = "BUSINESS_TYPE";

    /** 清单格式定义规则-特殊功能  */
    public static final String SAME_FX_CAPTION = "SAME_FX_CAPTION";

    /** 导出报价文件时对工程造价表产生的数据进行处理后[存放到资源包时的文件名], 保存返回给项目的相关信息 */
    public static final String CS_COSTTAB_EXPORTED = "CS_COSTTAB_EXPORTED";

    /**
     * 取得调概值
     * @param survey 调概
     * @param name 调概名称
     * @param dec 保留小数点，roundFloatTo支持负数
     * @return 默认值为0
     */
    public static String getSurveyNumValue(Survey survey, String name, int dec) {
        // Looks the item up by name. A missing item, or a value that NumberUtil does not accept as
        // a double, falls through to the literal "0". A numeric value is rounded to dec places by
        // FuncMath.roundFloatTo and then formatted back to a string.
        SurveyItem surveyitem = survey.getItemByName(name);
        if (surveyitem != null) {
            String strJJMJ = surveyitem.getValue();
            if (NumberUtil.isDouble(strJJMJ)) {
                return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(Double.valueOf(strJJMJ), dec));
            }
        }
        return "0";
    }

    /**
     * 取得对应材料的指定值
     * @return 默认为空
     */
    public static String getMaterialValue(Material mate, String type) {
        // An unknown type key, or a null material, leaves this empty string as the result.
        String result = "";
        if (mate != null) {
            if ("GG".equals(type)) { // 规格
                result = mate.getMspec();
            }
            else if ("DW".equals(type)) { // 单位
                result = mate.getCalcUnit();
            }
            else if ("DJ".equals(type)) { // 单价
                result = StringUtil.formatDecimalByDef(mate.getMarketPrice());
            }
            else if ("LB".equals(type)) { // 类别编码
                result = mate.getRCJType();
            }
            else if ("GYFS".equals(type)) { // 供应方式名称
                result = mate.getMateProvName();
            }
            else if ("ZYCL".equals(type)) { // 主要材料
                // String.valueOf on the boolean gives "true" or "false". This is the same form the
                // blank XHL node uses for its ZYCL default.
                result = String.valueOf(mate.isMainMate());
            }
            else if ("BH".equals(type)) {
                // BH is not read from a single getter: the main code and the sub code are combined
                // by MateCodeUtil.getXmlStyleCode.
                result = MateCodeUtil.getXmlStyleCode(mate.getMateCode(), mate.getSubCode());
            }
            else if ("MC".equals(type)) { // 材料名称
                result = mate.getName();
            }
        }

        // Any getter above may return null, so the result is normalised here and callers always
        // get a non-null string.
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * 将旧材料编码（14位或17或-nn）转为15位（所有版本材料类别编码都使用15位）
     * @param oldCode
     * @return
     */
    public static String materialCodeConvertToDZ15(String oldCode) {
        // A null code passes through as null instead of being mapped.
        if (oldCode == null) {
            return null;
        }
        int iCodeLen = oldCode.length();
        // 老编码
        if (iCodeLen >= 16) {
            // Only codes of 16 or more characters reach this branch. Their last three characters
            // are treated as the series number, and the part before them is looked up in the
            // FJXMLCodeMap.db table.
            String newCode = MaterialCodeMapService.queryMapCode(oldCode.substring(0, iCodeLen - 3), // 去掉系列号，仅保留14位（或-nn前的编码）
                BidConverterUtil.FJXMLCodeMap_FILE); // 福建新旧编码对照表
            // With no mapping, the code is rebuilt from its first 12 characters plus the
            // 3-character series. Example: "12345678901234567" (17 characters) gives
            // "123456789012" + "567" = "123456789012567". This path requires at least 12
            // characters, which the length check above already ensures.
            if (newCode == null) {
                StringBuilder sNewCode = new StringBuilder();
                sNewCode.append(oldCode.substring(0, 12)); // 前12位
                sNewCode.append(oldCode.substring(iCodeLen - 3, iCodeLen)); // 最后3位系列号
                return sNewCode.toString();
            }

            // With a mapping, the mapped code is kept whole and the original 3-character series is
            // appended to it.
            return new StringBuilder().append(newCode).append(oldCode.substring(iCodeLen - 3, iCodeLen)).toString();
        }

        // A code with '-' and at most 13 characters is built as "99", then (13 minus its length)
        // zeros, then the code with every '-' turned into '0'. Example: "1234567-01" (10
        // characters) gives "99" + "000" + "1234567001" = "990001234567001".
        int iDevIndex = oldCode.indexOf('-');
        if ((iDevIndex >= 0) && (iCodeLen <= 13)) {
            StringBuilder sLinkCode = new StringBuilder();
            sLinkCode.append("99");
            for (int i = 0, iCount = 13 - iCodeLen; i < iCount; i++) {
                // StringBuilder.append(int) adds the digit "0" here. The padding makes the result
                // 2 + (13 − n) + n = 15 characters for any input length n up to 13. A 13-character
                // code gets no padding at all.
                sLinkCode.append(0);
            }
            sLinkCode.append(oldCode.replace('-', '0'));

            return sLinkCode.toString();
        }

        // Codes shorter than 16 characters without '-', and 14- or 15-character codes, are returned as
        // given.
        return oldCode;
    }

    /**
     * 获取定额的原编号，定额编号+子目号
     */
    public static String getContentYBH(Content content) {
        // The quota code and its sub code are joined with no separator. Example: code "A1-2" and
        // sub code "3" give "A1-23", while an empty or null sub code leaves "A1-2" unchanged.
        String strCode = content.getCode();
        String strSubCode = content.getSubCode();
        if (!StringUtil.isStringEmptyOrNull(strSubCode)) {
            strCode += strSubCode; // 再加上子目号
        }

        return strCode;
    }

    /**
     * get the List's string value by separate string
     * @param strings
     * @return
     */
    public static String getListStringValue(List<String> strings, String separatestring) {
        // A null or empty list yields "" rather than null.
        if ((strings == null) || strings.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // The separator is trimmed before use, so " , " joins with ","; a whitespace-only
        // separator joins the items with nothing between them.
        String separate = separatestring.trim();
        // Every item is prefixed with the separator, and the leading copy is cut off afterwards.
        // Example: ["a","b"] with ";" builds ";a;b", which becomes "a;b".
        for (String str : strings) {
            if (!"".equals(separate)) {
                sb.append(separate);
            }
            sb.append(str);
        }
        if (!"".equals(separate)) {
            sb.delete(0, separate.length());
        }
        return sb.toString();
    }

    /**
     * get the string's List value by separate string
     * @param splitvalue
     * @return
     */
    public static List<String> splitListString(String splitvalue, String separatestring) {
        // A fresh empty list is returned for null or blank input, so callers may add to the
        // result.
        List<String> strings = new ArrayList<String>();
        if ((splitvalue == null) || ("".equals(splitvalue.trim()))) {
            return strings;
        }
        // String.split treats the separator as a regular expression, so characters such as "|" or
        // "." must be escaped by the caller.
        String[] splitstrings = splitvalue.split(separatestring);
        for (String value : splitstrings) {
            // Empty pieces are dropped. Example: "a,,b" split on "," gives [a, b], and a leading
            // separator does not create an empty first entry.
            if (!"".equals(value)) {
                strings.add(value);
            }
        }
        return strings;
    }

    /**
     * 将文件获取转为 取费指引规则对象
     * @param path
     * @return {@link OptionList}
     */
    public static OptionList getGuideRuleOptions(String path) {
        // Stays null when loading fails or when the loaded root is not an OptionList.
        // getOptionValue accepts that null and returns the code unchanged.
        OptionList optionList = null;
        XStream xstream = new XStream();
        // Classes are resolved through the BidbasicPlugin class loader, added to a composite
        // loader that XStream then uses.
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(BidbasicPlugin.class.getClassLoader());
        xstream.setClassLoader(classLoader);
        // The aliases map the XML element names GuideRuleOptions, Option and OptionItem onto the
        // classes. The useAttributeFor calls below make the listed fields read from XML attributes
        // instead of child elements.
        xstream.alias("GuideRuleOptions", OptionList.class);
        xstream.alias("Option", Option.class);
        xstream.alias("OptionItem", OptionItem.class);
        xstream.useAttributeFor(OptionList.class, "optionList");
        xstream.useAttributeFor(Option.class, "optionItemList");
        xstream.useAttributeFor(Option.class, "name");
        xstream.useAttributeFor(OptionItem.class, "code");
        xstream.useAttributeFor(OptionItem.class, "name");
        try {
            // An IOException is printed and swallowed, so the method returns null instead of
            // throwing.
            Object loadFromXML = PersistentUtil.loadFromXML(xstream, new File(path));
            if (loadFromXML instanceof OptionList) {
                optionList = (OptionList) loadFromXML;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return optionList;
    }

    /**
     * 根据名字与值，查出XML枚举实际的值
     * @param opList 读取过来的XML的枚举列表
     * @param optionName 选项名称
     * @param code 选项值
     */
    public static String getOptionValue(OptionList opList, String optionName, String code) {
        // With no option list or no code, the code itself is returned as the value.
        if ((opList == null) || (code == null)) {
            return code;
        }
        Option option = opList.getOptionByName(optionName);
        // An option that is missing or has no items falls back to the raw code. So does a code
        // that code2Name cannot resolve. As a result, the method returns null only when the code
        // is null.
        if ((option != null) && (option.subSize() > 0)) {
            String value = option.code2Name(code);
            if (value != null) {
                return value;
            }
        }
        return code;
    }

    /**
     * Writes the attribute even when the value is null, using "", so every attribute named by the
     * blank writers is always present in the output.
     */
    private static void writerStr(HierarchicalStreamWriter writer, String name, String value) {
        if (value != null) {
            writer.addAttribute(name, value);
        }
        else {
            writer.addAttribute(name, "");
        }
    }

    /**
     * Emits an element with no attributes and no children.
     */
    private static void writeNode(HierarchicalStreamWriter writer, String nodeName) {
        writer.startNode(nodeName);
        writer.endNode();
    }

    /**
     * write blank node: <JGXX><JGXXJL
     *  							JGXXMC=""
     *  							JGXXSY=""
     *  							BZ="" />
     *  </JGXX>
     * @param writer
     */
    public static void writeBlankNode4JGXX(HierarchicalStreamWriter writer) {
        // The attributes go onto JGXXJL right after it is opened, and then both nodes are closed
        // in reverse order.
        writer.startNode("JGXX");
        writer.startNode("JGXXJL");
        writerStr(writer, "JGXXMC", "");
        writerStr(writer, "JGXXSY", "");
        writerStr(writer, "BZ", "");
        writer.endNode();
        writer.endNode();
    }

    /**
     * write blank node: <GCXMZJ>
     *     				<FYXM XH="" XMMC="" JE=""/>
     * 				</GCXMZJ>
     * @param writer
     */
    public static void writeBlankNode4GCXMZJ(HierarchicalStreamWriter writer) {
        // Wraps a single blank FYXM, which is the same record that DXGCF, DWGCF and ZHDJZC use.
        writer.startNode("GCXMZJ");
        writeBlankNode4FYXM(writer);
        writer.endNode();
    }

    /**
     * write blank node: <FYXM XH="" XMMC="" JE=""/>
     * @param writer
     */
    public static void writeBlankNode4FYXM(HierarchicalStreamWriter writer) {
        // XH, XMMC and JSBF get empty strings, while FL, JE, AQWMF and GF get "0".
        writer.startNode("FYXM");
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "FL", "0");
        writerStr(writer, "JE", "0");
        writerStr(writer, "JSBF", "");
        writerStr(writer, "AQWMF", "0"); // 安全文明施工费
        writerStr(writer, "GF", "0");
        writer.endNode();
    }

    /**
     * write blank node: <DXGC>
     *     				  <DXGCF>
     * 						<FYXM/>
     * 					  </DXGCF>
     *     				  <DWGC>
     * 						<DWGCF/>
     * 						<FBFX/>
     * 						<CSXM/>
     *						<QTXM/>
     * 						<GF/>
     * 						<RGFJC/> (2011)
     * 						<SJ/>
     * 						<ZYCLSB/> (2016 v1.1)
     * 						<YSJG/>
     * 					  </DWGC>
     *     				  <SBF/> =====>（2016之前的版本）
     * 				</DXGC>
     * @param writer
     */
    public static void writeBlankNode4DXGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        // The DXGC attributes are written before DXGCF is opened, because attributes can only
        // belong to the current node before its first child is started.
        writer.startNode("DXGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DXGCMC", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0"); // 安全文明施工费
        writerStr(writer, "GF", "0");
        writeBlankNode4DXGCF(writer);
        writeBlankNode4DWGC(writer, config, quotaCalcType);

        // Version checks compare enum ordinals, so they depend on the XML_TYPE constants being
        // declared in version order. SBF is written only for types declared before XML2016.
        if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()) {
            writeNode(writer, "SBF");
        }

        writer.endNode();
    }

    /**
     * write blank node: <DXGCF>
     *     				<FYXM/>
     * 				  </DXGCF>
     * @param writer
     */
    public static void writeBlankNode4DXGCF(HierarchicalStreamWriter writer) {
        writer.startNode("DXGCF");
        writeBlankNode4FYXM(writer);
        writer.endNode();
    }

    /**
     * write blank node: <DWGC>
     *     				<DWGCF/>
     * 					<FBFX/>
     * 					<CSXM/>
     *						<QTXM/>
     * 					<GF/>
     * 					<RGFJC/> (2011)
     * 					<SJ/>
     * 					<ZYCLSB/> (2016 v1.1)
     * 					<YSJG/>
     * 				</DWGC>
     * @param writer
     */
    public static void writeBlankNode4DWGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        // The child order is fixed: DWGCF, FBFX, CSXM, QTXM, GF, then the optional RGFJC, then SJ,
        // the optional ZYCLSB, and YSJG.
        writer.startNode("DWGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DWGCMC", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0"); // 安全文明施工费
        writerStr(writer, "GF", "0");
        writerStr(writer, "ZYLB", "");
        writerStr(writer, "JGXXSY", "");
        writerStr(writer, "TZSY", "");

        writeBlankNode4DWGCF(writer);

        writeBlankNode4FBFX(writer, quotaCalcType);
        writeBlankNode4CSXM(writer, config, quotaCalcType);
        writeBlankNode4QTXM(writer, config);
        writeBlankNode4GF(writer, config);

        // This is an equality test, not an ordinal range, so RGFJC appears for XML2011 alone.
        if (config.getXmlType() == XML_TYPE.XML2011) {
            writeBlankNode4RGFJC(writer);
        }

        writeBlankNode4SJ(writer, config);

        // This is also an exact match, so only XML2016_v1_1 gets ZYCLSB, placed between SJ and
        // YSJG.
        if (config.getXmlType() == XML_TYPE.XML2016_v1_1) { // 1.1 版本添加“主要材料设备”
            writeBlankZYCLSB(writer);
        }

        writeBlankNode4YSJG(writer);
        writer.endNode();
    }

    /**
     * Create RGFJC node for 2011 version.
     * @param writer
     */
    public static void writeBlankNode4RGFJC(HierarchicalStreamWriter writer) {
        // RGFJC and its single RGFJCXM child carry the same five attributes, written by the shared
        // helper.
        writer.startNode("RGFJC");
        writeCommonBlankNode4RGFJC(writer);

        // 一个单项调整
        writer.startNode("RGFJCXM");
        writeCommonBlankNode4RGFJC(writer);
        writer.endNode();

        writer.endNode();
    }

    /**
     * The helper writes attributes only, so the caller must have just opened a node and not yet
     * started any child inside it.
     */
    private static void writeCommonBlankNode4RGFJC(HierarchicalStreamWriter writer) {
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JSJC", "0");
        writerStr(writer, "FL", "0");
        writerStr(writer, "JE", "0");
    }

    /**
     * write blank node: <DWGCF>
     *     				<FYXM/>
     * 				</DWGCF>
     * @param writer
     */
    public static void writeBlankNode4DWGCF(HierarchicalStreamWriter writer) {
        writer.startNode("DWGCF");
        writeBlankNode4FYXM(writer);
        writer.endNode();
    }

    /**
     * write blank node: <FBFX>
     *     			<FXGC>
     * 					<DEXM/>or<QDXM/>
     * 					<QFTJ/>
     * 					<QFBZ/></FXGC>
     * 			</FBFX>
     * @param writer
     */
    public static void writeBlankNode4FBFX(HierarchicalStreamWriter writer, boolean quotaCalcType) {
        // One FXGC entry is written. quotaCalcType true puts a DEXM record in it, and false puts a
        // QDXM record, followed in both cases by empty QFTJ and QFBZ.
        writer.startNode("FBFX");
        writer.startNode("FXGC");
        writerStr(writer, "FXGCMC", "");
        writerStr(writer, "GCZJ", "0");
        if (quotaCalcType) {
            writeBlankNode4DEXM(writer);
        }
        else {
            writeBlankNode4QDXM(writer);
        }
        writeNode(writer, "QFTJ");
        writeNode(writer, "QFBZ");
        writer.endNode();
        writer.endNode();
    }

    /**
     * write blank node: <CSXM>
     *     			<CSFXGC FXGCMC="" GCZJ="0">
     * 							<DECS/>or<DJCS/> 根据配置来定
     * 							<FLCS/>or<ZJCS/>
     * 							<QFTJ/>
     * 							<QFBZ/>
     * 				</CSFXGC>
     * 			    </CSXM>
     * @param writer
     * @param quotaCalcType true-定额计算，false-清单计算
     */
    public static void writeBlankNode4CSXM(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        // Same layout as FXGC in FBFX. In CSFXGC the record sits inside a DECS/DJCS wrapper and is
        // followed by FLCS/ZJCS.
        writer.startNode("CSXM");
        writer.startNode("CSFXGC");
        writerStr(writer, "FXGCMC", "");
        writerStr(writer, "GCZJ", "0");
        writeBlankNode4DECS(writer, config, quotaCalcType);
        writeBlankNode4FLCS(writer, config);
        writeNode(writer, "QFTJ");
        writeNode(writer, "QFBZ");
        writer.endNode();
        writer.endNode();
    }

    /**
     * write blank node: <DECS/>
     * @param writer
     * @param quotaCalcType true-定额计算，false-清单计算
     */
    public static void writeBlankNode4DECS(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        // XML2016 and every type declared after it use DJCS, and earlier types keep DECS.
        String csqdNodeName = "DECS";

        // DECS
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) { // 2016版本修改成DJCS
            csqdNodeName = "DJCS";
        }

        writer.startNode(csqdNodeName);
        if (quotaCalcType) {
            writeBlankNode4DEXM(writer);
        }
        else {
            writeBlankNode4QDXM(writer);
        }
        writer.endNode();
    }

    /**
     * write blank node: <QDXM>
     * 				<!-- 清单 -->
     * 					<QDXM XMBM="" XMMC="" JLDW="" GCSL="" ZHDJ="" HJ="" GCNR="" XMTZ="" JSGZ="" RGF="" CLF="" JXF="" QGF="" FXF=""
     * </QDXM>ZJFS="" LR=""/>
     * @param writer
     */
    public static void writeBlankNode4QDXM(HierarchicalStreamWriter writer) { // 清单
        // QDXM is a leaf: all of its defaults are attributes, with "" for the text fields and "0"
        // for the quantity and cost fields.
        writer.startNode("QDXM");
        writerStr(writer, "XMBM", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", "0");
        writerStr(writer, "GCNR", "");
        writerStr(writer, "XMTZ", "");
        writerStr(writer, "JSGZ", "");
        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "FXF", "0");
        writerStr(writer, "LR", "0");
        writerStr(writer, "ZJFS", "");
        writer.endNode();
    }

    /**
     * write blank node: <DEXM>
     * 				<!-- 定额 -->
     * 					<DEXM DEBH="" XMMC="" JLDW="" GCSL="" ZHDJ="" HJ="" QFLB="" JSGD="" HSJL="" RGF="" CLF="" JXF="" QGF="" FXF=""
     * </DEXM>LR="">
     * 						<DEXHL>
     * 							<XHL BH="" YBH="" MC="" GG="" DW="" SL="" DJ="" LB="" GYFS="" ZYCL="">
     * 								<PHB/>
     * 							</XHL>
     * 						</DEXHL>
     * 						<ZHDJZC BZ=""/>
     * 				</DEXM>
     * @param writer
     */
    public static void writeBlankNode4DEXM(HierarchicalStreamWriter writer) { // 定额
        // Unlike QDXM, DEXM has children: a DEXHL consumption list and a ZHDJZC block, both opened
        // after all of its attributes are written.
        writer.startNode("DEXM");
        writerStr(writer, "DEBH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", "0");
        writerStr(writer, "QFLB", "");
        writerStr(writer, "JSGD", "");
        writerStr(writer, "HSJL", "");
        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "FXF", "0");
        writerStr(writer, "LR", "0");
        writeBlankNode4DEXHL(writer);
        writeBlankNode4ZHDJZC(writer);
        writer.endNode();
    }

    /**
     * The XHL attribute names BH, MC, GG, DW, DJ, LB, GYFS and ZYCL match the type keys accepted
     * by getMaterialValue. ZYCL defaults to "false" in the same form that method produces.
     */
    public static void writeBlankNode4DEXHL(HierarchicalStreamWriter writer) { // 定额组成
        writer.startNode("DEXHL");
        writer.startNode("XHL");
        writerStr(writer, "BH", "");
        writerStr(writer, "YBH", "");
        writerStr(writer, "MC", "");
        writerStr(writer, "GG", "");
        writerStr(writer, "DW", "");
        writerStr(writer, "SL", "0");
        writerStr(writer, "DJ", "0");
        writerStr(writer, "LB", "");
        writerStr(writer, "GYFS", "");
        writerStr(writer, "ZYCL", "false");
        writeNode(writer, "PHB");
        writer.endNode();
        writer.endNode();
    }

    /**
     * ZHDJZC holds a BZ attribute and one blank FYXM child.
     */
    public static void writeBlankNode4ZHDJZC(HierarchicalStreamWriter writer) { // 综合单价中材
        writer.startNode("ZHDJZC");
        writerStr(writer, "BZ", "");
        writeBlankNode4FYXM(writer);
        writer.endNode();
    }

    /**
     * write blank node: <FLCS>
     *     				<FLCSJL/>
     * 			</FLCS>
     * @param writer
     */
    public static void writeBlankNode4FLCS(HierarchicalStreamWriter writer, ConvertConfig config) {
        // XML2016 and later rename the wrapper to ZJCS, and the child is renamed to match.
        String csCostNodeName = "FLCS";

        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) { // 2016版本修改成ZJCS
            csCostNodeName = "ZJCS";
        }

        writer.startNode(csCostNodeName);
        writeBlankNode4FLCSJL(writer, config);

        writer.endNode();
    }

    /**
     * write blank node: <FLCSJL XH="" XMMC="" JSJC="" FL="0" JE="0"/>
     * @param writer
     */
    public static void writeBlankNode4FLCSJL(HierarchicalStreamWriter writer, ConvertConfig config) {
        String csCostSubNodeName = "FLCSJL";

        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) { // 2016版本修改成ZJCSXM
            csCostSubNodeName = "ZJCSXM";
        }

        writer.startNode(csCostSubNodeName);

        // The attribute set changes only for types strictly after XML2016, while the node name
        // changes at XML2016 itself. So XML2016 writes ZJCSXM with the plain FY attributes, and
        // later types add JSS.
        if (config.getXmlType().ordinal() > XML_TYPE.XML2016.ordinal()) { // 高于2016的版本
            writeBlankAttr16Guid4FY(writer);
        }
        else {
            writeBlankAttr4FY(writer);
        }

        writer.endNode();
    }

    /**
     * Create node <QTXM QTFYZLJJRGZYZGJ>.
     *
     * @param writer
     * @param config
     */
    public static void writeBlankNode4QTXM(HierarchicalStreamWriter writer, ConvertConfig config) { // 其他项目
        // QTXM children are written in this order: QTFY, ZLJ, JRG and an empty ZCBF, then ZYZGJ
        // when the version check passes.
        writer.startNode("QTXM");
        writeBlankNode4QTFY(writer, config, "QTFY", "QTFYZC");
        writeBlankNode4QTFY(writer, config, "ZLJ", "ZLJZC");
        writeBlankNode4JRG(writer);

        writeNode(writer, "ZCBF");

        // 增加“暂估价”
        if (config.getXmlType().ordinal() >= 2) {
            // The check compares against ordinal 2 directly instead of a named XML_TYPE constant,
            // so which types get ZYZGJ depends on declaration position.
            writeBlankNode4QTFY(writer, config, "ZYZGJ", "ZYZGJZC");
        }

        writer.endNode();
    }

    /**
     * Each call writes a parent node around exactly one child record whose name is given by the
     * caller.
     */
    public static void writeBlankNode4QTFY(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName, String childnodeName) {
        writer.startNode(nodeName);
        writeBlankNode4QTFYZC(writer, config, childnodeName);
        writer.endNode();
    }

    /**
     * The JLDW and BZ attributes depend on the version, and BZ also depends on which child name is
     * being written.
     */
    public static void writeBlankNode4QTFYZC(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName) { // 其他费用 or 总承包服务费 or 甲方预留金
        writer.startNode(nodeName);
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");

        // 2016及以后的版本没有JLDW
        if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()) {
            writerStr(writer, "JLDW", "");
        }

        writerStr(writer, "JE", "0");

        // 2016及以后的版本除QTFYZC外不写“BZ”属性
        if ((config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) && !"QTFYZC".equals(nodeName)) {
            // For XML2016 and later, every record except QTFYZC closes here without BZ. Example:
            // ZLJZC under XML2016 ends after JE, while QTFYZC still gets BZ. Both paths call
            // endNode exactly once.
            writer.endNode();
            return;
        }

        writerStr(writer, "BZ", "");
        writer.endNode();
    }

    /**
     * write blank node: <JRG>
     *     					<JRGRG/>
     * 						<JRGCL/>
     * 						<JRGJX/>
     * 				</JRG>
     * @param writer
     */
    public static void writeBlankNode4JRG(HierarchicalStreamWriter writer) {
        // The three JRG children share one attribute layout and differ only in their node name.
        writer.startNode("JRG");
        writeBlankNode4JRGZC(writer, "JRGRG");
        writeBlankNode4JRGZC(writer, "JRGCL");
        writeBlankNode4JRGZC(writer, "JRGJX");
        writer.endNode();
    }

    public static void writeBlankNode4JRGZC(HierarchicalStreamWriter writer, String nodeName) {
        writer.startNode(nodeName);
        writerStr(writer, "BH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "XJ", "0");
        writer.endNode();
    }

    /**
     * write blank node: <GF XH="" XMMC="" JSJC="" FL="0" JE="0">
     * 						<GFXM XH="" XMMC="" JSJC="" FL="0" JE="0"/>
     * 					</GF>
     * @param writer
     */
    public static void writeBlankNode4GF(HierarchicalStreamWriter writer, ConvertConfig config) {
        // The attributes for GF itself go in before the GFXM/GFSJXM child is opened.
        writer.startNode("GF");
        writeBlankAttr4FY(writer);

        writeBlankNode4GFXM(writer, config); // <GFXM>
        writer.endNode();
    }

    public static void writeBlankNode4GFXM(HierarchicalStreamWriter writer, ConvertConfig config) { // <GFXM>
        String gfxmNodeName = "GFXM";

        // From XML2016 on this child is GFSJXM, the same name that writeBlankNode4SJ uses for its
        // child in those versions.
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) { // 2016版本修改
            gfxmNodeName = "GFSJXM";
        }

        writer.startNode(gfxmNodeName);
        writeBlankAttr4FY(writer);
        writer.endNode();
    }

    /**
     * write blank node: <SJ XH="" XMMC="" JSJC="" FL="0" JE="0">
     * 					<GFSJXM XH="" XMMC="" JSJC="" FL="0" JE="0"/> (2016)
     * 					</SJ>
     * @param writer
     */
    public static void writeBlankNode4SJ(HierarchicalStreamWriter writer, ConvertConfig config) {
        // SJ always carries the FY attributes. It gets a nested GFSJXM child only for XML2016 and
        // later, and before that it is a leaf.
        writer.startNode("SJ");
        writeBlankAttr4FY(writer);

        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) { // 2016版本修改
            writer.startNode("GFSJXM");
            writeBlankAttr4FY(writer);
            writer.endNode();
        }

        writer.endNode();
    }

    /**
     * write blank attributes: XH="" XMMC="" JSJC="" FL="0" JE="0"
     * @param writer
     */
    public static void writeBlankAttr4FY(HierarchicalStreamWriter writer) {
        // Only attributes are written here, with no node of their own. Callers open the node first
        // and add any children afterwards.
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JSJC", "");
        writerStr(writer, "FL", "0");   //预计取费费率（%）
        writerStr(writer, "JE", "0");
    }

    /**
     * write blank node: <FY XH="" XMMC="" JSS="" JSJC="0" FL="0" JE="0" >
     * @param writer
     */
    public static void writeBlankAttr16Guid4FY(HierarchicalStreamWriter writer) {
        // JSJC goes through writerDec at zero decimals, while the other defaults are literal
        // strings.
        writerStr(writer, "XH", "");
        writerStr(writer, "XMMC", "");
        writerStr(writer, "JSS", "");
        writerDec(writer, "JSJC", 0.0, 0);
        writerStr(writer, "FL", "0");   //预计取费费率（%）
        writerStr(writer, "JE", "0");
    }

    /**
     * 对double类型的数字写到XML流中时，根据指定小数位取位，指定小数位负数取绝对值
     */
    protected static void writerDec(HierarchicalStreamWriter writer, String name, double value, int dec) {
        // A negative dec is made positive, so dec −2 rounds to 2 places. Because the value is a
        // primitive, no null check is needed here, unlike writerStr.
        writer.addAttribute(name, FormatUtil.roundDecimal(value, Math.abs(dec)));
    }

    /**
     * write blank node: <YSJG>
     *     					<RG/>
     * 						<CL/>
     * 						<JX/>
     * 					    <SB/>
     * 					</YSJG>
     * @param writer
     */
    public static void writeBlankNode4YSJG(HierarchicalStreamWriter writer) {
        // YSJG always ends DWGC, and it gets four empty children.
        writer.startNode("YSJG");
        writeNode(writer, "RG");
        writeNode(writer, "CL");
        writeNode(writer, "JX");
        writeNode(writer, "SB");
        writer.endNode();
    }

    /**
     * Works like getListStringValue, but first breaks each item on "\r\n" so every line becomes
     * its own joined entry. Example: ["a\r\nb","c"] with ";" builds ";a;b;c" and returns "a;b;c".
     */
    public static String getFeatureValue(List<String> strings, String separatestring) {
        if ((strings == null) || strings.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String separate = separatestring.trim();
        for (String str : strings) {
            // Only CRLF splits an item; a lone "\n" leaves the item whole.
            String[] split = str.split("\r\n");

            if (split.length > 1) {
                for (String s : split) {
                    if (!StringUtil.isStringEmptyOrNull(separate)) {
                        sb.append(separate);
                    }
                    sb.append(s);
                }

                continue;
            }

            if (!StringUtil.isStringEmptyOrNull(separate)) {
                sb.append(separate);
            }
            sb.append(str);
        }
        // Removes the separator that was placed before the first entry, which works because every
        // entry, split or not, was prefixed the same way.
        if (!StringUtil.isStringEmptyOrNull(separate)) {
            sb.delete(0, separate.length());
        }

        return sb.toString();
    }

    /**
     * Returns a new empty list when the input is null or empty according to
     * StringUtil.isStringEmptyOrNull.
     */
    public static List<String> splitFeatureString(String splitvalue, String separatestring) {
        List<String> strings = new ArrayList<String>();
        if (StringUtil.isStringEmptyOrNull(splitvalue)) {
            return strings;
        }

        // The separator is a regular expression here too. Unlike splitListString, empty pieces
        // between separators are kept: "a;;b" on ";" gives [a, "", b]. Trailing empty pieces are
        // still dropped by String.split.
        String[] splitstrings = splitvalue.split(separatestring);
        for (String value : splitstrings) {
            if (value == null) {
                continue;
            }

            strings.add(value);
        }

        return strings;
    }

    /**
     * 创建主要材料设备节点
     * @param writer
     */
    public static void writeBlankZYCLSB(HierarchicalStreamWriter writer) {
        // The block is made of two empty children, ZYCL and ZYSB, written inside ZYCLSB.
        writer.startNode("ZYCLSB");
        writer.startNode("ZYCL");
        writer.endNode();

        writer.startNode("ZYSB");
        writer.endNode();

        writer.endNode();
    }
}
