/*
 * Upgrades a project to version 7.5 by setting the FIRST_IN_BID parameter to false on projects
 * that are in bidding; other projects and null projects are not changed.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV7_5Updater extends AbstractUpdater {
    private static final String VERSION = "7.5";

    public FileV7_5Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }
        //投标项目取消首次投标标记
        if(project.isInBiding()){
            IProjectParam projectParam = project.getProjectParam();
            projectParam.setBoolParam("FIRST_IN_BID",false);
        }
    }
}
