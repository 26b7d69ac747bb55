/*
 * Routes the import of an .sl project file by the active perspective, after refusing on 64-bit
 * platforms. The shell perspective opens ImportSLFileProjectDialog; any other perspective runs
 * ImportSLProjectAction, which picks and opens the file.
 */
package com.drametia.mole.action;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.mole.molemanager.filemanage.action.ImportSLProjectAction;
import com.drametia.mole.molemanager.ui.action.dialog.ImportSLFileProjectDialog;
import com.drametia.support.platform.PlatFormUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Perspective;

/**
 * @description：导入海迈算量工程文件
 */
public class ImportSLAction implements IWorkbenchWindowActionDelegate {
    @Override
    public void init(IWorkbenchWindow window) {
    }

    @Override
    public void run(IAction action) {
        // This check comes before the perspective branch, so on a 64-bit system neither the dialog
        // nor the action is created and only the notice is shown.
        if (PlatFormUtil.isX86_64OS()) {
            DialogAssistant.openInfomation("64位版本不支持导入海迈算量工程文件。");
            return;
        }
        Perspective activePerspective = PerspectiveInternalUtil.getActivePerspective();
        // This is the same case-insensitive perspective id test used by the other import actions
        // in this package.
        if ("com.drametia.atom.shell.atomshellperspective".equalsIgnoreCase(activePerspective.getDesc().getId())) {
            ImportSLFileProjectDialog importSLFileProjectDialog = new ImportSLFileProjectDialog(ShellUtils.getActiveShell());
            importSLFileProjectDialog.open();
        } else {
            ImportSLProjectAction importSLProjectAction = new ImportSLProjectAction();
            importSLProjectAction.run();
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    @Override
    public void dispose() {
    }
}
