/*
 * Imports project-level data into the project already held by the shared controller. Listing
 * locks, unit conversion and quantity locks are turned off for the duration of the import. A
 * GCZJWJ root is read directly, while a XiangMuInfo root is read one level down and only when the
 * SPEC_XML_ZHANGZHOU global flag is set. Inside, GCMS fills the survey and project totals, and
 * each DXGC is converted as a SubProject. Afterward the quantity locks get their saved values back
 * and the listing lock is switched on.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintProjectConverter extends XMLProjectConverter {

    public BidPrintProjectConverter(ConvertConfig config) {
        super(config);
    }


    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // With no project in the controller, nothing is read and null is returned.
        Project project = BidProjectHelper.bidprojectCtrl.getProject();
        if (project != null) {
            //设置清单定额不锁定
            setListingLock(project, false);
            //不使用计价单位转换
            project.getProjectParam().setListingUsedUnitPre(false);

            // The quantity-lock states are saved so they can be restored once the import finishes,
            // whatever they were before.
            boolean isListingQtyLock = project.isListingQtyLock();
            boolean isQuotaQtyLock = project.isQuotaQtyLock();
            //这里只要在导入过程中设置工程量请况机械不锁定
            project.setListingQtyLock(false);
            project.setQuotaQtyLock(false);
            //设置计价导入 还是 控制价导入
            setInCtrlPriceMode(project, reader);
            // The root name is compared ignoring case; a root that is neither name, or XiangMuInfo
            // without the flag, reads nothing, but the locks are still switched off and back on.
            String rootNodeName = reader.getNodeName();
            if ("XiangMuInfo".equalsIgnoreCase(rootNodeName)) {
                boolean zhangzhou = GlobalParams.getParams().getBoolParam("SPEC_XML_ZHANGZHOU", false);
                if (zhangzhou) {
                    //这里需要往xml 子节点里移动一层
                    reader.moveDown();
                    readXMLInfo(reader, context, project);
                    reader.moveUp();
                }
            }
            else if ("GCZJWJ".equalsIgnoreCase(rootNodeName)) {
                readXMLInfo(reader, context, project);
            }

            // The quantity locks go back to their saved values, while the listing lock is set to
            // true no matter what it was before.
            project.setListingQtyLock(isListingQtyLock);
            project.setQuotaQtyLock(isQuotaQtyLock);
            //设置清单定额锁定
            setListingLock(project, true);
        }
        return project;
    }

    /**
     * Only GCMS and DXGC children are read; any other child is skipped.
     */
    @Override
    protected void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
        String nodeName = "";
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            nodeName = reader.getNodeName();
            //初始化工程总文件的字段
            if ("GCMS".equals(nodeName)) {//工程描述
                //加载工程信息
                setSurveyValue(reader, project.getSurvey());
            }
            //单项工程
            else if ("DXGC".equals(nodeName)) {
                //加载工程信息
                context.convertAnother(project, SubProject.class);
            }
            reader.moveUp();
        }
    }

    /**
     * The survey must be owned by a Project, because the owner is cast so it can set the name and
     * totals.
     */
    @Override
    protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
        Project project = (Project) survey.getOwner();
        String stringvalue = readStrValue(reader, "GCMC");
        if (stringvalue != null && !"".equals(stringvalue.trim())) {

            // A blank or whitespace-only GCMC keeps the existing project name, but it is still
            // written to the survey item.
            project.setName(stringvalue);
        }
        setSurveyItemValue(survey, "工程名称", stringvalue);

        SurveyItem sItem = survey.getItemByName("计价方式");
        stringvalue = readStrValue(reader, "JJLX");
        // Any JJLX containing "定额", such as "定额计价模式", becomes "定额计价"; anything else, including a
        // missing value, becomes "清单计价".
        if (stringvalue != null && stringvalue.indexOf("定额") >= 0) {
            stringvalue = "定额计价";
        } else {
            stringvalue = "清单计价";
        }

        // The pricing mode is filled only when the survey item is missing or blank, so an existing
        // value wins.
        if (sItem == null || sItem.getValue() == null || sItem.getValue().trim().length() == 0) {
            setSurveyItemValue(survey, "计价方式", stringvalue);
        }

        setSurveyItemValue(survey, "编制人", readStrValue(reader, "BZR"));
        setSurveyItemValue(survey, "复核人", readStrValue(reader, "FHR"));
        setSurveyItemValue(survey, "核对人", readStrValue(reader, "HDR"));
        setSurveyItemValue(survey, "编制日期", readStrValue(reader, "BZRQ"));
        setSurveyItemValue(survey, "复核日期", readStrValue(reader, "FHRQ"));
        setSurveyItemValue(survey, "核对日期", readStrValue(reader, "HDRQ"));
        setSurveyItemValue(survey, "造价工程师", readStrValue(reader, "BZR"));

        // GCZJ is read three times: as text for the survey item, and as a number for both the
        // "ALL" result value and the project total.
        String total = readStrValue(reader, "GCZJ");
        setSurveyItemValue(survey, "总造价", total);
        project.getResultValueSet().setValue("ALL", readDecValue(reader, "GCZJ"));
        project.setTotal(readDecValue(reader, "GCZJ"));

        String nodeName = "";
        // Party and document details come from child nodes: JSDW for the tendering side, SGDW for
        // the bidding side and ZSM for the tender document. Other children are skipped.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            //招标人
            if ("JSDW".equals(nodeName)) {
                readJSDW(reader, survey);
                setSurveyItemValue(survey, "招标人法人", readStrValue(reader, "FRDB"));
                setSurveyItemValue(survey, "中介机构", readStrValue(reader, "ZJDW"));
                setSurveyItemValue(survey, "中介机构", readStrValue(reader, "ZJDW"));
                setSurveyItemValue(survey, "中介机构法人", readStrValue(reader, "ZJFRDB"));
                setSurveyItemValue(survey, "工程造价咨询人", readStrValue(reader, "ZJDW"));
                setSurveyItemValue(survey, "工程造价咨询人法人", readStrValue(reader, "ZJFRDB"));
            }
            //投标人
            else if ("SGDW".equals(nodeName)) {
                readSGDW(reader, survey);
                setSurveyItemValue(survey, "承包人法人", readStrValue(reader, "FRDB"));
            }
            //招标文件
            else if ("ZSM".equals(nodeName)) {
                readZSM(reader, project);
            }
            reader.moveUp();
        }
    }


    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
