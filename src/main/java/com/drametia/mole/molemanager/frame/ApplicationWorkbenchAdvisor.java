/*
 * Supplies the workbench with its window advisor and the starting perspective. During initialize
 * it prunes contributed action sets and perspectives, and it turns off saving and restoring
 * workbench state, so each start opens the fixed perspective. preShutdown lets the workbench close
 * only after all projects have closed, saving modified global parameters first. postShutdown then
 * persists any layout changes.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.shell.ui.action.CloseAllProjectAction;
import com.drametia.atom.shell.ui.state.LayoutManager;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.log.HyLogUtil;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "com.drametia.mole.molemanager.MoleManagerPersperctive"; //$NON-NLS-1$

	/**
	 * Kept only so that each window advisor created below receives the launch context.
	 */
	private IApplicationContext context;

	public ApplicationWorkbenchAdvisor(IApplicationContext context) {
		this.context = context;
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(context, configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	/**
	 * Returning false vetoes the shutdown, so the workbench stays open whenever doCloseAllProject
	 * reports failure.
	 */
	public boolean preShutdown() {
		if (CloseAllProjectAction.doCloseAllProject()) {
			// 如果GlobalParams已经被修改，
			// 保存到配置文件中
			if (GlobalParams.getParams().isModified()) {
				// Saved only when modified, and only after the projects have closed.
				GlobalParams.getParams().saveDefaultConfig();
			}

			return super.preShutdown();
		}
		return false;
	}

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Action sets whose ids lie outside com.drametia are removed from the registry. Those under
		// com.drametia but outside com.drametia.mole stay registered but start hidden.
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();

		IActionSetDescriptor[] actionSets = reg.getActionSets();

		HyLogUtil.logInfo("aw remove external actionset");
		// For example, "org.example.actions" is removed, "com.drametia.atom.edit" stays but starts
		// hidden, and "com.drametia.mole.tools" stays visible.
		for (int i = 0; i < actionSets.length; i++) {
			if (!actionSets[i].getId().startsWith("com.drametia")) {
				IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
				reg.removeExtension(ext, new Object[] { actionSets[i] });
			} else if (!actionSets[i].getId().startsWith("com.drametia.mole")) {
				actionSets[i].setInitiallyVisible(false);
			}
		}

		// 透视图
		IPerspectiveRegistry iperReg = WorkbenchPlugin.getDefault().getPerspectiveRegistry();
		IPerspectiveDescriptor[] perDescs = iperReg.getPerspectives();

		PerspectiveRegistry perReg;
		// Same length as the perspective list; entries that are kept remain null, so
		// removeExtension also receives those null slots.
		Object[] removedPerDescs = new Object[perDescs.length];

		HyLogUtil.logInfo("aw remove external perspective");

		// Removal needs the internal PerspectiveRegistry type; with any other registry no
		// perspective is removed.
		if (iperReg instanceof PerspectiveRegistry) {
			perReg = (PerspectiveRegistry) iperReg;
			for (int i = 0; i < perDescs.length; i++) {
				// Only ids under com.drametia.atom.shell or com.drametia.mole.molemanager survive;
				// "com.drametia.mole.other", for instance, is queued for removal.
				if (!perDescs[i].getId().startsWith("com.drametia.atom.shell")
						&& !perDescs[i].getId().startsWith("com.drametia.mole.molemanager")) {
					removedPerDescs[i] = perDescs[i];
				}
			}
			perReg.removeExtension(null, removedPerDescs);
		}

		// Without saved state, the workbench does not restore earlier windows and layouts at
		// startup.
		configurer.setSaveAndRestore(false);
	}

	public void postStartup() {
		super.postStartup();

	}

	public void postShutdown() {
		super.postShutdown();
		// Runs after the workbench has shut down and writes the layout only if LayoutManager
		// reports it changed.
		LayoutManager.getInstance().saveWhenModified();

	}

}
