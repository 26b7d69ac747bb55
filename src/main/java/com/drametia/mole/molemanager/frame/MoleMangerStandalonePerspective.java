/*
 * Builds a fixed layout with the editor area hidden and one standalone, untitled welcome view
 * placeholder placed to the left of the editor area at the full ratio.
 */
package com.drametia.mole.molemanager.frame;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class MoleMangerStandalonePerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective.
	 */
	public static final String ID = "com.drametia.mole.molemanager.MoleManagerPersperctive";

	public void createInitialLayout(IPageLayout layout) {
		String editArea = layout.getEditorArea();
		
		
		layout.setFixed(true);
		layout.setEditorAreaVisible(false);
		String vWelcomeId = "com.drametia.mole.molemanager.WelcomeView";
		layout.addStandaloneViewPlaceholder(vWelcomeId, IPageLayout.LEFT, 1.0f, editArea, false);

	}

}
