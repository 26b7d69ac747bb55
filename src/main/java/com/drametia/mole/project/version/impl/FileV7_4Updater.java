/*
 * Upgrades a project to version 7.4 by rebuilding material quantities and then recalculating the
 * AT price total and the survey, which run after the rebuild so they see the new quantities.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV7_4Updater extends AbstractUpdater {
    private static final String VERSION = "7.4";

    public FileV7_4Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }

        //重新统计工料机数量
        MaterialList materialList = project.getMaterialList();
        reStatisticMateQty(materialList);

        //重新统计暂估价合计并重算调查表
        project.calcATJGTotal();
        project.getSurvey().calcSurvey();
    }

    /**
     * Two passes over the material list: every material is cleared first, then each Content
     * observer owned by a Quota re-adds its amount through modifyQty. Clearing everything before
     * any re-adding keeps a quantity from being counted on top of its old value. Every item is
     * cast to Material.
     */
    public void reStatisticMateQty(MaterialList materialList) {
        int size = materialList.subSize();
        //清空数量
        for (int i = 0; i < size; i++) {
            Material mate = (Material) materialList.getItem(i);
            mate.clearQty();
        }
        //按定额下的子目重新累加数量
        for (int i = 0; i < size; i++) {
            Material mate = (Material) materialList.getItem(i);
            int obSize = mate.getObserverList().size();
            for (int j = 0; j < obSize; j++) {
                IMessage ob = mate.getObserverList().get(j);
                if (ob instanceof Content) {
                    Content cont = (Content) ob;
                    if ((cont.getOwner() instanceof Quota)) {
                        // Example: a percent content with a total of 250 contributes 250, not its
                        // quantity.
                        if (cont.isPercentContent()) {
                            //百分比子目按合价统计
                            cont.modifyQty(0, cont.getTotal());
                        } else {
                            cont.modifyQty(0, cont.getAllQty());
                        }
                    }
                }
            }
        }
    }
}
