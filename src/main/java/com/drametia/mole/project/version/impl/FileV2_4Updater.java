/*
 * Updates file version 2.4 in three steps. It adds a "BCPMaterial" branch with value "5" under the
 * "单价" precision rule. It re-applies each quota adjustment expression that has no parsed tuples.
 * It rebuilds the content-type adjust handler for each of the executor's last policy files.
 * needsUpdate also reports true for a project that passes the version check but lacks the branch,
 * so such projects are updated again.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.ContentTypeHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class FileV2_4Updater extends AbstractUpdater {

    private static final String VERSION = "2.4";

    public FileV2_4Updater() {
        super(VERSION);
    }

    /**
     * 更新工程文件内容
     * 
     * @param project 更新的工程对象
     * @param withProcess 是否更新的同时返回进度事件
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 1. 增加主材单价精度规则
        addBCPMatePrecisionRule(project);

        // 2. 重新设置定额调整表达式
        updateQuotaAdjust(project);

        // 3. 重新生成政策文件的调整处理器
        updateContentHandler(project);
    }

    private void updateContentHandler(Project project) {
        // The executor must not be null; without a content-type handler there is nothing to
        // rebuild.
        PolicyExecutor executor = project.getExecutor();
        ContentTypeHandler handler = executor.getContentTypeHandler();
        if (handler == null)
            return;

        List<PolicyFile> policFiles = executor.getLastPolicyFiles();
        if (CollectionUtil.isEmpty(policFiles))
            return;

        for (PolicyFile file : policFiles) {
            // Each policy file gets its handler rebuilt against this project.
            handler.buildAdjustHandler(project, file);
        }
    }

    private void updateQuotaAdjust(Project project) {
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(
                project.getChildItemByClass(new Class[] { Quota.class }), Quota.class);

        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }

        for (Quota quota : quotas) {
            QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();

            // Quotas without an adjust list are skipped.
            if (quotaAdjustList == null) {
                continue;
            }

            updateQuotaAdjustExpr(quotaAdjustList.getAdjList());
        }
    }

    private void updateQuotaAdjustExpr(List<QuotaAdjust> adjList) {

        if (CollectionUtil.isEmpty(adjList)) {
            return;
        }

        Tuples<String, IAdjustQuotaHandler> tuples;
        for (QuotaAdjust quotaAdjust : adjList) {
            tuples = quotaAdjust.getAdjExprTuples();
            // Adjusts that already have tuples are left alone.
            if (tuples != null) {
                continue;
            }
            // Assigning the current expression back through setAdjExpr makes the setter recompute
            // whatever it derives from the expression, for adjusts that lack tuples.
            quotaAdjust.setAdjExpr(quotaAdjust.getAdjExpr());
        }
    }

    private void addBCPMatePrecisionRule(Project project) {
        RuleList precisionRules = project.getPrecisionRules();
        if (precisionRules == null) {
            return;
        }

        Rule findRule = precisionRules.findRule("单价");
        if (findRule == null) {
            return;
        }

        // 增加主材分支
        Rule rule = findRule.addBranch("className", "BCPMaterial");
        // Both the default and the current value of the new branch are set to "5".
        rule.setDefValue("5");
        rule.setValue("5");
    }

    @Override
    public boolean needsUpdate(Project project, String version) {
        // If the base check already asks for an update, it is returned at once. Otherwise an
        // update is needed only when the "单价" rule exists but has no BCPMaterial branch; with no
        // precision rules or no such rule, the answer is false.
        boolean flag = super.needsUpdate(project, version);
        if (flag) {
            return flag;
        }
        RuleList precisionRules = project.getPrecisionRules();
        if (precisionRules == null) {
            return false;
        }
        Rule findRule = precisionRules.findRule("单价");
        if (findRule == null) {
            return false;
        }

        int index = findRule.indexOfBranch("className", "BCPMaterial");
        if (index < 0) {
            return true;
        }
        return false;
    }

}
