/*
 * Base for Excel import actions: it holds the workbook given at construction, and each subclass
 * implements both importExcelFile variants, which take a list of names, a target project and
 * boolean flags.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.cost.business.project.Project;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractImportExcelAction {
	
	protected Workbook book;
	
	public AbstractImportExcelAction(Workbook book) {
		this.book = book;
	}
	
	public abstract void importExcelFile(List<String> names, Project project, boolean isDefault, boolean repeatPackage);
	public abstract void importExcelFile(List<String> names, Project project ,boolean isDefault, boolean repeatPackage, boolean importDefault);

}
