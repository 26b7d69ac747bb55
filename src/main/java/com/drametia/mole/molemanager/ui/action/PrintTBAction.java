/*
 * Lets the user pick a TB file and reads it, through the parent's import flow, into a temporary
 * listing project for printing. importFile(Shell) sets the filePath field, which createPdm and the
 * four-argument importFile both read, so it has to run before them. A failed read closes the
 * project helper again and shows the first error.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/** 打印TB文件：选择TB投标文件，读入只读的临时工程，打开其报表。 */
public class PrintTBAction extends PrintBaseAction {

	@Override
	public boolean importFile(Shell shell) {
		filePath = openSelectionDialog(new String[] { "投标清单(*.TB)" }, new String[] { "*.TB;*.tb" }, shell);
		// A cancelled dialog gives null and returns here before any import. A null from
		// doImportFile also returns false without closing anything.
		if (filePath == null || doImportFile(shell, Project.CALCTYPE_LISTING) == null) {
			return false;
		}
		// An empty errors list means success and leaves the project open. Otherwise the helper is
		// closed and removed from the manager, and only the first error is shown.
		if (errors.isEmpty()) {
			return true;
		}
		helper.close();
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		DialogAssistant.openInfomation(errors.get(0));
		return false;
	}

	@Override
	public ProjectDataModel createPdm() {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(filePath);
		// The rule file and material database are fixed to the XM17 set, whatever the file holds.
		pdm.setRuleFileName(ImportComposite.CostQuotaNameEnum.XM17.getName());
		pdm.setMateDBName(MateDest.MateDB.XMMATERIAL17.getName());
		return pdm;
	}

	@Override
	public List<String> importFile(ProjectDataModel pdm, ProjectHelper prjHelper, Project prj, Shell shell) {
		List<String> tbErrors = new ArrayList<String>();
		// The can-import check comes first, so a file that cannot be opened gives FILE_NOT_OPEN
		// without anything being read.
		if (!TbUtil.canImportFile(prj, filePath)) {
			tbErrors.add(FILE_NOT_OPEN);
			return tbErrors;
		}
		ConvertConfig config = getConfig();
		// The print flag is set on the config before importTBFile receives it.
		config.setPrintTB(true);
		TbUtil.importTBFile(filePath, prj, config, tbErrors);
		return tbErrors;
	}
}
