/*
 * Imports a .bqe file: it takes a path, asks the user for one when none was given, and opens
 * ImportBimDialog on it if the file exists. The path lives in the inherited importPath field,
 * which run overwrites, so a second call on the same instance reuses the first chosen file.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.filemanage.backing.AbstractFileContentManger;
import com.drametia.mole.molemanager.importproject.ImportBimDialog;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 导入海迈BIM文件
 */
public class ImportBimProjectAction extends BaseImportFileManagerAction {
    public ImportBimProjectAction() {
    }

    /**
     * Supplying a non-empty path skips the file chooser in run.
     */
    public ImportBimProjectAction(AbstractFileContentManger fileManager, String importPath) {
        super(fileManager, importPath);
    }

    public void run() {
        if (StringUtil.isStringEmptyOrNull(this.importPath)) {
            String[] names = {"海迈BIM文件 (*.bqe)"};
            String[] exts = {"*.bqe"};
            this.importPath = FileDialogCreator.openSelectionDialog(ShellUtils.getActiveShell(), names, exts, "导入海迈BIM文件", true);
            if (this.importPath == null)
                return;
        }
        this.importPath = buildFileFullName(this.importPath, ".BQE");
        // The existence check uses the name returned by buildFileFullName, not the raw input. A
        // missing file only produces a notice.
        if (FileUtil.fileExist(this.importPath)) {
            doImportBimFile(this.importPath);
        } else {
            DialogAssistant.openInfomation("找不到文件，请检查文件名是否正确。");
        }
    }

    private void doImportBimFile(String path) {
        ImportBimDialog importBIMDialog = new ImportBimDialog(ShellUtils.getActiveShell(), path);
        importBIMDialog.open();
    }
}
