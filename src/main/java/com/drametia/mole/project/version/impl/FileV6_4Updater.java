/*
 * Upgrades a project to file version 6.4. The project first goes through
 * CostQuotaVerManager.trySyncToNewVersion. For 17XM projects using the 厦建价[2017]15号文 policy, the
 * 措施费用(扣除扬尘喷雾费) table is then replaced by the policy source's version, after the old table is
 * copied into the handler's backup adjusts and the new one into its adjusts. Finally every quota
 * named after one of three dust-spray costs adds its total to its own YCPWF value. Each quota's
 * YCPWF is then added to every CostItem ancestor up to and including the Project.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.CostTabAdjustHandler;
import com.drametia.atom.cost.business.project.policy.IPolicyTypeHandle;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.project.policy.SysCostTabPolicyAdjust;
import com.drametia.atom.cost.business.project.policy.SysCostTabPolicyHandler;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

/**
 * 6.4 版更新：替换17版项目中的措施费用(扣除扬尘喷雾费)表，并将扬尘喷淋相关定额的费用以YCPWF逐级汇总到上级节点
 *
 */
public class FileV6_4Updater extends AbstractUpdater {
	private static final String VERSION = "6.4";

	public FileV6_4Updater() {
		super(VERSION);
	}

	/**
	 * These three quota names select which quotas have their total added to YCPWF in
	 * handleQuotaValueSet.
	 */
	private static String YCPLXTAZF = "扬尘喷淋系统安装费";
	private static String YCPLXTRCSYF = "扬尘喷淋系统日常使用费";
	private static String YDSPWJSYF = "移动式喷雾机使用费";
	/**
	 * Table name searched both in the policy file's StepCost adjusts and in the project's own
	 * StepCost tables.
	 */
	private final static String StepCostTabName = "措施费用(扣除扬尘喷雾费)";
	private static final String XM_StepCostName = "厦建价[2017]15号文";

	/**
	 * 对于17版项目，用厦建价[2017]15号文中的措施费用(扣除扬尘喷雾费)表替换项目中的同名表
	 * 
	 * @param project
	 */
	private void updateExcutor(Project project) {
		// Only 17XM projects are touched, and among them only those whose executor already holds
		// the named policy file.
		if (!project.is17XMCostQuota()) {
			return;
		}
		PolicyExecutor executor = project.getExecutor();
		if (!executor.hasPolicyFile(XM_StepCostName)) {
			return;
		}
		// 获取该政策文件的费用表调整处理
		CostTabAdjustHandler costTabAdjustHandler = executor.getCostTabAdjustHandler();

		// The handler registered under the policy file name supplies both the backup adjusts and
		// the active adjusts.
		Tuple<String, IPolicyTypeHandle> handleTuple = costTabAdjustHandler.getPolicyHandles().findFirstByLeft(XM_StepCostName);
		if (handleTuple == null) {
			return;
		}
		// The cast assumes the registered handle is a SysCostTabPolicyHandler.
		SysCostTabPolicyHandler policyHandle = (SysCostTabPolicyHandler) handleTuple.right();

		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		PolicyFile policyFile = factory.getPolicyByName(XM_StepCostName);
		List<SysCostTabPolicyAdjust> sysCostTabAdjusts = policyFile.getSysCostTabAdjusts();
		CostTab newYCPWCostTab = null;

		// The break leaves only the inner loop, so when several StepCost adjusts contain the
		// table, the last one found is used.
		for (SysCostTabPolicyAdjust policyAdjust : sysCostTabAdjusts) {
			if (!policyAdjust.getType().equals("StepCost")) {
				continue;
			}
			List<CostTab> adjustCostTabs = policyAdjust.getCostTabs();
			for (CostTab costTab : adjustCostTabs) {
				if (StepCostTabName.equals(costTab.getName())) {
					newYCPWCostTab = costTab;
					break;
				}
			}
		}

		// 获取当前项目费用汇总中的原措施费用表
		CostTab oldYCPWCostTab = project.getCostQuota().getCostTabByName("StepCost", StepCostTabName);
		// 原来文件中的表，放到备份数据中
		List<SysCostTabPolicyAdjust> backAdjusts = policyHandle.getBackAdjusts();
		// Every StepCost backup adjust gets its own clone of the project's current table, keeping
		// the pre-update version. A failed clone skips that adjust silently.
		if (backAdjusts != null && oldYCPWCostTab != null) {
			for (SysCostTabPolicyAdjust sysCostTabPolicyAdjust : backAdjusts) {
				if (!sysCostTabPolicyAdjust.getType().equals("StepCost")) {
					continue;
				}
				try {
					sysCostTabPolicyAdjust.getCostTabs().add(oldYCPWCostTab.clone());
				} catch (CloneNotSupportedException e) {
				}
			}
		}

		// 将计价文件中的表复制到调整计价文件中
		List<SysCostTabPolicyAdjust> adjusts = policyHandle.getAdjusts();
		// Every StepCost adjust gets its own clone of the new table, so later edits to one copy do
		// not reach the others.
		if (adjusts != null && newYCPWCostTab != null) {
			for (SysCostTabPolicyAdjust sysCostTabPolicyAdjust : adjusts) {
				if (!sysCostTabPolicyAdjust.getType().equals("StepCost")) {
					continue;
				}
				try {
					sysCostTabPolicyAdjust.getCostTabs().add(newYCPWCostTab.clone());
				} catch (CloneNotSupportedException e) {
				}
			}
		}
		// 将当前费用汇总中的数据清空，并重新赋值
		if (oldYCPWCostTab != null && newYCPWCostTab != null) {
			// The old table is cleared and refilled in place rather than replaced. Anything
			// already referring to the project's table object sees the new content.
			oldYCPWCostTab.clear();
			oldYCPWCostTab.assign(newYCPWCostTab);
		}

	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if (project == null)
			return;
		// 尝试同步到新版定额
		CostQuotaVerManager.trySyncToNewVersion(project);
		// 更新政策文件中的措施费用表
		updateExcutor(project);

		// Every quota in the project is visited, not only the three named ones.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for (Quota quota : quotas) {
			// Sets the quota's own YCPWF before propagating it. Example: a 扬尘喷淋系统安装费 quota with
			// total 100 and no prior YCPWF gets 100, and addToOwner then adds 100 to each
			// ancestor.
			handleQuotaValueSet(quota);
			// Any quota that already carries a YCPWF value also has it propagated, whatever its
			// name.
			addToOwner(quota);
		}

	}

	/**
	 * 从子节点逐级更新到父节点
	 */
	private void addToOwner(BaseItem item) {
		// Items that are not CostItems have no result values to propagate, and a Project has no
		// ancestors to add to.
		if (!(item instanceof CostItem)) {
			return;
		}
		if (item instanceof Project) {
			return;
		}
		IBaseItem owner = item.getOwner();
		// An item whose direct owner is not a CostItem propagates nothing, even if a CostItem sits
		// higher up.
		if (!(owner instanceof CostItem)) {
			return;
		}
		CostItem targetCost = (CostItem) item;
		// Only this item's YCPWF is added to each ancestor in turn.
		while (owner instanceof CostItem) {
			CostItem parent = (CostItem) owner;
			addToParentValueSet(parent, targetCost);
			// Stops at the Project so nothing is added above it, even if the Project has an owner.
			if (parent instanceof Project) {
				break;
			}
			owner = parent.getOwner();
		}
	}

	/**
	 * 将子节点的YCPWF费用累加到父节点
	 * 
	 * @param parent
	 * @param costItem
	 */
	private void addToParentValueSet(CostItem parent, CostItem costItem) {
		ValueSet targetVS = costItem.getResultValueSet();
		ValueSet parentVS = parent.getResultValueSet();
		// A child without a YCPWF value leaves the parent unchanged instead of adding zero.
		Double value = targetVS.getValue("YCPWF");
		if (value != null) {
			parentVS.add("YCPWF", value);
		}
	}

	/**
	 * 针对quota节点更新扬尘喷淋的费用
	 */
	private void handleQuotaValueSet(Quota quota) {
		String name = quota.getName();
		if (StringUtil.isStringEmptyOrNull(name)) {
			return;
		}
		// Matching is by exact name against the three constants; an empty or null name returns
		// earlier.
		if (StringUtil.sameStr(name, YCPLXTAZF) || StringUtil.sameStr(name, YCPLXTRCSYF) || StringUtil.sameStr(name, YDSPWJSYF)) {
			ValueSet valueSet = quota.getResultValueSet();
			// The quota's total is added to whatever YCPWF it already holds.
			valueSet.add("YCPWF", quota.getTotal());
		}
	}
}
