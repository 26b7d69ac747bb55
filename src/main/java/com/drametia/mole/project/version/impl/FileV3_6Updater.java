/*
 * Migrates a project to version 3.6 in two passes. First, when the project is in auditing, each
 * user equipment and each other equipment gets a new EquipmentAudit marked not to count toward the
 * audit total. Then, for each leaf material in the material list that MaterialUtil.isSysCustomMate
 * accepts, the updater walks the material's Content and Quota observers. It adds the monID path of
 * each observer's enclosing UnitProject to the material's apply range. A Content owned by another
 * Material is treated as BCP, and that parent material's own observers are followed instead.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 版本说明：更新设备审计信息及用户材料作用范围
 */
public class FileV3_6Updater extends AbstractUpdater {
    private static final String VERSION = "3.6";

    public FileV3_6Updater() {
        super(VERSION);
    }

    /**
     * withProcess is not read. The equipment step runs first, so it still happens when the
     * material list is empty or the project has no unit projects.
     */
    @Override
    public void updateProject(Project proj,boolean withProcess) {
        if(proj == null){
            return;
        }
        // 0.同步设备审计信息
        updateEquipment(proj);
        // 1.所有子节点
        MaterialList materialList = proj.getMaterialList();
        List<BaseItem> children = materialList.getChildren();
        if(CollectionUtil.isEmpty(children)){
            return;
        }
        // The unit project list is used only as a gate. With none, no observer can resolve to a
        // UnitProject, so the apply-range pass is skipped.
        List<UnitProject> unitProjects = proj.getChildrenByClass(UnitProject.class);
        if(CollectionUtil.isEmpty(unitProjects)){
            return;
        }
        // 2.更新用户材料、其它材料、用户机械、其它机械作用范围
        for (BaseItem baseItem : children) {
            if(!(baseItem instanceof Material)){
                continue;
            }
            Material material = (Material)baseItem;
            // Only leaf materials are processed. A material with children is skipped even when
            // isSysCustomMate would accept it.
            if(material.hasChildren()){
                // 主材 等
                continue;
            }
            if(!MaterialUtil.isSysCustomMate(material)){
                // 不是需要处理的类型
                continue;
            }
            updateMaterial(material);
        }
    }
    /**
     * 同步设备审计信息
     * @param proj
     */
    private void updateEquipment(Project proj){
        // Projects outside auditing keep their equipment as is and get no audit objects.
        if(!proj.isInAuditing()){
            // 工程不在审计阶段
            return;
        }
        EquipmentList equipmentList = proj.getEquipmentList();
        // 1.用户设备
        List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
        updateUserEquipment(userEquipments);
        // 2.其它设备
        List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
        updateMateEquipment(mateEquipments);
    }
    /**
     * 其它设备更新设备审计信息(不算入审计合计)
     * @param mateEquipments
     */
    private void updateMateEquipment(List<MateEquipment> mateEquipments){
        if(CollectionUtil.isEmpty(mateEquipments)){
            return;
        }
        for (MateEquipment mateEquipment : mateEquipments) {
            // Each item gets its own new EquipmentAudit, so no two equipments share one audit
            // object.
            EquipmentAudit equipmentAudit = new EquipmentAudit();
            equipmentAudit.setNeedAddToAuditTotal(false);
            mateEquipment.setEquipmentAudit(equipmentAudit);
        }
    }
    /**
     * 用户设备更新设备审计信息(不算入审计合计)
     * @param userEquipments
     */
    private void updateUserEquipment(List<UserEquipment> userEquipments){
        if(CollectionUtil.isEmpty(userEquipments)){
            return;
        }
        for (UserEquipment userEquipment : userEquipments) {
            EquipmentAudit equipmentAudit = new EquipmentAudit();
            equipmentAudit.setNeedAddToAuditTotal(false);
            userEquipment.setEquipmentAudit(equipmentAudit);
        }
    }
    /**
     * Each observer is cast to CostItem before its type is checked, so a non-CostItem observer
     * would throw ClassCastException. A Content whose owner is a Material hands off to
     * updateBCPMaterial and adds no range of its own. Any other Content, and any Quota, adds the
     * range of its enclosing unit project. Other observer types are ignored.
     */
    private void updateMaterial(Material material){
        List<IMessage> observerList = material.getObserverList();
        if(CollectionUtil.isEmpty(observerList)){
            // 无观察者,直接返回
            return;
        }
        for (IMessage obser : observerList) {
            CostItem costItem = (CostItem)obser;
            if(obser instanceof Content){
                // 内容作用范围
                IBaseItem owner = costItem.getOwner();
                if(owner instanceof Material){
                    // BCP用户材料
                    Material pMaterial = (Material)owner;
                    updateBCPMaterial(pMaterial,material);
                    continue;
                }
                addApplyRange(material,costItem);
            } else if(obser instanceof Quota){
                // 定额作用范围
                addApplyRange(material,costItem);
            }
        }
    }
    /**
     * Walks the BCP parent's observers. A Content counts only when its owner is a Quota, while a
     * Quota observer counts directly. In both cases the sub material gets the unit project range,
     * and the parent also gets it when isSysCustomMate accepts it. Content owned by anything else
     * adds nothing.
     */
    private void updateBCPMaterial(Material bcpMate,Material subMate){
        List<IMessage> observerList = bcpMate.getObserverList();
        if(CollectionUtil.isEmpty(observerList)){
            // 无观察者,直接返回
            return;
        }
        for (IMessage obser : observerList) {
            CostItem costItem = (CostItem)obser;
            if(obser instanceof Content){
                // 内容作用范围
                IBaseItem owner = costItem.getOwner();
                if(owner instanceof Quota){
                    // BCP模板的内容所属定额是子目
                    if(MaterialUtil.isSysCustomMate(bcpMate)){
                        // BCP模板时,模板自身添加作用范围
                        addApplyRange(bcpMate,costItem);
                    }
                    // 子目用户材料添加作用范围
                    addApplyRange(subMate,costItem);
                }
                continue;
            } else if(obser instanceof Quota){
                // 定额作用范围
                if(MaterialUtil.isSysCustomMate(bcpMate)){
                    // BCP模板时,模板自身添加作用范围
                    addApplyRange(bcpMate,costItem);
                }
                addApplyRange(subMate,costItem);
            }
        }
    }

    /**
     * 用户材料 添加 作用范围
     * @param material
     * @param costItem
     */
    private void addApplyRange(Material material,CostItem costItem){
        // The range key is the monID path of the cost item's nearest enclosing UnitProject, and an
        // item outside any unit project adds nothing. For example, two quotas in one unit project
        // call addApplyRange twice with the same path, so any dedup depends on
        // Material.addApplyRange.
        UnitProject unitProject = (UnitProject)costItem.getOwnerByClass(UnitProject.class);
        if(unitProject == null){
            return;
        }
        material.addApplyRange(unitProject.getMonIDPath());
    }
}
