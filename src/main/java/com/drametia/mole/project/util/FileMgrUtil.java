/*
 * Opens a project archive into a ProjectDataModel and reads survey XML files. updateWorkSpace asks
 * ProjectZipUtil for the archive's Survey. If there is one, fillProjectDataMode copies named
 * survey items into the model. If not, the name comes from the file name. In both cases the file
 * name and path are then set from the file and the model is handed to add2WorkSpace. readSurvey
 * separately deserializes a Survey from XML with XStream, mapping short attribute names onto
 * SurveyItem fields.
 */
package com.drametia.mole.project.util;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 工程文件工具类
 */
public class FileMgrUtil {

    /**
     * 空实现
     * @param pdm
     * @throws RemoteBusinessException
     */
    public static void updatePrjContent(ProjectDataModel pdm) throws RemoteBusinessException{
    }

    /**
     * 空实现
     * @param genProDataModel
     * @throws RemoteBusinessException
     */
    public static void saveImportProject(ProjectDataModel genProDataModel) throws RemoteBusinessException{
        return;
    }

    /**
     * 空实现
     * @param genProDataModel
     * @throws RemoteBusinessException
     */
    public static void add2WorkSpace(ProjectDataModel genProDataModel)
            throws RemoteBusinessException {
    }


    /**
     * 空实现
     * @param genProDataModel
     * @throws RemoteBusinessException
     */
    public static void saveImportTemp(ProjectDataModel genProDataModel)
            throws RemoteBusinessException {
        return;
    }

    /**
     * 打开工程：解析文件信息填充工程数据模型，并添加至工作区
     * @param file
     * @param genPdm
     * @throws IOException
     */
    public static void updateWorkSpace(File file, ProjectDataModel genPdm)
            throws IOException {
        // parseZipInfo may return null, for example when the archive holds no survey; the else
        // branch then gives the model a name derived by FileUtil.getFileName with
        // FileExtension.FILE_EXTENSION.
        Survey genSurvay = ProjectZipUtil.parseZipInfo(file);
        if (genSurvay != null) {
            FileMgrUtil.fillProjectDataMode(genPdm, genSurvay);
        } else {
            genPdm.setFilePath(FileUtil.includeTrailingBackslash(file
                    .getParent()));
            genPdm.setFileName(file.getName());
            genPdm.setName(FileUtil.getFileName(file,
                            FileExtension.FILE_EXTENSION));
        }
        //设置文件路径
        genPdm.setFileName(file.getName());
        genPdm.setFilePath(FileUtil.includeTrailingBackslash(file.getParent()));
        //添加至工作区
        add2WorkSpace(genPdm);
        return;
    }

    /**
     * 空实现，始终返回null
     * @return
     */
    public static List<?> getPrjModels(){
        return null;
    }


    /**
     * 解析文件信息
     * @param genPdm
     * @param genSurvay
     */
    public static void fillProjectDataMode(ProjectDataModel genPdm,
                                           Survey genSurvay) {
        // A null survey leaves every field of the model untouched.
        if (genSurvay == null) {
            return;
        }
        // Each value is looked up by item name. For plain string fields a missing item writes "",
        // which overwrites any earlier model value rather than keeping it.
        SurveyItem mItem = genSurvay.getItemByName("工程名称");
        genPdm.setName(mItem == null ? "" : mItem.getValue());
        mItem = genSurvay.getItemByName("工程编号");
        genPdm.setCode(mItem == null ? "" : mItem.getValue());
        // The rule file name is changed only when the item exists; otherwise the model keeps its
        // previous value.
        mItem = genSurvay.getItemByName("费用定额");
        if (mItem != null) {
            String ruleVal = mItem.getValue();
            genPdm.setRuleFileName(mItem == null ? "" : ruleVal);
        }
        mItem = genSurvay.getItemByName("总造价");
        if (mItem != null) {
            String totalVal = mItem.getValue();
            // An empty or null total sets the price to 0, and a numeric one is parsed. For example
            // "12.5" gives 12.5, "" gives 0.0, and "abc" leaves the previous price in place.
            if (StringUtil.isStringEmptyOrNull(totalVal)) {
                genPdm.setTotalPrice(0D);
            } else if (NumberUtil.isDouble(totalVal)) {
                genPdm.setTotalPrice(Double.valueOf(totalVal));
            }
        }
        mItem = genSurvay.getItemByName("计价方式");
        genPdm.setCalcType(mItem == null ? "" : mItem.getValue());
        SurveyItem cTypeItem = genSurvay.getItemByName("编制类型");
        genPdm.setType(cTypeItem == null ? "" : cTypeItem.getValue());
        mItem = genSurvay.getItemByName("总造价");
        if (mItem != null) {
            if (NumberUtil.isDouble(mItem.getValue())) {
                genPdm.setTotalPrice(Double.valueOf(mItem.getValue()));
            }
        }

        mItem = genSurvay.getItemByName("密码");
        genPdm.setPassWord(mItem == null ? "" : mItem.getValue());
        mItem = genSurvay.getItemByName("地市");
        genPdm.setCity(mItem == null ? "" : mItem.getValue());
        mItem = genSurvay.getItemByName("区县");
        genPdm.setCounty(mItem == null ? "" : mItem.getValue());
        //价格文件
        mItem = genSurvay.getItemByName("综合价信息价");
        genPdm.setMonFileName(mItem == null ? "" : mItem.getValue());
        mItem = genSurvay.getItemByName("机械台班信息价");
        genPdm.setJxtb(mItem == null ? "" : mItem.getValue());
        //材料库
        mItem = genSurvay.getItemByName("材料库");
        genPdm.setMateDBName(mItem == null ? "" : mItem.getValue());
        //取费层次给默认值
        mItem = genSurvay.getItemByName("取费层次");
        // Unit-level costing is true only when the item's value equals "单位工程取费", ignoring case; a
        // missing item or any other value gives false.
        genPdm.setUnitCost(mItem == null ? false : "单位工程取费".equalsIgnoreCase(mItem.getValue()));
    }

    /**
     * Returns null when the file cannot be loaded, when its root object is not a Survey, or when
     * any exception is thrown during setup or parsing.
     */
    public static Survey readSurvey(String surveyPath){
        Survey genSurvey = null;
        try {
            XStream xStream = new XStream();
            // Uses a composite loader containing AtomPlugin's class loader, so XStream resolves
            // the aliased Survey classes through that loader.
            CompositeClassLoader clsLoader = new CompositeClassLoader();
            clsLoader.add(AtomPlugin.class.getClassLoader());
            xStream.setClassLoader(clsLoader);
            // Root elements named "Survey" and item elements named "SurItem" map to these classes.
            xStream.alias("Survey", Survey.class);
            xStream.alias("SurItem", SurveyItem.class);

            // These fields are read from XML attributes instead of child elements.
            xStream.useAttributeFor(SurveyItem.class, "level");
            xStream.useAttributeFor(SurveyItem.class, "name");
            xStream.useAttributeFor(SurveyItem.class, "value");
            xStream.useAttributeFor(SurveyItem.class, "editValue");
            xStream.useAttributeFor(SurveyItem.class, "classType");
            xStream.useAttributeFor(SurveyItem.class, "unit");
            xStream.useAttributeFor(SurveyItem.class, "readOnly");
            xStream.useAttributeFor(SurveyItem.class, "visible");
            xStream.useAttributeFor(SurveyItem.class, "system");
            xStream.useAttributeFor(SurveyItem.class, "addToSummary");

            // Maps the short names stored in the file onto fields; for example an element <SurItem
            // nm="x" val="1" ro="true"/> fills name, value and readOnly.
            xStream.aliasAttribute(Survey.class, "surveyItems", "surItems");
            xStream.aliasAttribute(SurveyItem.class, "level", "lvl");
            xStream.aliasAttribute(SurveyItem.class, "name", "nm");
            xStream.aliasAttribute(SurveyItem.class, "value", "val");
            xStream.aliasAttribute(SurveyItem.class, "editValue", "eVal");
            xStream.aliasAttribute(SurveyItem.class, "classType", "type");
            xStream.aliasAttribute(SurveyItem.class, "unit", "un");
            xStream.aliasAttribute(SurveyItem.class, "readOnly", "ro");
            xStream.aliasAttribute(SurveyItem.class, "visible", "vis");
            xStream.aliasAttribute(SurveyItem.class, "system", "sys");
            xStream.aliasAttribute(SurveyItem.class, "addToSummary", "add");

            Object obj = PersistentUtil.loadFromXML(xStream, new File(surveyPath));
            // Any other deserialized type is discarded, so callers only ever get a Survey or null.
            if(obj instanceof Survey){
                genSurvey = (Survey) obj;
            }
        }catch(Exception e){
        }
        return genSurvey;
    }
}
