package com.drametia.mole.project.projectoperate;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;

/**
 * 招投标模式 处理类
 */
public class BidingHandler
{
	/**
	 * 处理项目 切换为 招投标 模式
	 * 
	 * @param project
	 */
	public static void handleBiding(Project project)
	{
		// A null project is ignored.
		if (project == null)
		{
			return;
		}
		// 设置工程进入 招投标 模式
		project.setInBiding(true);

		// 单价控制模式 进入 招投标 后，不允许 编辑
		project.setControlPriceEditable(false);

		// 进入 招投标 模式后，切换为单价锁定模式
		CostControlNBidUtil.lockAccount(project, true);
		// 进入 招投标 后，工程逻辑自动 切换为 锁定型
		CostControlNBidUtil.changeLogic(project, true);
		IProjectParam projectParam = project.getProjectParam();
		// This is cleared last, after the mode, lock and logic changes have been applied.
		projectParam.setBoolParam("FIRST_IN_BID", false);
	}

	/**
	 * 处理项目 切换为招投标模式，并且将预算单价转换为控制单价
	 * 
	 * @param project
	 * @see #handleBiding(Project)
	 */
	public static void handleBidingAndCtrlPrice(Project project)
	{
		// handleBiding runs first, so the prices below are copied into a project already switched
		// and locked for bidding.
		if (project == null)
		{
			return;
		}
		// 切换为 招投标 模式
		handleBiding(project);
		// 将预算单价 赋值到 控制单价
		CostControlNBidUtil.preToCtrl(project);
		// 将材料原始价格 赋值到 材料控制考核价
		CostControlNBidUtil.matePriToCtrl(project);
	}
}
