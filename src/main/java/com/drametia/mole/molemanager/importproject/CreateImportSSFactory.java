/*
 * Builds and caches one import panel per file extension, then forwards the path, project-model,
 * completeness and import calls to the panel registered for that extension. createComposite must
 * run for an extension before the other calls can reach a panel. Unknown or unregistered
 * extensions yield null or false rather than an error.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.create.composite.ICreateImportExtensionFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CreateImportSSFactory implements ICreateImportExtensionFactory {
	/**
	 * Keys include the leading dot; ".ss" and ".ss2" map to the same panel instance.
	 */
	private Map<String, IImportComposite> type2ComMap = new HashMap<String, IImportComposite>();
	public void createComposite(String ext, Composite parent) {
		// Each extension gets a panel only once; later calls return early even when given a
		// different parent.
		if(type2ComMap.containsKey(ext)) return;
		
		if(".sl".equals(ext)){
			CreateImportSLComposite com = new CreateImportSLComposite(parent, null, SWT.NONE);
			type2ComMap.put(ext, com);
		}else if(".ss".equals(ext) || ".ss2".equals(ext)){
			CreateImportSSComposite com = new CreateImportSSComposite(parent, null, SWT.NONE);
			// Registering both keys lets a later request for either extension reuse this single
			// panel.
			type2ComMap.put(".ss", com);
			type2ComMap.put(".ss2", com);
		}else if(".bqe".equals(ext)){
			CreateImportBIMComposite com = new CreateImportBIMComposite(parent, null, SWT.NONE);
			type2ComMap.put(ext, com);
		}
	}

	public void setFilePath(String ext, String filePath) {
		if(!type2ComMap.containsKey(ext)) return;
		
		IImportComposite composite = type2ComMap.get(ext);
		composite.setFilePath(filePath);
	}

	public ProjectDataModel getPdm(String ext) {
		if(!type2ComMap.containsKey(ext)) return null;
		
		IImportComposite composite = type2ComMap.get(ext);
		return composite.getPdm();
	}

	public boolean canComplete(String ext) {
		if(!type2ComMap.containsKey(ext)) return false;
		
		IImportComposite composite = type2ComMap.get(ext);
		return composite.canComplete();
	}

	public boolean importProject(String ext, ProjectDataModel pdm) {
		if(!type2ComMap.containsKey(ext)) return false;
		
		IImportComposite composite = type2ComMap.get(ext);
		return composite.importProject(pdm);
	}

	public Composite getComposite(String ext) {
		if(type2ComMap.containsKey(ext))
			return (Composite)type2ComMap.get(ext);
		return null;
	}

}
