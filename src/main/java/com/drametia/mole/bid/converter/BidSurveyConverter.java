/*
 * Writes a Survey as one XStream element for bid export: the summary fields are written on the
 * current node first, then come the child nodes JSDW, SGDW and ZSM. ZSM holds the Base64 project
 * description, a price-source list, a JJGD node and the GCTZ feature list. marshal drives the
 * whole output and calls several protected hooks for the specialty, the total, the totals block,
 * the preparer fields and the feature list, so subclasses can replace single parts. The shared
 * ConvertConfig decides which fields appear: its XML_TYPE constant gates the newer fields, and its
 * list type or budget type picks which totals are filled.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import org.eclipse.core.internal.preferences.Base64;

public class BidSurveyConverter extends BidAbstractConverter implements Converter {
    /**
     * Read on every marshal call for the option tables, the XML type and the list type, so it must
     * be set before marshalling; subclasses read it too.
     */
    protected ConvertConfig config;
    public BidSurveyConverter(ConvertConfig config) {
        this.config = config;
    }

    @Override
    protected String[] getProperties() {
        return null;
    }

    /**
     * Looks only at the first child of the project and at that child's first child. Only when that
     * grandchild is a UnitProject is its "单位工程类别" condition mapped through the "P2G_ZYLB" option
     * table; every other shape gives "".
     */
    protected String getZYLB(Project project) {
        if (!project.hasChildren()) {
            return "";
        }
        BaseItem baseItem = project.getItem(0);
        if (baseItem.hasChildren()) {
            baseItem = baseItem.getItem(0);
            if (baseItem instanceof UnitProject) {
                return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB",
                                              ((UnitProject)baseItem).getCondSet().getCondValue("单位工程类别"));
            }
        }

        return "";
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Survey survey = (Survey)source;
        writerStr(writer, "GCMC", SurveyUtil.getSurveyItemValue(survey, "工程名称"));
        writerStr(writer, "JJLX", BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_JJLX", SurveyUtil.getSurveyItemValue(survey, "计价方式")));
        Project project = (Project)survey.getOwner();
        String ZYLB = getZYLB(project);
        writerStr(writer, "ZYLB", ZYLB);
        writerDecStr(writer, "JZMJ", SurveyUtil.getSurveyItemValue(survey, "总建筑面积"));

        // getZZJ is overridable, so a subclass can compute the total differently while writeZJinfo
        // stays the same.
        String totalValue = getZZJ(survey);
        // writeZJinfo calls addAttribute directly, so it has to run before JSDW is started; that
        // way the totals belong to this element and not to a child.
        writeZJinfo(writer, survey, totalValue);

        writeBZRAndFHR(writer, survey);
        writerStr(writer, "HDR", SurveyUtil.getSurveyItemValue(survey, "核对人"));

        writerStr(writer, "BZRQ", SurveyUtil.getSurveyItemValue(survey, "编制日期"));
        writerStr(writer, "FHRQ", SurveyUtil.getSurveyItemValue(survey, "复核日期"));
        writerStr(writer, "HDRQ", SurveyUtil.getSurveyItemValue(survey, "核对日期"));

        writer.startNode("JSDW");
        writerStr(writer, "ZBR", SurveyUtil.getSurveyItemValue(survey, "招标人"));
        writerStr(writer, "FRDB", SurveyUtil.getSurveyItemValue(survey, "招标人法人"));
        // Relies on the declaration order of the XML_TYPE constants: FBR and FBRDB are written
        // only for XML2016 and every constant declared after it.
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            writerStr(writer, "FBR", SurveyUtil.getSurveyItemValue(survey, "发包人"));
            writerStr(writer, "FBRDB", SurveyUtil.getSurveyItemValue(survey, "发包人法人"));
        }
        writerStr(writer, "ZJDW", SurveyUtil.getSurveyItemValue(survey, "中介机构"));
        writerStr(writer, "ZJFRDB", SurveyUtil.getSurveyItemValue(survey, "中介机构法人"));
        writer.endNode();

        writer.startNode("SGDW");
        writerStr(writer, "TBR", SurveyUtil.getSurveyItemValue(survey, "投标人"));
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()) {
            writerStr(writer, "TBRDB", SurveyUtil.getSurveyItemValue(survey, "投标人法人"));
        }
        writerStr(writer, "CBR", SurveyUtil.getSurveyItemValue(survey, "承包人"));
        writerStr(writer, "FRDB", SurveyUtil.getSurveyItemValue(survey, "承包人法人"));
        writer.endNode();

        writer.startNode("ZSM");

        writer.startNode("NR");
        // The description is first passed through transDescriptionVariable. String.getBytes()
        // without a charset uses the platform default, so the Base64 text depends on the JVM's
        // encoding. NR is still opened and closed, but left empty, when there is no description.
        if (project != null && !"".equals(project.getDescription())) {
            String transDesc = project.transDescriptionVariable(project.getDescription());
            writer.setValue(new String(Base64.encode(transDesc.getBytes())));
        }
        writer.endNode();

        //价格信息
        if (project != null) {
            List<MonFile> monList = project.getMaterialList().getMpriceSrcs().getMonFileList();
            if (monList != null && !monList.isEmpty()) {
                writer.startNode("JGXX");
                // Numbering is 1-based because the counter is raised before it is written; two
                // price files give JGXXSY values 1 and 2, and BZ is always empty.
                int jgxxsy = 0;
                for (MonFile monFile : monList) {
                    writer.startNode("JGXXJL");
                    writerStr(writer, "JGXXMC", monFile.getName());
                    jgxxsy++;
                    writerStr(writer, "JGXXSY", String.valueOf(jgxxsy));
                    writerStr(writer, "BZ", "");
                    writer.endNode();
                }
                writer.endNode();
            }
            else {
                // A JGXX placeholder is still written when there are no price files, and the same
                // happens below when there is no project.
                BidConverterUtil.writeBlankNode4JGXX(writer);
            }
        }
        else {
            BidConverterUtil.writeBlankNode4JGXX(writer);
        }

        writeNode(writer, "JJGD");

        writer.startNode("GCTZ");
        writeTZXM(writer, survey);
        writer.endNode();

        writer.endNode();
    }

    /**
     * Fills the five total attributes so that only the ones matching the output kind carry
     * totalValue and the rest are "0". An explicit list type in the config wins; otherwise a
     * budget-type string picks the branch.
     */
    protected void writeZJinfo(HierarchicalStreamWriter writer, Survey survey, String totalValue) {
        ConvertConfig.BidListType bidListingType = config.getBidListingType();
        if (bidListingType != null) {
            // Maps the first three BidListType constants to cases 1 to 3 by declaration order.
            // Case 1 writes only zeros, case 2 fills ZBKZJ and GCZJ, and case 3 fills TBZJ and
            // GCZJ.
            switch(bidListingType.ordinal() + 1) {
                case 1:
                    writer.addAttribute("ZBKZJ", "0");
                    writer.addAttribute("TBZJ", "0");
                    writer.addAttribute("HTZJ", "0");
                    writer.addAttribute("JSZJ", "0");
                    writer.addAttribute("GCZJ", "0");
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
                // Any later constant writes no total attributes at all.
                default:
                    break;
            }
        }
        else {
            // The budget type comes from config.getBzlb(), and the survey item "编制类型" is read only
            // when that is null or empty. For example, "招标控制价" fills ZBKZJ and GCZJ with
            // totalValue and sets the rest to "0".
            String budgettype = config.getBzlb();
            if (StringUtil.isStringEmptyOrNull(budgettype)) {
                budgettype = SurveyUtil.getSurveyItemValue(survey,"编制类型");
            }
            if (budgettype.equals("工程量清单")) {
                writer.addAttribute("ZBKZJ", "0");
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writer.addAttribute("GCZJ", "0");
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
                // An unrecognised budget type still fills GCZJ with totalValue and sets the other
                // four to "0".
                writer.addAttribute("ZBKZJ", "0");
                writer.addAttribute("TBZJ", "0");
                writer.addAttribute("HTZJ", "0");
                writer.addAttribute("JSZJ", "0");
                writerDecStr(writer, "GCZJ", totalValue);
            }
        }
    }

    protected void writeBZRAndFHR(HierarchicalStreamWriter writer, Survey survey) {
        writerStr(writer, "BZR", getBZR(survey));
        writerStr(writer, "FHR", SurveyUtil.getSurveyItemValue(survey, "复核人"));

    }

    /**
     * For XML2016_v1_1 and later, "造价工程师" is preferred. "编制人" is used only when "造价工程师" is empty
     * and "编制人" is not; when both are empty, the "造价工程师" value is returned as it is.
     */
    protected String getBZR(Survey survey) {
        String bzr = SurveyUtil.getSurveyItemValue(survey, "编制人");
        if (config.getXmlType().ordinal() >= XML_TYPE.XML2016_v1_1.ordinal()) {
            String val = SurveyUtil.getSurveyItemValue(survey, "造价工程师");
            if (StringUtil.isStringEmptyOrNull(val) && !StringUtil.isStringEmptyOrNull(bzr)) {
                return bzr;
            }
            return val;
        }
        return bzr;
    }

    /**
     * Prefers "总造价(劳保费按招标)" and falls back to "总造价" only when the first is null or empty.
     */
    protected String getZZJ(Survey survey) {
        String totalvalue = SurveyUtil.getSurveyItemValue(survey,"总造价(劳保费按招标)");
        if (StringUtil.isStringEmptyOrNull(totalvalue)) {
            totalvalue = SurveyUtil.getSurveyItemValue(survey, "总造价");
        }
        return totalvalue;
    }

    /**
     * Writes a single fixed feature item: the name "结构类型", the content taken from the survey item
     * "结构质式", and TZSY always "1".
     */
    protected void writeTZXM(HierarchicalStreamWriter writer, Survey survey) {
        writer.startNode("TZXM");
        writerStr(writer, "TZMC", "结构类型");
        writerStr(writer, "TZNR", SurveyUtil.getSurveyItemValue(survey, "结构质式"));
        writerStr(writer, "TZSY", "1");
        writer.endNode();
    }

    /**
     * Export only: nothing is read back, and this always returns null.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return null;
    }

    /**
     * Exact class match, so subclasses of Survey are not picked up by this converter.
     */
    public boolean canConvert(Class type) {
        return Survey.class.equals(type);
    }
}
