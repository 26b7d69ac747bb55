/*
 * Upgrades a project to 8.5 by running ConcreteAdjustUtil.updateCtype on it once more, the same
 * call the 8.3 step makes. A null project is ignored.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 升级到V8.5
 */
public class FileV8_5Updater extends AbstractUpdater {
    /**
     * 8.5
     */
    private static final String VERSION = "8.5";

    /**
     * 构造函数
     */
    public FileV8_5Updater() {
        super(VERSION);
    }

    /**
     * 升级项目
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project == null) {
            return;
        }
        ConcreteAdjustUtil.updateCtype(project);
    }
}
