/*
 * Recalculates the held Project after every command execute, undo or redo, while notifyClear does
 * nothing. With a null project every notification is a no-op.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;

public class CommonCalcDealer implements ICommandListener {

    private Project project;

    public CommonCalcDealer(Project project) {
        this.project = project;
    }

    @Override
    public void notifyExecute(Object receiver, Result result) {
        calc();
    }

    @Override
    public void notifyUndo(Object receiver, Result anti) {
        calc();
    }

    @Override
    public void notifyRedo(Object receiver, Result memo) {
        calc();
    }

    /**
     * Clearing the command history changes no project data, so nothing is recalculated.
     */
    @Override
    public void notifyClear() {

    }

    private void calc() {
        if (project == null) {
            return;
        }

        project.calc();
    }

}
