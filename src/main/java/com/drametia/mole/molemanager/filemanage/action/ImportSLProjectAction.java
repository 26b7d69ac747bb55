/*
 * Imports an .sl project file. On 64-bit platforms it stops with a notice; otherwise it uses the
 * inherited importPath or asks for a file, builds the full name with the .sl extension, and opens
 * ImportSLDialog when that file exists. Because run stores the chosen path in importPath, a later
 * call on the same instance skips the chooser.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.filemanage.backing.AbstractFileContentManger;
import com.drametia.mole.molemanager.importproject.ImportSLDialog;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

public class ImportSLProjectAction extends BaseImportFileManagerAction {
    public ImportSLProjectAction(AbstractFileContentManger fileManager, String importPath) {
        super(fileManager, importPath);
    }

    public ImportSLProjectAction() {
    }

    public void run() {
        // The check sits here as well as in ImportSLAction, so callers that build this action
        // directly are refused too.
        if (PlatFormUtil.isX86_64OS()) {
            DialogAssistant.openInfomation("64位版本不支持导入海迈算量工程文件。");
            return;
        }
        if (StringUtil.isStringEmptyOrNull(this.importPath)) {
            String[] names = {"海迈算量工程文件 (*.sl)"};
            String[] exts = {"*.sl"};
            this.importPath = FileDialogCreator.openSelectionDialog(ShellUtils.getActiveShell(), names, exts, "导入海迈算量工程文件", true);
            if (this.importPath == null)
                return;
        }
        this.importPath = buildFileFullName(this.importPath, ".sl");
        if (FileUtil.fileExist(this.importPath)) {
            doImportSLFile(this.importPath);
        } else {
            DialogAssistant.openInfomation("找不到文件，请检查文件名是否正确。");
        }
    }

    private void doImportSLFile(String path) {
        ImportSLDialog importSLDialog = new ImportSLDialog(ShellUtils.getActiveShell(), path);
        importSLDialog.open();
    }
}
