/*
 * Upgrades a project to 8.3 in three steps: the concrete adjustment type update, the GCTZ update,
 * and an area policy setting. The area step applies only to projects on the 2017 Fujian cost quota
 * that have a policy executor with last policy files. It scans those files and writes the
 * POLICY_AREA_SCHEME project parameter for the first file whose name matches one of four fixed
 * policy document names.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 升级到V8.3
 */
public class FileV8_3Updater extends AbstractUpdater {
    /**
     * 8.3
     */
    private static final String VERSION = "8.3";

    /**
     * 构造函数
     */
    public FileV8_3Updater() {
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
        GCTZUpdaterHelper.updateGCTZ(project);
        // 增加区域政策
        updateAraePolicy(project);
    }

    private void updateAraePolicy(Project project) {
        // 该项目不是2017福建定额,不用处理
        if (!project.is17FJCostQuota()) {
            return;
        }
        PolicyExecutor executor = project.getExecutor();
        if (executor == null) {
            return;
        }
        List<PolicyFile> lastPolicyFiles = executor.getLastPolicyFiles();
        if (CollectionUtil.isEmpty(lastPolicyFiles)) {
            return;
        }
        // The parameters object is fetched once and changed in place. Nothing is written unless a
        // file name matches.
        IProjectParam projectParam = project.getProjectParam();
        for (PolicyFile policyFile : lastPolicyFiles) {
            // Each break ends the scan at the first match. If several matching files are present,
            // the earliest one in the list decides the scheme, and files that match no name are
            // passed over.
            if (StringUtil.sameStr("榕建价[2017]4号文", policyFile.getName())) {
                projectParam.setStringParam("POLICY_AREA_SCHEME", "福州政策");
                break;
            }
            if (StringUtil.sameStr("漳建价[2018]44号文", policyFile.getName())) {
                projectParam.setStringParam("POLICY_AREA_SCHEME", "漳州政策");
                break;
            }
            if (StringUtil.sameStr("泉建综[2018]67号文", policyFile.getName())) {
                projectParam.setStringParam("POLICY_AREA_SCHEME", "泉州政策");
                break;
            }
            if (StringUtil.sameStr("莆建管[2019]83号文", policyFile.getName())) {
                projectParam.setStringParam("POLICY_AREA_SCHEME", "莆田政策");
                break;
            }
        }

    }
}
