/*
 * On a CLOSE event, discards the closed project's command history in CommandHistoryManager; other
 * events and a null project are ignored, mirroring the registration done on OPEN.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectEvent;

public class RemoveCommandPrjListener implements IPrjEventListener {

	@Override
	public void trigger(Project otherSelectPrj, ProjectEvent event) {
		if (otherSelectPrj == null) {
			return;
		}
		if (event == ProjectEvent.CLOSE) {
			// 关闭工程，移除该工程的命令历史
			CommandHistoryManager.getInstance().remove(otherSelectPrj);
		}
	}
}
