/*
 * A ProjectModeAction that sets the project's controlling flag and then sets the AQWM and QT lock
 * rules, refreshing the focused tab.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.costtab.rule.LockRuleManager.LockRuleType;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

/** 控制价模式: switches the active project into or out of price control, and applies fee locks to the UI. */
public class CostControlExecuteAction extends ProjectModeAction {

	public static final String ID = "com.drametia.atom.shell.CostControlExecuteAction";

	public CostControlExecuteAction() {
		super("控制价", ID);
	}

	@Override
	protected void switchMode(Project project, boolean on) {
		project.setInControlling(on);
		// Turning the mode off unlocks both rules; turning it on locks each one as the project's
		// own flag says.
		if (!on) {
			changeUIControlLockState(LockRuleType.AQWM, false);
			changeUIControlLockState(LockRuleType.QT, false);
		} else {
			changeUIControlLockState(LockRuleType.AQWM, project.isAQWMSGFLock());
			changeUIControlLockState(LockRuleType.QT, project.isZLJNZGJLock());
		}
	}

	public static void changeUIControlLockState(LockRuleType type, boolean locked) {
		LockRuleManager.getInstance().setLocked(type, locked);
		// Every lock change refreshes the focused tab, so one switch refreshes it twice.
		ProjectViewUtils.refreshFocusTabItem();
	}
}
