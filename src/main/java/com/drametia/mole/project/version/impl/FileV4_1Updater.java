/*
 * Migrates a project to version 4.1 by rewriting two material codes. It acts only when the project
 * survey has an item named 材料库 whose value equals the FJMATERIAL database name, and only when an
 * IMaterialService can be created. A Material qualifies when its mate code matches one of the two
 * old codes and its source is SYSMate or ProjectMate. It then gets the new mate code and code
 * listed in the class comment, and materials from other sources are left alone.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 版本说明：特殊处理材料编号、定额码
 * H340101018004 替换为 131300101603(编码) 3401010180040(定额码)
 * H030206007023 替换为 130300500060(编码) 0302060070230(定额码)
 */
public class FileV4_1Updater  extends AbstractUpdater {
    private static final String VERSION = "4.1";

    public FileV4_1Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project proj,boolean withProcess) {
        // 更新材料编号
        updateMateCode(proj);
    }
    /**
     * 更新材料编号
     * @param proj 项目
     */
    private void updateMateCode(Project proj){
        // 1.只在福建材料库项目中查找
        Survey surey = proj.getSurvey();
        if(surey == null){
            return;
        }
        SurveyItem item = surey.getItemByName("材料库");
        if(item == null){
            return;
        }
        if(!StringUtil.sameStr(item.getValue(), MateDest.MateDB.FJMATERIAL.getName())){
            return;
        }
        // 2.所有子项的材料(含主材)
        MaterialList mateList = proj.getMaterialList();
        List<BaseItem> baseItems = mateList.getChildren();
        if(CollectionUtil.isEmpty(baseItems)){
            return;
        }
        // 3.替换材料编号
        IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
        if(materialService == null){
            return;
        }
        for (BaseItem baseItem : baseItems) {
            if(!(baseItem instanceof Material)){
                continue;
            }
            Material mate = (Material)baseItem;
            // 3.1 H340101018004
            if(StringUtil.sameStr("H340101018004", mate.getMateCode())
                &&(MateSource.SYSMate == mate.getMateSrc()  //系统材料
                  || MateSource.ProjectMate == mate.getMateSrc())){
              mate.setMateCode("131300101603");
              mate.setCode("3401010180040");
              // After the rewrite, the mate code no longer matches either old value, and continue
              // skips the second test.
              continue;
            } 
            // 3.2 H030206007023
            if(StringUtil.sameStr("H030206007023", mate.getMateCode())
                    &&(MateSource.SYSMate == mate.getMateSrc()  //系统材料
                    || MateSource.ProjectMate == mate.getMateSrc())){
                mate.setMateCode("130300500060");
                mate.setCode("0302060070230");
            }
        }
    }
}
