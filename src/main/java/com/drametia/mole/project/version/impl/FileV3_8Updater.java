/*
 * Migrates a project to version 3.8. It adds the condition 优质工程等级, with value and default 无, to
 * the project's condition set when one exists. It then registers an option of the same name with
 * keys "1" to "4" on the cost quota. The option is added even when the condition set is null.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 版本说明：增加优质工程等级条件及选项
 */
public class FileV3_8Updater extends AbstractUpdater {
    private static final String VERSION = "3.8";

    public FileV3_8Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project proj,boolean withProcess) {
        if(proj == null){
            return;
        }
        // 0.增加条件：优质工程等级
        CondSet conset = proj.getCondSet();
        if(conset!=null) {
            conset.addCond("优质工程等级","无","无");
        }
        // 1.增加条件选项：优质工程等级
        Option option = new Option("优质工程等级");
        // 1.1 优质工程等级：无
        option.addOptionItem("1", "无");
        // 1.2 优质工程等级：国家级
        option.addOptionItem("2", "国家级");
        // 1.3 优质工程等级：省级
        option.addOptionItem("3", "省级");
        // 1.4 优质工程等级：市级
        option.addOptionItem("4", "市级");
        proj.getCostQuota().addCondOption(option);
    }
}
