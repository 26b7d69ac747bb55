/*
 * Builds the initial page layout of the project perspective with the Eclipse workbench API.
 */
package com.drametia.atom.shell.frame;

import com.drametia.atom.shell.frame.views.ProjectDetailView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The project perspective: no editor area, one folder where each open project's detail view is stacked. */
public class AtomShellPerspective implements IPerspectiveFactory {

	public static final String ID = AtomShellPlugin.PERSPECTIVE_ID;

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// A ratio of 1.0 gives the folder the whole page.
		IFolderLayout folder = layout.createFolder("com.drametia.atom.shell.projectFolder", IPageLayout.TOP, 1.0f,
				layout.getEditorArea());
		// The :* wildcard accepts the view under any secondary id, so each project's instance
		// lands in this folder.
		folder.addPlaceholder(ProjectDetailView.ID + ":*");
	}
}
