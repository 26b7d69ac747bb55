/*
 * Adds a read-only system survey row named "主材费" with the expression "ZCF" to the project's survey
 * and to the survey of every sub-project, unit project and spec listing that lacks one. The row
 * goes right after "材料费" when that row exists, or at the end otherwise, and its expression is then
 * calculated.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV2_1Updater extends AbstractUpdater {

    private static final String VERSION = "2.1";

    public FileV2_1Updater() {
        super(VERSION);
    }

    /**
     * Builds a new item on each call, so every survey gets its own instance instead of one shared
     * item.
     */
    private SurveyItem buildZCFitem() {
        SurveyItem zcf = new SurveyItem();
        zcf.setCatalogue(127);
        zcf.setAddToSummary(false);
        zcf.setClassType(SurveyItem.ClassType.EXPRESSION);
        zcf.setEditValue("ZCF");
        zcf.setLevel(2);
        zcf.setName("主材费");
        zcf.setReadOnly(true);
        zcf.setSystem(true);
        zcf.setVisible(true);
        return zcf;
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        updateSurvey(project.getSurvey());
        List<BaseItem> items = project.getChildItemByClass(new Class[] { SubProject.class, UnitProject.class,
                SpecListing.class });
        if (CollectionUtil.isEmpty(items))
            return;
        for (BaseItem item : items) {
            // Items that carry no survey are skipped.
            if (item instanceof ISurvey) {
                Survey survey = ((ISurvey) item).getSurvey();
                updateSurvey(survey);
            }
        }
    }

    private void updateSurvey(Survey survey) {
        // The name check keeps a repeated run from adding a second "主材费" row; a null survey is
        // ignored.
        if (survey == null || survey.contains("主材费"))
            return;
        SurveyItem zcfItem = buildZCFitem();
        int index = survey.indexOf("材料费");
        if (index != -1)
            survey.add(index + 1, zcfItem);
        else
            survey.add(zcfItem);
        // The expression is calculated only after the item has been added to the survey.
        zcfItem.calcExpr();
    }
}
