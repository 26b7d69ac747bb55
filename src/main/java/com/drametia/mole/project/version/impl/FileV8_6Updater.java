/*
 * Upgrades a project to 8.6 in two passes. First every Quota in the project gets its rgCoef set to
 * 1. Then each Content whose calcAllQty is zero has its all-quantity recalculated with the
 * "Content.Qty" precision. Quotas are reset before contents are recalculated, and contents with a
 * non-zero calcAllQty are left unchanged.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

/**
 * 升级到V8.6
 */
public class FileV8_6Updater extends AbstractUpdater {
    /**
     * 8.6
     */
    private static final String VERSION = "8.6";

    /**
     * 构造函数
     */
    public FileV8_6Updater() {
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
        updateQuotas(project);
        updateContents(project);
    }

    private void updateContents(Project project){
        List<Content> contents = project.getChildrenByClass(Content.class);
        String key = Content.class.getSimpleName() + '.' + "Qty";
        // The precision is read before the empty check. With no contents it is fetched but never
        // used.
        final int qtyDec = project.getProjectParam().getPrecision(key);
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            if (!NumberUtil.doubleIsZero(content.getCalcAllQty())) {
                continue;
            }
            content._intenalRecalAllQty(qtyDec);
        }
    }

    private void updateQuotas(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            // The value is set unconditionally, so any earlier rgCoef value, such as 0.8, is
            // overwritten with 1.
            quota.setRgCoef(1D);
        }
    }
}
