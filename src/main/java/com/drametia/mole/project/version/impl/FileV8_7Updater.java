/*
 * Upgrades a project to 8.7 by copying the survey JJLX value into the project's calculation type.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 升级到V8.7
 */
public class FileV8_7Updater extends AbstractUpdater {
    /**
     * 8.7
     */
    private static final String VERSION = "8.7";

    /**
     * 构造函数
     */
    public FileV8_7Updater() {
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
        updateCalcType(project);
    }

    private void updateCalcType(Project project) {
        // The value is copied as is, with no null or empty check, so an unset survey value
        // replaces any existing calculation type.
        String calcType = project.getSurveyJJLX();
        project.setCalcType(calcType);
    }

}
