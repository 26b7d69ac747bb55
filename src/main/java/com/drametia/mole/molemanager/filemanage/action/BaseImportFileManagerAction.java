/*
 * Adds an import path to FileManagerAction, given through the constructor or setImportPath and
 * kept in a protected field for subclasses.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.mole.molemanager.filemanage.backing.AbstractFileContentManger;

public class BaseImportFileManagerAction extends FileManagerAction {

	/**
	 * importPath:(基准文件)
	 */
	protected String importPath;

	public BaseImportFileManagerAction(AbstractFileContentManger fileManager,String importPath) {
		super(fileManager);
		this.importPath=importPath;
	}


	/**
	 * setImportPath:(). <br>
	 *
	 * @param importPath
	 */
	public void setImportPath(String importPath) {
		this.importPath = importPath;
	}


	/**
	 * Creates a new instance of BaseImportFileManagerAction.
	 *
	 */
	public BaseImportFileManagerAction() {
		// This constructor leaves both importPath and fileManager null until their setters are
		// called.
		super();
	}


}
