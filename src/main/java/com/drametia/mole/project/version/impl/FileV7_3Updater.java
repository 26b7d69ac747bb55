/*
 * Upgrades a project to version 7.3. A project flagged by isOldInControling is marked as
 * in-controlling, and if it also uses the 2017 cost quota, its calculation logic is switched
 * through CostControlNBidUtil.changeLogic with true.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV7_3Updater extends AbstractUpdater {
    private static final String VERSION = "7.3";

    public FileV7_3Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        // 旧版内控项目需要设置为内控项目
        if (project.isOldInControling()) {
            // 设置该项目为内控项目
            project.setInControlling(true);
            // 针对2017定额，转换计算逻辑
            if (project.is17CostQuota()) {
                CostControlNBidUtil.changeLogic(project, true);
            }
        }
    }
}
