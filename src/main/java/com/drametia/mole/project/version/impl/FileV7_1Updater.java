/*
 * Upgrades a project to version 7.1 by regenerating its listing numbers through
 * CalcUtil.regenListingGSno; a null project is left alone.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV7_1Updater extends AbstractUpdater {
    private static final String VERSION = "7.1";

    public FileV7_1Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }
        // 重新生成清单编号
        CalcUtil.regenListingGSno(project);
    }
}
