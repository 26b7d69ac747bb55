/*
 * Upgrades a project to version 7.0. It copies the survey's project name, bid section and bidder
 * entries into every RYJ info item and writes a fixed company name into each item's Rjgsmc field.
 * A project without info items is left unchanged.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfo;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV7_0Updater extends AbstractUpdater {
    private static final String VERSION = "7.0";

    public FileV7_0Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }

        // 将调查表中的基本信息更新到RYJ信息项中
        RYJInfo ryjInfo = project.getRYJInfo();
        List<RYJInfoItem> infoItems = ryjInfo.getInfoItems();
        if (CollectionUtil.isEmpty(infoItems)) {
            return;
        }
        Survey survey = project.getSurvey();
        // Existing values are overwritten, and every item receives the same survey values.
        for (RYJInfoItem ryjInfoItem : infoItems) {
            ryjInfoItem.setPrjName(SurveyUtil.getSurveyItemValue(survey, "工程名称"));
            ryjInfoItem.setBd(SurveyUtil.getSurveyItemValue(survey, "标段"));
            ryjInfoItem.setTbr(SurveyUtil.getSurveyItemValue(survey, "投标人"));
            ryjInfoItem.setRjgsmc("示例软件企业");
        }
    }
}
