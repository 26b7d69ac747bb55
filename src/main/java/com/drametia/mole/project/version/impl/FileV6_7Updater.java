/*
 * Registers version 6.7 with the base updater; updating a project changes nothing, since the
 * method returns after its null check either way.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV6_7Updater extends AbstractUpdater {
    private static final String VERSION = "6.7";

    public FileV6_7Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }
    }
}
