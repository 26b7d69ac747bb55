/*
 * Adapts a Project to the command framework's IContrlListener. unRedo decides on the UI thread
 * whether undo/redo is allowed, based on the tab focused in the active project detail view. calc
 * recalculates the project when one was given.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.IContrlListener;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;

public class CommandContrlListener implements IContrlListener {

    private Project project;

    public CommandContrlListener(Project project) {
        this.project = project;
    }

    @Override
    public boolean unRedo() {
        // Serves as a flag: the UI-thread runnable appends to it to veto undo/redo.
        final StringBuffer sb = new StringBuffer();
        // syncExec blocks until the runnable finishes on the display thread, so the flag is
        // settled before it is checked below.
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                ProjectDetailView detailView = ProjectViewUtils.getActiveProjectDetailView();
                // With no active detail view the flag stays empty and undo/redo is allowed.
                if (detailView == null) {
                    return;
                }
                CTabItem focusTabItem = detailView.getFocusTabItem();
                // Undo/redo is refused while a GrpListingCTabItem tab has focus.
                if (focusTabItem instanceof GrpListingCTabItem) {
                    sb.append(false);
                    return;
                }

            }
        });

        if (sb.length() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public void calc() {
        // A listener built with a null project skips recalculation.
        if (project == null) {
            return;
        }

        project.calc();
    }

}
