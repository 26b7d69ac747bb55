/*
 * Checks that RegistCalcListener adds exactly one CommonCalcDealer to a project's command
 * listeners, even when it is triggered twice on OPEN and a different listener was registered
 * first.
 */
package com.drametia.mole.molemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;
import com.drametia.mole.project.projectmanager.ProjectEvent;

import org.junit.jupiter.api.Test;

class RegistCalcListenerTest {

	@Test
	void anOpenedProjectGetsOneCalcDealerWhenAnotherListenerCameFirst() {
		Project project = new Project();
		CommandHistoryManager manager = CommandHistoryManager.getInstance();
		manager.addListener(project, new ICommandListener() {
			public void notifyExecute(Object receiver, Result result) {
			}

			public void notifyUndo(Object receiver, Result anti) {
			}

			public void notifyRedo(Object receiver, Result memo) {
			}

			public void notifyClear() {
			}
		});
		try {
			// The second trigger on the same project must not add a second dealer, and the earlier
			// listener must not hide the first dealer.
			new RegistCalcListener().trigger(project, ProjectEvent.OPEN);
			new RegistCalcListener().trigger(project, ProjectEvent.OPEN);
			int dealers = 0;
			for (ICommandListener listener : manager.getListeners(project)) {
				if (listener instanceof CommonCalcDealer) {
					dealers++;
				}
			}
			assertEquals(1, dealers);
		} finally {
			// Removing the project clears its listeners from the CommandHistoryManager singleton.
			manager.remove(project);
		}
	}
}
