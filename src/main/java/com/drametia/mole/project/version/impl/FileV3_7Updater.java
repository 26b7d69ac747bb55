/*
 * Migrates a project to version 3.7. It turns off the GD_MATE_PROVIDER boolean project parameter,
 * then clears the pricing fields of BC user materials. A material counts as BC when it carries the
 * MPMODIFIED flag, or when it is a project material whose code starts with "B". For each such
 * material in the material list, mon price and fix rate become 0, and mon code and source become
 * empty.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

import java.util.List;

/**
 *    版本说明：重置材料提供商参数及BC用户材料
 */
public class FileV3_7Updater extends AbstractUpdater {
    private static final String VERSION = "3.7";

    public FileV3_7Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project proj,boolean withProcess) {
        if(proj == null){
            return;
        }
        // A missing project parameter ends the whole update, so BC materials are not reset either.
        IProjectParam projectParam = proj.getProjectParam();
        if(projectParam == null){
            return;
        }
        // 0.重置项目工作下是否启用材料提供商
        projectParam.setBoolParam("GD_MATE_PROVIDER", false);
        // 1.重置BC用户材料定额基价<MPMODIFIED>
        MaterialList mateList = proj.getMaterialList();
        fixBCMateFixRate(mateList);

    }

    /**
     * 是否BC用户材料
     * @param mate
     * @return
     */
    private boolean isBCMate(Material mate){
        // Returns true when either test holds. For example, a ProjectMate coded "B01" without the
        // flag is BC, while a SYSMate coded "B01" is BC only if flagged. A null code fails the
        // second test without throwing.
        if(!mate.isMateContainFlag("MPMODIFIED")
                && !(mate.getMateSrc() == MateSource.ProjectMate
                && mate.getMateCode() != null && mate.getMateCode().startsWith("B"))){
            return false;
        }
        return true;
    }

    /**
     * 修复BC用户材料
     * @param mateList
     */
    private void fixBCMateFixRate(MaterialList mateList){
        if(mateList.subSize() == 0){
            return;
        }
        List<BaseItem> children = mateList.getChildren();
        for (BaseItem bitem : children) {
            if(!(bitem instanceof Material)){
                continue;
            }
            Material mate = (Material)bitem;
            if(!isBCMate(mate)){
                continue;
            }
            mate.setMonPrice(0);
            mate.setMonCode("");
            mate.setSource("");
            mate.setFixRate(0);
        }
    }
}
