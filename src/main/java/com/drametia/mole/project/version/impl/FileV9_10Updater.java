/*
 * Upgrades a project to 9.10 in two parts. For each material in the material list, it makes sure
 * the JX usage exists and, when an audit record exists, the audit JX usage too. For materials of
 * type "J" that have children, it also clears monPrice, monCode, source and both tax prices. It
 * then adds a "JXQuotaMaterial" class branch with value 2 under the "单价" rule, in both the normal
 * and the audit precision rule lists, unless that branch already exists.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 升级到V9.10 部分内容升级
 */
public class FileV9_10Updater extends AbstractUpdater {
    /**
     * 9.10
     */
    private static final String VERSION = "9.10";

    /**
     * 构造函数
     */
    public FileV9_10Updater() {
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
        updateJXUsage(project);
        addJXPrecision(project);
    }

    private void updateJXUsage(Project project) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null || !materialList.hasChildren()) {
            return;
        }
        // Inside the lambda, return ends only the current material and moves on to the next one.
        materialList.getChildrenByClass(Material.class).forEach((mate) -> {
            if (mate.getJxUsage() == null) {
                mate.setJxUsage(new MaterialUsage());
            }
            MaterialAudit materialAudit = mate.getMaterialAudit();
            if (materialAudit != null) {
                MaterialUsage auditJXUsage = materialAudit.getAuditJXUsage();
                if (auditJXUsage == null) {
                    materialAudit.setAuditJXUsage(new MaterialUsage());
                }
            }
            // The missing usages are filled before this filter, so materials that are not "J" and
            // materials without children still receive them.
            if (!"J".equals(mate.getRCJType()) || !mate.hasChildren()) {
                return;
            }
            // Prices are reset to 0, and the code and source are reset to null.
            mate.setMonPrice(0D);
            mate.setMonCode(null);
            mate.setSource(null);
            mate.setAfterTaxPrice(0D);
            mate.setBeforeTaxPrice(0D);
        });
    }

    private void addJXPrecision(Project project) {
        RuleList precisionRules = project.getPrecisionRules();
        updateJXPrecision(precisionRules);
        // The two rule lists are handled independently, so a missing normal list does not stop the
        // audit list from being updated.
        precisionRules = project.getAuditPreRules();
        updateJXPrecision(precisionRules);
    }

    private void updateJXPrecision(RuleList precisionRules) {
        if (precisionRules == null) {
            return;
        }
        Rule findRule = precisionRules.findRule("单价");
        if (findRule == null) {
            return;
        }
        Rule jxRule = findRule.getBranch("className", "JXQuotaMaterial");
        // An existing branch is left as it is, so running this again neither adds a second branch
        // nor overrides its value.
        if (jxRule != null) {
            return;
        }
        jxRule = findRule.addBranch("className", "JXQuotaMaterial");
        jxRule.setDefValue("2");
        jxRule.setValue("2");
    }
}
