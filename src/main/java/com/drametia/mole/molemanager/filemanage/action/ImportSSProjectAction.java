/*
 * Imports an .ss or .ss2 exchange file. run takes the inherited importPath or asks the user for
 * one, then opens ImportSSDialog if the file exists or shows a not-found notice. The chosen path
 * is stored in importPath, so later calls on the same instance reuse it.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.filemanage.backing.AbstractFileContentManger;
import com.drametia.mole.molemanager.importproject.ImportSSDialog;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 导入海迈交互文件的action.
 */
public class ImportSSProjectAction extends BaseImportFileManagerAction {
    public ImportSSProjectAction(AbstractFileContentManger fileManager, String importPath) {
        super(fileManager, importPath);
    }

    public ImportSSProjectAction() {
    }

    public void run() {
        if (StringUtil.isStringEmptyOrNull(this.importPath)) {
            String[] names = {"海迈爽算交互文件 (*.ss,*.ss2)"};
            // Both patterns sit in one filter entry, separated by a semicolon. On 64-bit systems
            // both arrays are replaced so that only .ss2 files are offered.
            String[] exts = {"*.ss;*.ss2"};
            if (PlatFormUtil.isX86_64OS()) {
                names = new String[]{"海迈爽算交互文件 ( *.ss2)"};
                exts = new String[]{"*.ss2"};
            }
            this.importPath = FileDialogCreator.openSelectionDialog(ShellUtils.getActiveShell(), names, exts, "导入海迈爽算交互文件", true);
            if (this.importPath == null)
                return;
        }
        // Unlike the .bqe and .sl actions, this path is not passed through buildFileFullName, so
        // it is checked exactly as given.
        if (FileUtil.fileExist(this.importPath)) {
            doImportSSFile(this.importPath);
        } else {
            DialogAssistant.openInfomation("找不到文件，请检查文件名是否正确。");
        }
    }

    private void doImportSSFile(String path) {
        ImportSSDialog importSSDialog = new ImportSSDialog(ShellUtils.getActiveShell(), path);
        importSSDialog.open();
    }
}
