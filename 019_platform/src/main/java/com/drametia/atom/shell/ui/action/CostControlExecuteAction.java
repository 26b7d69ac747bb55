package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.costtab.rule.LockRuleManager.LockRuleType;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/** 控制价模式: switches the active project into or out of price control, and applies fee locks to the UI. */
public class CostControlExecuteAction extends Action {

	public static final String ID = "com.drametia.atom.shell.CostControlExecuteAction";

	public CostControlExecuteAction() {
		super("控制价", IAction.AS_CHECK_BOX);
		setId(ID);
	}

	@Override
	public void run() {
		Project project = ProjectViewUtils.getActiveProject();
		if (project == null) {
			setChecked(false);
			return;
		}
		project.setInControlling(isChecked());
		if (!isChecked()) {
			changeUIControlLockState(LockRuleType.AQWM, false);
			changeUIControlLockState(LockRuleType.QT, false);
		} else {
			changeUIControlLockState(LockRuleType.AQWM, project.isAQWMSGFLock());
			changeUIControlLockState(LockRuleType.QT, project.isZLJNZGJLock());
		}
		ProjectViewUtils.setActiveDirty(true);
		ProjectViewUtils.refreshViewsExceptReport();
	}

	public static void changeUIControlLockState(LockRuleType type, boolean locked) {
		LockRuleManager.getInstance().setLocked(type, locked);
		ProjectViewUtils.refreshFocusTabItem();
	}
}
