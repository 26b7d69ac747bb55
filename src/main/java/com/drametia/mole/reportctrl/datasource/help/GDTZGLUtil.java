/*
 * Report helpers for cost items and equipment. isAddItem decides whether a cost item under a
 * Project is listed, dropping zero-amount items when the REPORT_FILTER_UNIT_TOTAL parameter is on.
 * getYGSBEquipmentsList gathers the equipment of one unit project supplied by PARTY_B, PARTY_C or
 * PARTY_D. That equipment comes from the active project's list: material equipment passing
 * EquipmentFilterHelper.canShow, then user equipment. Both pass through collectCalcEquipments,
 * which drops entries not counted in totals or with zero quantity, zero price or another supplier,
 * merges repeats and keeps source order.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentFilterHelper;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GDTZGLUtil {

	public static boolean isAddItem(BaseItem baseItem){
    	// Items whose root is not a Project are never added.
    	if (!(baseItem.getRoot() instanceof Project)){
    		return false;
    	}
    	Project project = (Project)baseItem.getRoot();
    	// Zero filtering applies only when the global parameter is true; it defaults to false.
    	boolean filterUnitTotal = GlobalParams.getParams().getBoolParam("REPORT_FILTER_UNIT_TOTAL", false);
    	if (filterUnitTotal && isZeroItem(project, (CostItem)baseItem)){
    		return false;
    	}
		return true;
    }

    /**
     * 返回是否为零金额(无审计金额时),
     * 非定额计价项目：费用值为零；定额计价项目：ZJHZQY为零
     *
     * @param project 费用项所属的项目
     * @param costItem 需要筛选的项
     * @return 是或否
     */
    private static boolean isZeroItem(Project project, CostItem costItem){
    	Double zjhzQY = costItem.getValueByName("ZJHZQY");
    	IAudit audit = costItem.getAudit();
    	boolean hasAudit = audit instanceof BaseAudit 
    			&& !NumberUtil.doubleIsZero(((BaseAudit)audit).getAuditTotal());
    	// True only without a non-zero audit total. A quota-priced project then checks ZJHZQY,
    	// where null counts as zero, and any other project checks the item total; an unaudited
    	// item with total 0 in a non-quota project is zero.
    	if (!hasAudit
    			&& (CostQuotaUtil.isXMCostQuota(project) && (zjhzQY == null || NumberUtil.doubleIsZero(zjhzQY))
    			|| !CostQuotaUtil.isXMCostQuota(project) && NumberUtil.doubleIsZero(costItem.getTotal()))){
    		return true;
    	}
    	return false;
    }
    
    /**
     * 获取单位工程中供货方为PARTY_B、PARTY_C、PARTY_D的设备列表,
     * 同一设备的工程量合并
     * @param singleProj  单位工程
     * @return 设备列表
     */
    public static Collection<EquipModel> getYGSBEquipmentsList(UnitProject singleProj) {
        Set<MateProvider> mtProviderSet = CollectionUtil.createSet(
                new MateProvider[] { MateProvider.PARTY_B,
                				MateProvider.PARTY_C,
                				MateProvider.PARTY_D
                });
       return getSBEquipsForSingle(singleProj,mtProviderSet);
    }

    /**
     * 获取单位工程中指定供货方范围的设备列表
     *
     * @param singleProj  单位工程
     * @param mateProviderSet 供货方范围
     * @return 设备列表
     */
    private static List<EquipModel> getSBEquipsForSingle(UnitProject singleProj,
                                                         Set<MateProvider> mateProviderSet) {
        // Equipment comes from the active project, not from singleProj; singleProj supplies only
        // its id for quantities and the CostItem children for the emptiness check.
        Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
        EquipmentList equipmentList = activeProject.getEquipmentList();
        List<CostItem> children = TypeCastUtil.filterAndCastToType(singleProj.getChildren(), CostItem.class);
        List<EquipModel> equipModels = new ArrayList<EquipModel>();
        // A unit project without CostItem children yields an empty list.
        if(CollectionUtil.isEmpty(children)){
            return equipModels;
        }
        CostItem filterItem = activeProject;
        long filterID = singleProj.getId() ;
        //获取所取的设备、材料列表
        collectCalcEquipments(filterID, filterMateEquipment(equipmentList, filterItem), equipModels, mateProviderSet);
        collectCalcEquipments(filterID, equipmentList.getUserEquipments(),equipModels, mateProviderSet);
        return equipModels;
    }
    
    /**
     * 获取满足筛选条件的材料设备列表
     *
     * @param equipmentList 设备列表
     * @param costItem 费用子项
     * @return 筛选后的材料设备列表
     */
    private static List<MateEquipment> filterMateEquipment(EquipmentList equipmentList, CostItem costItem){
    	List<MateEquipment> result = new ArrayList<MateEquipment>();
    	List<MateEquipment> fromList = equipmentList.getMateEquipments();
    	for (MateEquipment mateEquipment : fromList) {
    		if(EquipmentFilterHelper.canShow(mateEquipment, costItem)) {
    		    result.add(mateEquipment);
    		}
    	}
    	return result;
    }
    
    /**
     * 从设备列表中收集需计入合计的设备,同一设备的工程量合并
     * @param filterID 过滤条件的ID值
     * @param fromList  数据源
     * @param equipModels 返回结果
     * @param mateProviderSet 供货方范围, 为null时不限制
     */
    private static void collectCalcEquipments(long filterID, List<? extends Equipment> fromList,
                                              List<EquipModel> equipModels, Set<MateProvider> mateProviderSet) {
    	// Keys rely on Equipment equals and hashCode, so equal entries in fromList fold into one
    	// model.
    	Map<Equipment, EquipModel> map = new HashMap<Equipment, EquipModel>();
        for (Equipment equipment : fromList) {
            if (!equipment.isNeedsAddToTotal()){
            	continue;
            }
            double qty = equipment.getQty(filterID);
            // Quantities within 1e-7 of zero, positive or negative, are skipped.
            if (Math.abs(qty) <= 1e-7){// 工程量为零的数据不参与计算
            	continue;
            }
            EquipModel findModel = map.get(equipment);
            // A repeat adds its quantity to the first model: quantities 2 then 3 give one model
            // with 5.
            if (findModel != null) {
            	findModel.setQty(findModel.getQty() + qty);
            	continue;
            }
            EquipModel model = EquipModel.from(equipment, filterID);
            // The price and supplier checks run only when a model is first built. Rejected models
            // are not stored, so later repeats of that equipment are checked again.
            if (!ReportFilterUtil.isEquipPriceNotZero(model)) {//单价为零不参与统计
                continue;
            }
            if (mateProviderSet != null) {
                // 供货类型的判断
                if (!mateProviderSet.contains(model.getMateProvider())) {
                    continue;
                }
            }
            map.put(equipment, model);
        }
        if (map.isEmpty()){
        	return;
        }
        // 按照原始的列表排序
        for (Equipment equipment : fromList) {
        	EquipModel equipModel = map.remove(equipment);
        	if (equipModel == null){
        		continue;
        	}
        	equipModels.add(equipModel);
        }
    }
}
