/*
 * Sets two project parameters for file version 2.3 without checking them first, so any earlier
 * value is overwritten: "statiticsYjde" becomes false and "adjustHandleRule" becomes "先换算后降效".
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 *@类功能说明: 版本更新
 */
public class FileV2_3Updater extends AbstractUpdater {

    private static final String VERSION = "2.3";

    public FileV2_3Updater() {
        super(VERSION);
    }

    /**
     * 更新工程文件内容
     *
     * @param project     更新的工程对象
     * @param withProcess 是否更新的同时返回进度事件
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 1. 预算参数
        IProjectParam projectParam = project.getProjectParam();
        // The project must have a parameter object, since it is used without a null check.
        projectParam.setBoolParam("statiticsYjde", false);
        projectParam.setStringParam("adjustHandleRule", "先换算后降效");
    }
}
