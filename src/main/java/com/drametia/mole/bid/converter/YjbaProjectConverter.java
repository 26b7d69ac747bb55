/*
 * Converts a Project to and from a bid XML document through XStream. marshal points the global
 * PrintCons.costItem at the project while it writes the header attributes, BZLB, the GCMS survey,
 * a GCXMZJ summary with one FYXM row per sub project, and then one DXGC node per sub project; a
 * project with no children gets blank placeholder nodes instead. unmarshal fills the project
 * already open in BidProjectHelper.bidprojectCtrl rather than creating one. It lifts the locks,
 * reads the GCMS and DXGC nodes, recalculates, and then either relocks the listing or applies the
 * control logic. The summary figures add up only those unit projects whose ZYLB matches the
 * configured export category.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import org.eclipse.core.internal.preferences.Base64;

public class YjbaProjectConverter extends BidAbstractConverter implements Converter {
    /**
     * Supplies the XML type, the export category and the export flags that both marshal and
     * unmarshal read; marshal also changes its export-listing flag.
     */
    private ConvertConfig config;

    //获取与接口不一致的特殊版本号
    private String getXMLVersion() {
        // XML2016 reports the version held by its enum constant; XML2011_v1_2 is written as "1.2"
        // and every other type as "1.1".
        XML_TYPE xmlType = config.getXmlType();
        if (xmlType == XML_TYPE.XML2016) {
            return xmlType.getVersion();
        }
        return xmlType == XML_TYPE.XML2011_v1_2 ? "1.2" : "1.1";
    }

    public YjbaProjectConverter(ConvertConfig config) {
        this.config = config;
    }

    @Override
    protected String[] getProperties() {
        return null;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Project project = (Project) source;
        // The previous global cost item is saved so that it can be put back at the end of marshal.
        // While the nested writes run, PrintCons.costItem refers to this project.
        Object oldCostItem = PrintCons.costItem;
        PrintCons.costItem = project;
        int dec = -2;

        writer.addAttribute("WJMC", config.getXmlType().getTitle());
        writer.addAttribute("Ver", getXMLVersion());

        // Export-listing is set to false on the shared config just before the check below, so the
        // summary rows come from writeSubProjectMx totals. The flag is still false on config after
        // marshal returns.
        config.setExportListing(false); // 浙江验审标，清单为空。
        writerStr(writer, "BZLB", config.getBzlb());

        /************************ 获取主项信息 ************************/
        writeObj(context, writer, "GCMS", project.getSurvey());

        List<BaseItem> items = project.getChildren();
        // A null or empty child list skips both the summary loop and the DXGC loop and hands over
        // to the blank-node writers in BidConverterUtil.
        if ((items != null && !items.isEmpty())) {
            if (config.isExportListing()) {
                writer.startNode("GCXMZJ");
                for (int i = 0; i <= items.size() - 1; i++) {
                    SubProject subproject = (SubProject) items.get(i);

                    writer.startNode("FYXM");
                    writerStr(writer, "XH", String.valueOf(i + 1));
                    writerStr(writer, "XMMC", subproject.getName());
                    writerStr(writer, "FL", "0");
                    writerStr(writer, "JE", "0");
                    writerStr(writer, "JSBF", "");
                    writerStr(writer, "AQWMF", "0");
                    writerStr(writer, "GF", "0");
                    writer.endNode();
                }
                writer.endNode();
            } else {
                writer.startNode("GCXMZJ");
                for (int i = 0; i <= items.size() - 1; i++) {
                    SubProject subproject = (SubProject) items.get(i);

                    writer.startNode("FYXM");
                    writeSubProjectMx(writer, dec, i, subproject, project.getProjectParam());
                    writer.endNode();
                }
                writer.endNode();
            }

            // DXGC nodes come after the whole summary, in the same child order, and each one is
            // written through writeObj with the marshalling context.
            for (BaseItem item : items) {
                writeObj(context, writer, "DXGC", (SubProject) item);
            }
        } else {
            BidConverterUtil.writeBlankNode4GCXMZJ(writer);
            BidConverterUtil.writeBlankNode4DXGC(writer, config, project.isQuotaPricingType());
        }
        PrintCons.costItem = oldCostItem;
        MaterialCodeMapService.closeCodeMap("FJXMLCodeMap.db");
    }

    protected void writeSubProjectMx(HierarchicalStreamWriter writer, int dec, int sNo, SubProject subproject,
                                     IProjectParam projectParam) {
        List<Double> exportValues = null;
        // FBJ export takes its amounts from the FBJHJ result values; otherwise the bid cost-item
        // totals are used. Both return [JE, AQWMF, GF] in that order, and the get(0..2) calls
        // below rely on this order.
        if (config.isExportFBJ()) {
            exportValues = getFBJExportValues(subproject.getChildren(), projectParam, config.getExptZylb());
        } else {
            // 浙江扩展要求按专业汇总金额
            exportValues = getExportValues(subproject.getChildren(), projectParam, config.getExptZylb());
        }

        // Rows are numbered from sNo + 1, so index 0 is written as XH 1; JE uses dec as its
        // precision, while AQWMF and GF pass 0.
        writerStr(writer, "XH", String.valueOf(sNo + 1));
        writerStr(writer, "XMMC", subproject.getName());
        writerStr(writer, "FL", "0");
        writerDec(writer, "JE", exportValues.get(0), dec);
        writerStr(writer, "JSBF", "");
        writerDec(writer, "AQWMF", exportValues.get(1), 0);
        writerDec(writer, "GF", exportValues.get(2), 0);
    }

    public List<Double> getExportValues(List<BaseItem> unitProjects, IProjectParam projectParam, String zylb) {
        // A null or empty list gives three zeros, so callers can read indexes 0 to 2 without any
        // checks.
        if (CollectionUtil.isEmpty(unitProjects)) {
            return CollectionUtil.createList(0d, 0d, 0d);
        }

        double total = 0d;
        double aqwmf = 0d;
        double gf = 0d;
        for (BaseItem bItem : unitProjects) {
            if (!(bItem instanceof UnitProject)) {
                continue;
            }
            UnitProject unit = (UnitProject) bItem;
            String uZylb = YjbaSubProjectConvert.getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
                int totalDec = projectParam.getPrecision(unit, "Total");
                // Each unit's total is rounded to that unit's Total precision before it is added,
                // while GF and AQWMF are added unrounded. For example, totals of 10.004 and 5.006
                // at precision 2 add up as 10.00 + 5.01 = 15.01.
                total += FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unit), totalDec);
                gf += CostItemUtil.getBidCostItemGFTotal(unit);
                aqwmf += getAQWMF(unit);
            }
        }
        return CollectionUtil.createList(total, aqwmf, gf);
    }

    /**
     * Uses the same filter and rounding as getExportValues, but JE adds up each unit's FBJHJ
     * result value, and GF and AQWMF come from the FBJ helpers.
     */
    public List<Double> getFBJExportValues(List<BaseItem> unitProjects, IProjectParam projectParam, String zylb) {
        if (CollectionUtil.isEmpty(unitProjects)) {
            return CollectionUtil.createList(0d, 0d, 0d);
        }

        double total = 0d;
        double aqwmf = 0d;
        double gf = 0d;
        for (BaseItem bItem : unitProjects) {
            if (!(bItem instanceof UnitProject)) {
                continue;
            }
            UnitProject unit = (UnitProject) bItem;
            String uZylb = YjbaSubProjectConvert.getZYLB(unit, config);
            if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
                int totalDec = projectParam.getPrecision(unit, "Total");
                total += FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()), totalDec);
                gf += getFBJGF(unit);
                aqwmf += getFBJAQWMF(unit);
            }
        }
        return CollectionUtil.createList(total, aqwmf, gf);
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Reads into the project currently open in the bid controller; when no project is open,
        // null is returned and nothing is read.
        Project project = BidProjectHelper.bidprojectCtrl.getProject();
        if (project == null)
            return project;

        //先解除清单锁定
        setListingLock(project, false);
        project.getProjectParam().setListingUsedUnitPre(false);
        boolean isListingQtyLock = project.isListingQtyLock();
        boolean isQuotaQtyLock = project.isQuotaQtyLock();
        project.setListingQtyLock(false);
        project.setQuotaQtyLock(false);
        // BZLB is read at the root, before any moveDown, so the pricing mode is set before any sub
        // project is converted.
        setInCtrlPriceMode(project, reader);

        String rootNodeName = reader.getNodeName();
        // For a XiangMuInfo root, the reader steps into its first child and reads that child's
        // GCMS and DXGC nodes. A GCZJWJ root is read directly. Any other root reads nothing but is
        // still recalculated below.
        if ("XiangMuInfo".equalsIgnoreCase(rootNodeName)) {
            reader.moveDown();
            readXMLInfo(reader, context, project);
            reader.moveUp();
        } else if ("GCZJWJ".equalsIgnoreCase(rootNodeName)) {
            readXMLInfo(reader, context, project);
        }
        // Quantities and totals are recalculated only after every node has been read, while both
        // quantity locks are still off; the saved lock flags are written back afterwards.
        project.reCalcAllQty();
        project.calc();
        project.setListingQtyLock(isListingQtyLock);
        project.setQuotaQtyLock(isQuotaQtyLock);

        //验审标逻辑
        if (CostQuotaUtil.is17CostQuota(project) && project.isInModel()) {
            CostControlNBidUtil.changeLogic(project, true);
        } else {
            setListingLock(project, true);
        }
        return project;
    }

    private void setListingLock(Project project, boolean lock) {
        project.setListingCodeLock(lock);
        project.setListingNameLock(lock);
        project.setListingFeatureLock(lock);
        project.setListingQtyLock(lock);
        project.setListingUnitLock(lock);
        project.setListingOrderLock(lock);
    }

    private void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            // Children other than GCMS and DXGC are skipped, and the moveUp after each child keeps
            // the reader at this level. Each DXGC node goes to the SubProject conversion with the
            // project passed as its parent.
            if ("GCMS".equals(nodeName)) {
                setSurveyValue(reader, project.getSurvey());
            } else if ("DXGC".equals(nodeName)) {
                context.convertAnother(project, SubProject.class);
            }
            reader.moveUp();
        }
    }

    private void setInCtrlPriceMode(Project project, HierarchicalStreamReader reader) {
        // 若设置了控制价模式，自动切换当前工程的计价类型
        String bzlb = readStrValue(reader, "BZLB");
        // Only the exact value 招标控制价 switches the mode: 17-quota projects go into bidding and all
        // others into controlling. Any other value leaves the mode unchanged.
        if ("招标控制价".equals(bzlb)) {
            if (project.is17CostQuota()) {
                project.setInBiding(true);
            } else {
                project.setInControlling(true);
            }
        }

    }

    public boolean canConvert(Class type) {
        return Project.class.equals(type);
    }

    protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
        Project project = (Project) survey.getOwner();
        String stringvalue = reader.getAttribute("GCMC");
        // The project name is replaced only by a non-blank GCMC, but the 工程名称 survey item below
        // takes any value that is present, including a blank one.
        if (stringvalue != null && !"".equals(stringvalue.trim())) {
            project.setName(stringvalue);
        }
        // 读取工程名称
        setSurveyItemValue(survey, "工程名称", reader.getAttribute("GCMC"));

        SurveyItem sItem = survey.getItemByName("计价方式");
        // 计价类型含“定额”按定额计价处理，其余一律按清单计价处理
        stringvalue = reader.getAttribute("JJLX");
        // An absent JJLX, or any text without 定额, gives 清单计价.
        if (stringvalue != null && stringvalue.indexOf("定额") >= 0) {
            stringvalue = "定额计价";
        } else {
            stringvalue = "清单计价";
        }

        // 如果工程本身有计价类别了，则不会设置其自动填充方式
        if (sItem == null || sItem.getValue() == null || sItem.getValue().trim().length() == 0) {
            setSurveyItemValue(survey, "计价方式", stringvalue);
        }

        // Each item is set only when its attribute is present; when an attribute is absent, the
        // survey keeps its current value.
        setSurveyItemValue(survey, "编制人", reader.getAttribute("BZR"));
        setSurveyItemValue(survey, "复核人", reader.getAttribute("FHR"));
        setSurveyItemValue(survey, "核对人", reader.getAttribute("HDR"));
        setSurveyItemValue(survey, "编制日期", reader.getAttribute("BZRQ"));
        setSurveyItemValue(survey, "复核日期", reader.getAttribute("FHRQ"));
        setSurveyItemValue(survey, "核对日期", reader.getAttribute("HDRQ"));

        String nodeName = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            // FRDB is read under both JSDW and SGDW but is stored in different items: 招标人法人 under
            // JSDW and 投标人法人 under SGDW.
            if ("JSDW".equals(nodeName)) {
                setSurveyItemValue(survey, "招标人", reader.getAttribute("ZBR"));
                setSurveyItemValue(survey, "招标人法人", reader.getAttribute("FRDB"));
                setSurveyItemValue(survey, "中介机构", reader.getAttribute("ZJDW"));
                setSurveyItemValue(survey, "中介机构法人", reader.getAttribute("ZJFRDB"));
            } else if ("SGDW".equals(nodeName)) {
                setSurveyItemValue(survey, "投标人", reader.getAttribute("TBR"));
                setSurveyItemValue(survey, "承包人", reader.getAttribute("CBR"));
                setSurveyItemValue(survey, "投标人法人", reader.getAttribute("FRDB"));
            } else if ("ZSM".equals(nodeName)) {
                readZSM(reader, project);
            }
            reader.moveUp();
        }
    }

    protected void readZSM(HierarchicalStreamReader reader, Project project) {
        // 说明
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            // Blank NR nodes are ignored; when there are several non-blank NR nodes, the last one
            // sets the description.
            if ("NR".equals(nodeName) && !"".equals(reader.getValue().trim())) {
                String desc = reader.getValue();
                if (desc != null) {
                    try {
                        // The text is Base64-decoded using the platform default charset. If
                        // decoding throws, the stack trace is printed and the raw text goes on to
                        // the RTF conversion.
                        desc = new String(Base64.decode(desc.getBytes()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                project.setDescription(StringUtil.rtfToPlainText(desc));
            }
            reader.moveUp();
        }
    }

    protected void setSurveyItemValue(Survey survey, String name, String value) {
        // A blank name or a null value changes nothing; an empty string value is still stored.
        if (name == null || "".equals(name.trim()) || value == null)
            return;

        SurveyItem surveyitem = survey.getItemByName(name);
        try {
            if (surveyitem == null) {
                surveyitem = new SurveyItem();
                surveyitem.setName(name);
                surveyitem.setValue(value);
                survey.add(surveyitem);
            } else
                surveyitem.setValue(value);
        } catch (Exception e) {

            return;
        }
    }
}
