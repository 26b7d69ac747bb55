/*
 * Turns a Project into a flat, ordered list of GDTZGLDataModel rows for a report. It walks sub
 * projects, then unit projects, then each unit project's cost sections and listings, and gives
 * each row a dotted WBS number built from its parent's number. For every unit project, the
 * equipment purchase amounts are first computed into instance fields. The installation section is
 * then emitted with those amounts subtracted from the unit totals, and the equipment section is
 * emitted last from the same fields. The fields reportHelp, quotaPre, hasJGTJJJ, SBF, SBJGTJJJ,
 * SBSJ and SBGZF carry state between these private calls, so the per-unit steps must run in the
 * order createItemsByUnitProject uses, and one instance must not fill two reports at once.
 * getParamaters supplies the report's named parameter map.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.extend.sumcost.FlatSumCost;
import com.drametia.atom.cost.extend.sumcost.FlatSumCostItem;
import com.drametia.mole.reportctrl.datasource.help.GDTZGLUtil;
import com.drametia.mole.reportctrl.model.GDTZGLDataModel;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row source for the report. A call to getDSCollection recreates the helper and the quota
 * precision, but it does not reset the SB fields. Those are rewritten by initSBValue and
 * createAZGC for each unit project before they are read.
 */
public class GDTZGLSBDataSource implements IReportFillData
{
    /**
     * Decimal precision for quota prices, read from the project parameters in getDSCollection. It
     * is used only by createModelByQuota when rounding price and total.
     */
    private int quotaPre = 0;
    
    /**
     * Helper recreated on each getDSCollection call. initSBValue, createQTDetail and createCSTotal
     * read cost tables through it, so it must be set before any of them runs.
     */
    private ReportHelpDataSource reportHelp;
    
    /**
     * True when the current unit project has a JGTJJJQY value. createAZGC sets it, and createSB
     * and createItmsBySJ read it afterwards. It therefore decides whether a JGTJJJ row appears in
     * both sections and which number and display code the tax rows get.
     */
    private boolean hasJGTJJJ = false;
    
    /**
     * Sum of SBF, SBJGTJJJ and SBSJ, each first rounded by formatNumToPrecision. createAZGCFee
     * subtracts it from the unit total ZJHZQY, and it is shown as the equipment section header.
     */
    private double SBGZF = 0;
    
    /**
     * The unit project's FJGSBFHJ value, or 0 when that value is missing. It is the base from
     * which SBJGTJJJ and SBSJ are derived.
     */
    private double SBF = 0;
    
    /**
     * SBF times the JGTJJJQY rate divided by 100, or 0 when the cost table has no JGTJJJQY row.
     * createItmsByJGTJJJ subtracts it from the unit's JGTJJJQY.
     */
    private double SBJGTJJJ = 0;
    
    /**
     * (SBF + SBJGTJJJ) times the SJQY rate divided by 100. createItmsBySJ subtracts it from the
     * unit's SJQY.
     */
    private double SBSJ = 0;
    
    @Override
    public Collection<?> getDSCollection(Object data, ReportConfig config)
    {
        // A fresh helper for every call, so cost tables from an earlier report fill are not
        // reused.
        reportHelp = new ReportHelpDataSource();
        if (data instanceof Project) 
        {
            List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
            Project project = (Project)data;
            // The Quota "Price" precision is looked up once per project and kept for every quota
            // row of this fill.
            quotaPre = project.getProjectParam().getPrecision(new Quota(), "Price");
            List<SubProject> subProjects = project.getChildrenByClass(SubProject.class);
            // No sub projects gives an empty list; null is returned only for input that is not a
            // Project.
            if(CollectionUtil.isEmpty(subProjects))
            {
                return items;
            }
            // Numbers count only sub projects that pass GDTZGLUtil.isAddItem, and the
            // post-increment passes the current number before advancing it. With three sub
            // projects where the second is filtered out, the rows get "1" and "2". A sub project
            // that passes but has no unit projects still uses up a number while adding no rows.
            int subProjectSno = 1;
            for (SubProject subProject : subProjects) {
                if(!GDTZGLUtil.isAddItem(subProject))
                {
                    continue;
                }
                items.addAll(createItemsBySubProject(subProject, subProjectSno++ + ""));
            }
            return items;
        }
        // Any input other than a Project yields null rather than an empty list.
        return null;
    }
    
    private List<GDTZGLDataModel> createItemsBySubProject(SubProject subProject, String subProjectSno) 
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        List<UnitProject> unitProjects = subProject.getChildrenByClass(UnitProject.class);
        // Without unit projects, the sub project's own header row is not emitted either.
        if(CollectionUtil.isEmpty(unitProjects))
        {
            return items;
        }
        // The header goes in first so it precedes its unit project rows in the flat list.
        items.add(createItemBySubProject(subProject, subProjectSno)); // 添加单项工程序号
        int sno = 1;
        for (UnitProject unitProject : unitProjects)
        {
            if(!GDTZGLUtil.isAddItem(unitProject))
            {
                continue;
            }
            // Unit numbers append a counter to the sub project number, for example "2.1" and
            // "2.2". sno advances only for unit projects that pass the filter, so skipped ones
            // leave no gap.
            String unitProjectSno = String.format("%s.%d", subProjectSno, sno);
            sno ++ ;
            items.addAll(createItemsByUnitProject(unitProject, unitProjectSno));
        }
        return items;
    }
    
    /**
     * Builds the sub project header row. WBS code and display code are both the sequence number,
     * and the total is the sub project's ZJHZQY formatted with formatNum2String, or the string "0"
     * when that value is missing.
     */
    private GDTZGLDataModel createItemBySubProject(SubProject subProject, String subProjectSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(subProjectSno);
        model.setDisCode(subProjectSno);
        model.setName(subProject.getName());
        
        Double qyTotal = subProject.getValueByName("ZJHZQY");
        if(qyTotal != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2String(qyTotal));
        }
        else
        {
            model.setTotal("0");
        }
        return model;
    }

    /**
     * Emits a unit project's rows in a fixed order: the unit header, the installation section at
     * "<unit>.1", then the equipment section at "<unit>.2". All rows are appended to one list that
     * the caller concatenates.
     */
    private List<GDTZGLDataModel> createItemsByUnitProject(UnitProject unitProject, String unitProjectSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        items.add(createItemByUnitProject(unitProject, unitProjectSno)); // 创建单位工程序号
        
        // Must run before createAZGC, because createAZGCFee, createItmsByJGTJJJ and createItmsBySJ
        // subtract the SB values computed here. Running it later would subtract the previous unit
        // project's amounts.
        initSBValue(unitProject); 
        // 创建单元工程序号下的子序号 -- 安装工程
        String azgcSno = String.format("%s.%d", unitProjectSno, 1);
        // createAZGC also sets hasJGTJJJ for this unit project, and createSB reads that flag, so
        // these two calls cannot be swapped.
        createAZGC(unitProject, azgcSno, items);
        // 创建设备序号下的子序号 -- 设备
        String sbSno = String.format("%s.%d", unitProjectSno, 2);
        // The equipment section rows read only the SB fields and hasJGTJJJ prepared above, plus
        // the unit's equipment list.
        createSB(unitProject, sbSno, items);
        return items;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 先获取设备购置费类值
     * @param unitProject
     ***********************************************************************************************************************************************************************************/
    private void initSBValue(UnitProject unitProject)
    {
        // A missing equipment base counts as 0 so the products below stay defined. SBJGTJJJ is
        // reset to 0 for a similar reason: if this unit's cost table has no JGTJJJQY row, the
        // previous unit project's value must not remain.
        Double fjgsbf = unitProject.getValueByName("FJGSBFHJ");
        if(fjgsbf == null)
        {
            SBF = 0;
        }
        else
        {
            SBF = fjgsbf;
        }
        SBJGTJJJ = 0;
        
        // Scans the unit's ZJHZ cost rows, as returned by reportHelp for the given literal, for
        // two codes. JGTJJJQY supplies the rate for SBJGTJJJ, and SJQY supplies sjqyRate. Rates
        // are divided by 100, so a rate of 2 takes 2/100 of the base. Rows that are not CostTabSum
        // are ignored.
        List<BaseItem> ZJHZTable = reportHelp.getUnitCostSumTabWithOutTotal("ZJHZ", "按招标规定", unitProject);
        double sjqyRate = 0;
        if(!CollectionUtil.isEmpty(ZJHZTable))
        {
            boolean isFindJGTJJJ = false;
            boolean isFindSJ = false;
            for (BaseItem baseItem : ZJHZTable) 
            {
                if (!(baseItem instanceof CostTabSum))
                {
                    continue;
                }
                CostTabSum costTabSum = (CostTabSum) baseItem;
                // The continue after a JGTJJJQY row skips the break check. The loop therefore
                // stops early only on a later row once both codes have been seen; otherwise it
                // runs to the end, which yields the same values.
                if("JGTJJJQY".equals(costTabSum.getCode()))
                {
                    SBJGTJJJ = SBF * costTabSum.getRate() / 100;
                    isFindJGTJJJ = true;
                    continue;
                }
                else if("SJQY".equals(costTabSum.getCode()))
                {
                    sjqyRate = costTabSum.getRate();
                    isFindSJ = true;
                }
                if(isFindJGTJJJ && isFindSJ)
                {
                    break;
                }
            }
        }
        // Worked example: SBF 1000, JGTJJJQY rate 2 and SJQY rate 9 give SBJGTJJJ 20 and SBSJ
        // (1000 + 20) * 9 / 100 = 91.8. Without an SJQY row the rate stays 0 and SBSJ is 0.
        SBSJ = (SBF + SBJGTJJJ) * sjqyRate / 100;
        // Each part is rounded by formatNumToPrecision with precision -2 before the addition, so
        // SBGZF is the sum of the rounded parts, not a rounded sum. The unrounded SBF, SBJGTJJJ
        // and SBSJ stay in their fields for their own rows and for the subtractions elsewhere.
        double sbf = SummaryScriptletSource.formatNumToPrecision(SBF, -2);
        double sbfgtjjj = SummaryScriptletSource.formatNumToPrecision(SBJGTJJJ, -2);
        double sbsj = SummaryScriptletSource.formatNumToPrecision(SBSJ, -2);
        SBGZF = sbf+sbfgtjjj+sbsj;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建设备
     * @return: void
     ***********************************************************************************************************************************************************************************/
    private void createSB(UnitProject unitProject, String sbSno, List<GDTZGLDataModel> items)
    {
        items.add(createItemBySBGZF(sbSno)); // 创建设备购置费 
        
        String sbfSno = String.format("%s.%d", sbSno, 1);
        items.add(createItemBySBF(sbfSno)); // 创建设备费
        
        // Equipment rows are numbered in the collection's iteration order starting at 1. An empty
        // or missing collection leaves only the SBF row under "<sb>.1".
        Collection<EquipModel> YGSBItems = GDTZGLUtil.getYGSBEquipmentsList(unitProject); // 设备列表
        if(!CollectionUtil.isEmpty(YGSBItems))
        {
            int sno = 1;
            for (EquipModel equipModel : YGSBItems)
            {
                String singleSbSno = String.format("%s.%d", sbfSno, sno++);
                items.add(createItemBySingleSB(equipModel, singleSbSno)); // 创建设备明细
            }
        }
        
        // The counter starts at 2 because "<sb>.1" is taken by SBF. It moves to 3 for the tax row
        // only when the JGTJJJ row was added, which depends on hasJGTJJJ as set by createAZGC for
        // this same unit project.
        int sno = 2;
        if(hasJGTJJJ)
        {
            String sbjgtjjjSno = String.format("%s.%d", sbSno, sno++); 
            items.add(createItemBySBJGTJJJ(sbjgtjjjSno)); // 创建设备价格调节基金
        }
        String sbsjSno = String.format("%s.%d", sbSno, sno);
        items.add(createItemBySBSJ(sbsjSno)); // 创建设备税金
    }
    
    /**
     * One row per equipment item. The display code is the item's own code rather than its WBS
     * number. Only the total uses formatNum2StringIndec2; quantity and price use formatNum2String.
     */
    private GDTZGLDataModel createItemBySingleSB(EquipModel equipModel, String singleSbSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(singleSbSno);
        model.setDisCode(equipModel.getCode());
        model.setName(equipModel.getName());
        model.setFeature(equipModel.getSpec());
        model.setUnit(equipModel.getUnit());
        model.setQty(SummaryScriptletSource.formatNum2String(equipModel.getQty()));
        model.setPrice(SummaryScriptletSource.formatNum2String(equipModel.getPrice()));
        model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(equipModel.getTotalPrice()));
        model.setRemark(equipModel.getRemark());
        return model;
    }

    /**
     * This row and the JGTJJJ, SBF and SBGZF rows below show field values computed by initSBValue
     * rather than values read from the unit project. They are correct only after initSBValue has
     * run for the same unit project.
     */
    private GDTZGLDataModel createItemBySBSJ(String sbsjSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(sbsjSno);
        model.setDisCode(sbsjSno);
        model.setName("设备税金");
        model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(SBSJ));
        return model;
    }

    private GDTZGLDataModel createItemBySBJGTJJJ(String sbjgtjjjSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(sbjgtjjjSno);
        model.setDisCode(sbjgtjjjSno);
        model.setName("设备价格调节基金");
        // Shows the equipment share alone; the installation section's JGTJJJ row shows the unit
        // value minus this amount.
        model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(SBJGTJJJ));
        return model;
    }

    private GDTZGLDataModel createItemBySBF(String sbfSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(sbfSno);
        model.setDisCode(sbfSno);
        model.setName("设备费");
        // SBF is shown unrounded here, while SBGZF adds its rounded form.
        model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(SBF));
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建设备购置费
     * @param sbSno
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    public GDTZGLDataModel createItemBySBGZF(String sbSno)
    {
        // Public, yet its total is whatever SBGZF holds from the last initSBValue call, which is 0
        // before any call.
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(sbSno);
        model.setDisCode(sbSno);
        model.setName("设备购置费");
        model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(SBGZF));
        return model;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建安装工程(add到List中)  
     * @param unitProject
     * @param azgcSno
     * @param items
     * @return: void
     ***********************************************************************************************************************************************************************************/
    public void createAZGC( UnitProject unitProject, String azgcSno, List<GDTZGLDataModel> items)
    {
        // The flag depends on whether a JGTJJJQY value is present, not on its amount. A value of 0
        // still counts as present and adds the JGTJJJ rows here and in createSB.
        hasJGTJJJ = unitProject.getValueByName("JGTJJJQY") != null ? true : false;
        items.add(createAZGCFee(unitProject, azgcSno)); // 创建安装工程序号
        
        String specSno = String.format("%s.%d", azgcSno, 1);
        items.addAll(createItemsBySpecListing(unitProject, specSno)); // 创建分部分项清单
        
        String stepSno = String.format("%s.%d", azgcSno, 2);
        items.addAll(createItemsByStepCost(unitProject, stepSno));
        
        String qtSno = String.format("%s.%d", azgcSno, 3);
        items.addAll(createItemsByQTFee(unitProject, qtSno));
        
        String zanLieSno = String.format("%s.%d", azgcSno, 4);
        items.addAll(createItemsByZLJE(unitProject, zanLieSno));
        
        String gfSno = String.format("%s.%d", azgcSno, 5);
        items.addAll(createItmsByGF(unitProject, gfSno));
        
        // With hasJGTJJJ, the JGTJJJ section takes 6 and the tax section takes 7; without it, the
        // tax section takes 6. createItmsBySJ picks its display code "07" or "06" from the same
        // flag, so number and code stay aligned.
        int tempSno = 6;
        if(hasJGTJJJ)
        {
            String jtSno = String.format("%s.%d", azgcSno, tempSno++);
            items.addAll(createItmsByJGTJJJ(unitProject, jtSno));
        }
        
        String sjSno = String.format("%s.%d", azgcSno, tempSno);
        items.addAll(createItmsBySJ(unitProject, sjSno));
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建安装工程费
     * @param unitProject
     * @param azgcSno
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createAZGCFee(UnitProject unitProject, String azgcSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(azgcSno);
        model.setDisCode(azgcSno);
        model.setName("安装工程");
        
        // The installation total is the unit's ZJHZQY minus SBGZF, so the equipment purchase shown
        // in the equipment section is not counted twice. For example, ZJHZQY 50000 and SBGZF
        // 1111.8 give 48888.2. A missing ZJHZQY gives "0" and nothing is subtracted.
        Double qyTotal = unitProject.getValueByName("ZJHZQY");
        if(qyTotal != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(qyTotal-SBGZF));
        }
        else
        {
            model.setTotal("0");
        }
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建单元工程  
     * @param unitProject
     * @param unitProjectSno
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createItemByUnitProject(UnitProject unitProject, String unitProjectSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(unitProjectSno);
        model.setDisCode(unitProjectSno);
        model.setName(unitProject.getName());
        
        // Unlike the installation row, the unit header shows the full ZJHZQY, equipment included,
        // formatted with formatNum2String. A missing value gives "0".
        Double qyTotal = unitProject.getValueByName("ZJHZQY");
        if(qyTotal != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2String(qyTotal));
        }
        else
        {
            model.setTotal("0");
        }
        return model;
    }
    
    
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: createItmsBySJ(创建税金)  
     * @param unitProject
     * @param sjSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItmsBySJ(UnitProject unitProject, String sjSno)
    {
        // Returns a one-element list so createAZGC can append it the same way as the multi-row
        // sections.
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(sjSno);
        if(hasJGTJJJ)
        {
            model.setDisCode("07");
        }
        else
        {
            model.setDisCode("06");
        }
        model.setName("税金");
        
        // The tax shown here is the unit's SJQY minus the equipment tax SBSJ. For example, SJQY
        // 4500 and SBSJ 91.8 give 4408.2. When SJQY is missing, the total is left unset rather
        // than "0".
        Double value = unitProject.getValueByName("SJQY");
        if(value != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(value-SBSJ));
        }
        items.add(model);
        return items;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: createItmsByJGTJJJ(创建单元工程价格调节基金)  
     * @param unitProject
     * @param jtSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItmsByJGTJJJ(UnitProject unitProject, String jtSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(jtSno);
        // Display code "06" matches the sixth place this row always takes, since it is emitted
        // only when hasJGTJJJ is true.
        model.setDisCode("06");
        model.setName("价格调节基金");
        
        // The unit's JGTJJJQY minus the equipment share SBJGTJJJ; for example, 500 minus 20 gives
        // 480. This method runs only when hasJGTJJJ was true, meaning the value was present at the
        // flag check.
        Double value = unitProject.getValueByName("JGTJJJQY");
        if(value != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2StringIndec2(value-SBJGTJJJ));
        }
        items.add(model);
        return items;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: createItmsByGF(创建单元工程的规费)  
     * @param unitProject
     * @param gfSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItmsByGF(UnitProject unitProject, String gfSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(gfSno);
        model.setDisCode("05");
        model.setName("规费");
        
        // GFQY is shown as read, with no equipment share subtracted. A missing value leaves the
        // total unset.
        Double gfQy = unitProject.getValueByName("GFQY");
        if(gfQy != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2String(gfQy));
        }
        items.add(model);
        return items;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建暂列金额
     * @param unitProject
     * @param zanLieSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItemsByZLJE(UnitProject unitProject, String zanLieSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(zanLieSno);
        model.setDisCode("04");
        model.setName("暂列金额");
        
        // ZLJEHJ is shown as read. A missing value leaves the total unset.
        Double zlje = unitProject.getValueByName("ZLJEHJ");
        if(zlje != null)
        {
            model.setTotal(SummaryScriptletSource.formatNum2String(zlje));
        }
        items.add(model);
        return items;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建其他费用
     * @param unitProject
     * @param qtSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItemsByQTFee(UnitProject unitProject,
            String qtSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        // The subtotal row shares qtSno with the section, and the detail rows are numbered beneath
        // it.
        items.add(createQTTotal(unitProject, qtSno)); // 创建其他项目费小计
        
        items.addAll(createQTDetail(unitProject, qtSno)); // 创建其他费的详细
        return items;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建其他费的详细
     * @param unitProject
     * @param qtSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createQTDetail(UnitProject unitProject, String qtSno)
    {
        List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
        // Rows come from reportHelp's QT table. Only CostTabSum entries become rows, and only they
        // advance feeIndex, so detail numbers stay consecutive, for example "1.1.1.3.1" then
        // "1.1.1.3.2". An empty table yields no detail rows.
        List<BaseItem> costSumTabs = reportHelp.getNoLevelCostSumTab("QT", unitProject);
        if(CollectionUtil.isEmpty(costSumTabs))
        {
            return models;
        }
        int feeIndex = 1;
        for (BaseItem baseItem : costSumTabs)
        {
            if (!(baseItem instanceof CostTabSum))
            {
                continue;
            }
            CostTabSum costTab = (CostTabSum) baseItem;
            GDTZGLDataModel model = new GDTZGLDataModel();
            String feeWBS = String.format("%s.%d", qtSno, feeIndex++);
            model.setWBSCode(feeWBS);
            model.setDisCode(costTab.getSno());
            model.setName(costTab.getName());
            model.setUnit(costTab.getUnit());
            // Each fee is shown as quantity 1 with price equal to its total, so quantity times
            // price matches the total column. The display code is the cost tab's own sno.
            model.setQty("1");
            model.setPrice(SummaryScriptletSource.formatNum2String(costTab.getTotal()));
            model.setTotal(SummaryScriptletSource.formatNum2String(costTab.getTotal()));
            model.setRemark(CostItemUtil.getRemark(costTab));
            models.add(model);
        }
        return models;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 其他项目费小计
     * @param unitProject
     * @param qtSno
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createQTTotal(UnitProject unitProject, String qtSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(qtSno);
        model.setDisCode("03");
        model.setName("其他项目费");
        // The subtotal is the unit's QTHJ value as stored; it is not computed by adding the detail
        // rows that follow.
        model.setTotal(SummaryScriptletSource.formatNum2String(unitProject.getValueByName("QTHJ")));
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建措施项目
     * @param unitProject
     * @param stepSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItemsByStepCost(UnitProject unitProject, String stepSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        // Section layout for stepSno "S": the total at "S", the general measures subtotal at "S.1"
        // with details "S.1.n", and the special measures subtotal at "S.2" with listings "S.2.n".
        items.add(createCSTotal(unitProject, stepSno)); // 创建措施项目费合计
        
        String csFeeSno = String.format("%s.%d", stepSno, 1);
        items.addAll(createCSFeePart(unitProject, csFeeSno)); // 创建通用措施费
        
        String csListingSno = String.format("%s.%d", stepSno, 2);
        items.addAll(crateCSListingPrar(unitProject, csListingSno)); // 创建专用措施项目
        return items;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 生成专用措施项目
     * @param unitProject
     * @param csListingSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> crateCSListingPrar(UnitProject unitProject, String csListingSno)
    {
        List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();   
        // The subtotal is added first so it precedes its detail rows in the flat list.
        models.add(createZYCSTotal(unitProject, csListingSno)); // 创建专用措施费合计
        models.addAll(createZYCSDetail(unitProject, csListingSno)); // 创建详细的专用措施项目费
        return models;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: createZYCSDetail(获取项目的专用措施的详细内容)  
     * @param unitProject
     * @param csListingSno
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createZYCSDetail(UnitProject unitProject, String csListingSno) 
    {
        List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
        
        // Filtering happens in two stages. StepCost children failing ReportFilterUtil.isAddItem
        // are dropped, the listings of the remaining ones are gathered into one sequence, and each
        // listing is then checked again on its own.
        List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
        if(CollectionUtil.isEmpty(stepCosts))
        {
            return models;
        }
        
        List<StepCost> removeStepCosts = new ArrayList<StepCost>();
        for (StepCost stepCost : stepCosts)
        {
            if(!ReportFilterUtil.isAddItem(stepCost))
            {
                removeStepCosts.add(stepCost);
            }
        }
        // Removal happens after the loop so the list is not modified while it is being iterated.
        // With a fail-fast list such as ArrayList, that would throw
        // ConcurrentModificationException.
        stepCosts.removeAll(removeStepCosts);
        
        if(CollectionUtil.isEmpty(stepCosts))
        {
            return models;
        }
        
        List<Listing> stepListings = new ArrayList<Listing>();
        for (StepCost stepCost : stepCosts)
        {
            List<Listing> listings = stepCost.getChildrenByClass(Listing.class);
            stepListings.addAll(listings);
        }
        
        if(CollectionUtil.isEmpty(stepListings))
        {
            return models;
        }
        
        // ListingIndex counts only accepted listings across all step costs, so numbering continues
        // from one step cost to the next. Two listings in the first and one in the second become
        // "S.2.1", "S.2.2" and "S.2.3".
        int ListingIndex = 1;
        for (Listing listing : stepListings)
        {
            if(!ReportFilterUtil.isAddItem(listing))
            {
                continue;
            }
            GDTZGLDataModel model = createModelByListing(listing);
            String listingSno = String.format("%s.%d", csListingSno, ListingIndex++);
            model.setWBSCode(listingSno);
            models.add(model);
            // Quota rows follow directly after their listing and use the listing's WBS number as
            // their prefix.
            models.addAll(createZYCSQuotas(listing,listingSno));
        }
        return models;
    }
    
    /**
     * Hook returning no rows here, so special-measure listings appear without quota rows unless a
     * subclass overrides it.
     */
    protected List<GDTZGLDataModel> createZYCSQuotas(Listing listing,String listingSno)
    {
        return new ArrayList<GDTZGLDataModel>();
    }
    
    /**
     * Builds a quota row. Price and total are passed through FuncMath.roundFloatTo with quotaPre
     * before formatting, so quotaPre must already have been set by getDSCollection.
     */
    protected GDTZGLDataModel createModelByQuota(Quota quota, String quotaSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(quotaSno);
        model.setDisCode(quota.getDispCode());
        model.setQty(quota.getFormatQty());
        model.setUnit(quota.getCalcUnit());
        // In report-tag mode, a non-empty tag ID is prefixed to the name. Captions and listings
        // follow the same rule.
        if(SummaryScriptletSource.isReportTag()&&!StringUtil.isEmpty(quota.getTagID())) //需要动态添加 解决带编号
        {
            model.setName(quota.getTagID() + quota.getName());
        }
        else
        {
            model.setName(quota.getName());
        }

        double price = quota.getPrice();
        model.setPrice(SummaryScriptletSource.formatNum2String(FuncMath.roundFloatTo(price, quotaPre)));
        
        double total = quota.getTotal();
        model.setTotal(SummaryScriptletSource.formatNum2String(FuncMath.roundFloatTo(total, quotaPre)));
        
        model.setRemark(CostItemUtil.getRemark(quota));
        
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建专用措施项目费小计
     * @param unitProject
     * @param csListingSno
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createZYCSTotal(UnitProject unitProject, String csListingSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(csListingSno);
        model.setDisCode("2");
        model.setName("专用措施项目费小计");
        
        List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
        double total = 0;
        // Sums every StepCost child, including those that createZYCSDetail filters out. A missing
        // CSQDHJ value counts as zero.
        for (StepCost stepCost : stepCosts)
        {
            Double value = stepCost.getValueByName("CSQDHJ");
            total += value == null ? 0 : value.doubleValue();
        }
        model.setTotal(SummaryScriptletSource.formatNum2String(total));
        return model;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建通用措施费
     * @param unitProject
     * @param csFeeSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createCSFeePart(UnitProject unitProject, String csFeeSno) 
    {
        List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
        // The subtotal precedes its detail rows, and both share csFeeSno as prefix.
        models.add(createCSFeeTotal(unitProject, csFeeSno)); // 通用措施费小计 
        models.addAll(createCSFeeDetails(unitProject, csFeeSno)); // 创建详细的措施费项目       
        return models;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建通用措施费的详细项目
     * @param unitProject
     * @param csFeeSno
     * @return
     * @return: List<GDTZGLDataModel>  
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createCSFeeDetails(UnitProject unitProject, String csFeeSno)
    {
        List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
        // Entries are taken from the unit's "CS" cost tabs, and only StepCostTabSum entries become
        // rows. costTabIndex advances only for those and serves as both the last WBS part and the
        // display code, so the second accepted entry under "S.1" is "S.1.2" with display code "2".
        List<BaseItem> costTabs = unitProject.getAllUnitCostTabSumFiltZeroCost("CS");
        if (CollectionUtil.isEmpty(costTabs))
        {
            return models;
        }

        int costTabIndex = 1;
        for (BaseItem costTab : costTabs)
        {
            if (costTab instanceof StepCostTabSum)
            {
                StepCostTabSum costTabSum = (StepCostTabSum) costTab;
                GDTZGLDataModel model = new GDTZGLDataModel();
                String costTabSNO = String.format("%s.%d", csFeeSno, costTabIndex);
                model.setWBSCode(costTabSNO);
                model.setDisCode(Integer.toString(costTabIndex));
                model.setName(costTabSum.getName());
                model.setUnit(costTabSum.getUnit());
                model.setQty("1");
                model.setPrice(SummaryScriptletSource.formatNum2String(costTabSum.getTotal()));
                model.setTotal(SummaryScriptletSource.formatNum2String(costTabSum.getTotal()));
                model.setRemark(CostItemUtil.getRemark(costTabSum));
                
                costTabIndex++;
                
                models.add(model);
            }
        }
        return models;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建通用措施费小计 (创建实体信息)  
     * @param unitProject
     * @param csFeeSno
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createCSFeeTotal(UnitProject unitProject, String csFeeSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(csFeeSno);
        model.setDisCode("1");
        model.setName("通用措施项目费小计");
        
        // A null result from sumStepCostTotal is shown as 0.
        Double stepTotal = unitProject.sumStepCostTotal();
        double total = stepTotal == null ? 0 : stepTotal;
        model.setTotal(SummaryScriptletSource.formatNum2String(total));
        return model;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建措施费合计
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createCSTotal(UnitProject unitProject, String stepSno) 
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(stepSno);
        model.setDisCode("02");
        model.setName("措施项目合计");
        // The measures total comes from reportHelp.getUnitPrjStepTotal; it is not the sum of the
        // general and special subtotals below it.
        model.setTotal(SummaryScriptletSource.formatNum2String(reportHelp.getUnitPrjStepTotal(unitProject)));
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建分部分项工程
     * @param unitProject
     * @param specSno
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItemsBySpecListing(UnitProject unitProject, String specSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        
        // The total row is added before any checks, so a unit project without spec listings still
        // gets it. Each early return below leaves only this row.
        items.add(createItemByGrpTotal(unitProject, specSno)); // 创建分部分项合计
        
        List<SpecListing> specListings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(specListings))
        {
            return items; // 如果不存在任何的专业信息则结束
        }
        List<BaseItem> directSpecs = new ArrayList<BaseItem>();
        
        // Two modes. Without unit cost, every SpecListing that passes the filter becomes a direct
        // spec. With unit cost, only the first SpecListing is used: its "FX" object, if it is a
        // CostItem passing the filter, is expanded through CalcUtil.getItems with 0, and only the
        // Caption entries are kept.
        boolean isUnitCost = CostItemUtil.isUnitCost(unitProject);
        if(!isUnitCost)
        {
            for (SpecListing specListing : specListings)
            {
                if(ReportFilterUtil.isAddItem(specListing))
                {
                    directSpecs.add(specListing);
                }
            }
        }
        else
        {
            SpecListing specListing = specListings.get(0);
            if(ReportFilterUtil.isAddItem(specListing))
            {
                IScript object = specListing.getObjectByName("FX");
                if(!(object instanceof CostItem))
                {
                    return items;
                }
                CostItem ci = (CostItem) object;
                if(ReportFilterUtil.isAddItem(ci))
                {
                    CostItem cItem = (CostItem)object;
                    List<CostItem> captions = CalcUtil.getItems(cItem, 0);
                    if(CollectionUtil.isEmpty(captions))
                    {
                        return items;
                    }
                    List<BaseItem> subItems = CollectionUtil.castUp(captions, BaseItem.class);
                    for (BaseItem baseItem : subItems)
                    {
                        if(baseItem instanceof Caption)
                        {
                            directSpecs.add(baseItem);
                        }
                    }
                }
            }
        }

        if(CollectionUtil.isEmpty(directSpecs))
        {
            return items;
        }
        // isUnitCost is passed along so the direct specs are read as SpecListings or as Captions,
        // matching how they were collected above.
        items.addAll(createItemsByDirectSpec(directSpecs, isUnitCost, specSno));
        return items;
    }
    
    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建单位工程下的专业信息
     * @param directSpecs
     * @param isUnitCost
     * @param specSno
     * @return
     * @return: List<GDTZGLDataModel>  
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> createItemsByDirectSpec(List<BaseItem> directSpecs, boolean isUnitCost, String specSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        if(isUnitCost)
        {
            items.addAll(getItemsByDirectSpecByUnitCost(directSpecs, specSno));
        }
        else
        {
            items.addAll(getItemsByDirectSpecBySpecCost(directSpecs, specSno));
        }
        return items;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 获取专业信息下的所有信息
     * @param directSpecs
     * @param specSno
     * @return
     * @return: List<GDTZGLDataModel>
     ***********************************************************************************************************************************************************************************/
    private List<GDTZGLDataModel> getItemsByDirectSpecBySpecCost(List<BaseItem> directSpecs, String specSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        int specIndex = 1;
        for (BaseItem baseItem : directSpecs)
        {
            if(!(baseItem instanceof SpecListing))
            {
                continue;
            }
            SpecListing specListing  =  (SpecListing)baseItem;
            List<GrpListing> grpListings = specListing.getChildrenByClass(GrpListing.class);
            // A spec is skipped when it has no GrpListing children or when its first GrpListing
            // fails the filter. Only the first one is checked, yet all of them are passed to
            // genListingDataModels. specIndex advances only for specs that are emitted, so spec
            // numbers stay consecutive.
            if(CollectionUtil.isEmpty(grpListings))
            {
                continue;
            }
            GrpListing grpListing = grpListings.get(0);
            if(!ReportFilterUtil.isAddItem(grpListing))
            {
                continue;
            }
            String specSnoStr = String.format("%s.%d", specSno, specIndex);
            GDTZGLDataModel model = new GDTZGLDataModel();
            model.setName(specListing.getName());
            double total = 0;
            IScript fb = specListing.getObjectByName("FX");
            // The spec total is HJ of its "FX" object, or 0 when the spec has no such object.
            total = fb == null ? 0 : fb.getValueByName("HJ");
            model.setTotal(SummaryScriptletSource.formatNum2String((total)));
            model.setWBSCode(specSnoStr);;
            model.setDisCode(Integer.toString(specIndex));
            items.add(model);
            // Passes specSno, not specSnoStr, together with the spec index as text.
            // genListingDataModels then gives each accepted GrpListing the number
            // "<specSno>.<specIndex>", which is the spec row's own number, and nests the listings
            // beneath it. The listing counter restarts at 0 for every spec.
            genListingDataModels(CollectionUtil.castUp(grpListings, BaseItem.class), items, specSno, Integer.toString(specIndex), 0);
            specIndex ++ ;
        }
        
        return items;
    }
    
    private List<GDTZGLDataModel> getItemsByDirectSpecByUnitCost(List<BaseItem> directSpecs, String specSno)
    {
        List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
        int capIndex = 1;
        for (BaseItem baseItem : directSpecs)
        {
            if(!(baseItem instanceof Caption))
            {
                continue;
            }
            Caption cap = (Caption) baseItem;
            if(!ReportFilterUtil.isAddItem(cap))
            {
                continue;
            }
            
            // capIndex advances only for captions that pass the filter. captionSno becomes the
            // prefix for everything beneath the caption.
            String captionSno = String.format("%s.%d", specSno, capIndex);
            GDTZGLDataModel model = createModelByCaption(cap);
            model.setWBSCode(captionSno);
            model.setDisCode(Integer.toString(capIndex));
            items.add(model);
            // The caption's direct children are numbered below captionSno, and a starting count of
            // 0 restarts listing numbers for each top-level caption.
            genListingDataModels(cap.getDirectChildren(), items, captionSno, Integer.toString(capIndex), 0);
            capIndex++;
        }
        return items;
    }
    
    private GDTZGLDataModel createModelByCaption(Caption caption) 
    {
        // The caller sets WBS and display codes; this fills only name, total and remark.
        GDTZGLDataModel model = new GDTZGLDataModel();
        if(SummaryScriptletSource.isReportTag()&&!StringUtil.isEmpty(caption.getTagID())) //需要动态添加 解决带编号
        {
            model.setName(caption.getTagID() + caption.getName());
        }
        else
        {
            model.setName(caption.getName());
        }
        
        double total = caption.getTotal();
        model.setTotal(SummaryScriptletSource.formatNum2String(total));
        model.setRemark(CostItemUtil.getRemark(caption));
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 递归寻找清单项目
     * @param directChildren
     * @param items
     * @param preSno
     * @param captionIndex
     * @param listingCnt
     * @return
     * @return: int
     ***********************************************************************************************************************************************************************************/
    private int genListingDataModels(List<BaseItem> directChildren,
            List<GDTZGLDataModel> items, String preSno, String captionIndex, int listingCnt)
    {
        // Recursively appends rows for directChildren in list order and returns the updated
        // listing count, which the caller must keep using so that numbering continues. An empty or
        // missing list returns the count unchanged.
        if (CollectionUtil.isEmpty(directChildren))
        {
            return listingCnt;
        }
        // i is the child's position in the full list, and Caption numbers below are derived from
        // it.
        for (int i = 0; i < directChildren.size(); i++)
        {
            BaseItem baseItem = directChildren.get(i);
            if (ReportFilterUtil.isAddItem(baseItem))
            {
                GDTZGLDataModel model = new GDTZGLDataModel();
                if (baseItem instanceof GrpListing)
                {
                    model.setWBSCode(String.format("%s.%s", preSno,
                            captionIndex));
                    model.setDisCode(captionIndex);
                }
                else if (baseItem instanceof Caption)
                {
                    Caption caption = (Caption) baseItem;
                    model = createModelByCaption(caption);
                    // i + 1 counts every child, including those the filter skips and those of
                    // other types. A caption sitting third in the list therefore becomes
                    // "<preSno>.3" even if it is the first caption. Its display code nests under
                    // captionIndex, for example "2.3".
                    model.setWBSCode(String.format("%s.%d", preSno, i + 1));
                    model.setDisCode(String.format("%s.%d", captionIndex, i + 1));
                    items.add(model);
                }
                else if (baseItem instanceof Listing)
                {
                    // listingCnt is a single counter for the whole tree under the top call. It is
                    // passed into each recursion and read back from its return, so listings are
                    // numbered in visit order across sibling groups: two listings under one
                    // caption and one under the next get 1, 2 and 3, each with its own group's
                    // prefix.
                    listingCnt++;
                    Listing listing = (Listing) baseItem;
                    model = createModelByListing(listing);
                    model.setWBSCode(String.format("%s.%d", preSno, listingCnt));
                    // Listing rows keep the display code set by createModelByListing; only the WBS
                    // code is set here.
                    items.add(model);
                }
                else
                {
                    // Children of any other type produce no row and are not descended into.
                    continue;
                }
                
                //处理GrpListing下的listing
                if (baseItem instanceof GrpListing || baseItem instanceof StepCost)
                {
                    // GrpListing and StepCost children are expanded through CalcUtil.getItems with
                    // 1, and Captions through getDirectChildren. In both cases, the new parent's
                    // WBS and display codes become the prefixes for its children.
                    CostItem cItem = (CostItem) baseItem;
                    List<CostItem> children = CalcUtil.getItems(cItem, 1);
                    listingCnt = genListingDataModels(CollectionUtil.castUp(children, BaseItem.class), items, model.getWBSCode(), model.getDisCode(), 
                            listingCnt);
                }
                else if (baseItem instanceof Caption)
                {
                    Caption cap = (Caption) baseItem;
                    listingCnt = genListingDataModels(cap.getDirectChildren(), items, model.getWBSCode(), model.getDisCode(),
                            listingCnt);
                }
            }
        }
        return listingCnt; // 最后返回当前结果
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 根据清单项生成实体对象
     * @param listing
     * @return
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createModelByListing(Listing listing)
    {
        // The WBS code is left for the caller. Price and total are formatted directly, without the
        // quotaPre rounding applied to quota rows.
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setDisCode(listing.getDispCode());
        if(SummaryScriptletSource.isReportTag()&&!StringUtil.isEmpty(listing.getTagID())) //需要动态添加 解决带编号
        {
            model.setName(listing.getTagID() + listing.getName());
        }
        else
        {
            model.setName(listing.getName());
        }
        model.setFeature(listing.getFeature());
        model.setUnit(listing.getCalcUnit());
        model.setQty(listing.getFormatQty());
        model.setPrice(SummaryScriptletSource.formatNum2String(listing.getPrice()));
        model.setTotal(SummaryScriptletSource.formatNum2String(listing.getTotal()));
        model.setRemark(CostItemUtil.getRemark(listing));
        return model;
    }

    /*********************************************************************************************************************************************************************************** 
     * @Description: 创建分部分项清单项目费
     * @param unitProject
     * @param specSno
     * @return: GDTZGLDataModel
     ***********************************************************************************************************************************************************************************/
    private GDTZGLDataModel createItemByGrpTotal(UnitProject unitProject, String specSno)
    {
        GDTZGLDataModel model = new GDTZGLDataModel();
        model.setWBSCode(specSno);
        model.setDisCode("01");
        model.setName("分部分项清单合计");
        // Formatted with StringUtil.formatDoubleValue rather than the SummaryScriptletSource
        // formatters used for other rows. The value was already passed through
        // FuncMath.roundFloatTo in getUnitProjectFXQDHJ.
        model.setTotal(StringUtil.formatDoubleValue(getUnitProjectFXQDHJ(unitProject)));
        return model;
    }
    
    private double getUnitProjectFXQDHJ(UnitProject unitProject)
    {
        // The project used for the precision lookup comes from the root of the static
        // PrintCons.costItem, not from unitProject. That field must hold an item whose root is a
        // Project, or the cast throws ClassCastException.
        Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
        IProjectParam projectParam = project.getProjectParam();
        
        Double value = 0.0d;
        int dec = 0;
        // A FlatSumCost over "ZJHZ" is built for this unit project, and its children are searched
        // for the code FXHJ. The first match supplies the value, and the precision is then read
        // from "FY.ZJHZ".
        FlatSumCost sumCost = new FlatSumCost("ZJHZ");
        sumCost.setCostItem(unitProject, true);
        List<BaseItem> children = sumCost.getChildren();
        for (BaseItem baseItem : children)
        {
            if(!(baseItem instanceof FlatSumCostItem))
            {
                continue;
            }
            FlatSumCostItem flat = (FlatSumCostItem) baseItem;
            if("FXHJ".equals(flat.getCode()))
            {
                value = flat.getValue();
                dec = projectParam.getPrecision("FY.ZJHZ");
                break;
            }
        }
        // Without an FXHJ entry, value and dec both stay 0, so 0 is returned.
        return FuncMath.roundFloatTo(value, dec);
    }

    /* 必填参数列表
     * 工程名称
     */
    @Override
    public Map<String, Object> getParamaters(Object data)
    {
        // Returns a map with one entry, holding the project's name under the literal key, when
        // data is a Project. For any other input it returns an empty map, never null.
        Map<String, Object> result = new HashMap<String, Object>();
        if(data instanceof Project)
        {
            Project project = (Project)data;
            result.put("工程名称", project.getName());
        }
        return result;
    }

}
