/*
 * Wizard page that hosts an ImportEQDSettingComposite and exposes its validation info. A path set
 * before createControl runs is passed to the composite as its file path. getInfo and the composite
 * getter need createControl to have run first, because the composite is built only there.
 */
package com.drametia.mole.molemanager.importeqd.wizard;

import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.molemanager.importproject.ImportEQDSettingComposite;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ImportEQDSettingPage extends WizardPage{
	
	private ImportEQDSettingComposite importEQDSettingComposise;
	
	private String path;
	
	public ImportEQDSettingComposite getImportEQDSettingComposise() {
		return importEQDSettingComposise;
	}

	protected ImportEQDSettingPage(String pageName) {
		super(pageName);
		this.setTitle("导入文件信息设置");
	}
	
	protected ImportEQDSettingPage(String pageName,String title) {
		super(pageName);
		this.setTitle(title);
	}
	
	@Override
	public void createControl(Composite parent) {
		this.importEQDSettingComposise = new ImportEQDSettingComposite(parent, SWT.NONE);
		// Null or empty paths are skipped, so the page does not set the composite's path.
		if(!StringUtil.isStringEmptyOrNull(getPath())){
			this.importEQDSettingComposise.setStrFilePath(getPath());
		}
		this.setControl(importEQDSettingComposise);
	}
	
	public ValidateInfo getInfo(){
		return this.importEQDSettingComposise.getValidateInfo();
	}
	
	public String getPath() {
		return path;
	}

	/**
	 * Reaches the composite only if called before createControl.
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
