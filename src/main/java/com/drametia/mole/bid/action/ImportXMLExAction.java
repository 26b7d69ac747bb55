/*
 * Adds a workbench action that picks an XML bid file, opens an import dialog tuned for it, and
 * runs the import behind a progress dialog. The dialog's doImportXML calls doImportXMLFile, which
 * runs importBidList on a forked thread. importBidList first puts a BidProjectCtrlEx into the
 * static BidProjectHelper.bidprojectCtrl, which the converters read during the import. It then
 * merges the project's materials. Failures are collected as text in a StringBuffer, and a
 * non-empty buffer makes the dialog show a message and report false.
 */
package com.drametia.mole.bid.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.material.MaterialCombineUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.helper.ImportXMLUtil;
import com.drametia.mole.bid.intf.BidProjectCtrlEx;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.molemanager.importproject.ImportXMLComposite;
import com.drametia.mole.molemanager.importproject.ImportXmlDialog;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

@SuppressWarnings("restriction")
public class ImportXMLExAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(final IAction action) {
		Shell shell = ShellUtils.getActiveShell();
		final String path = ImportXMLUtil.selectXMLFile(shell);
		// When no path comes back from the file chooser, the action ends without opening the
		// import dialog.
		if (StringUtil.isStringEmptyOrNull(path))
			return;
		ImportXmlDialog xmlDialog = new ImportXmlDialog(shell,path) {
			@Override
			protected Control createDialogArea(Composite parent) {
				Control createDialogArea = super.createDialogArea(parent);
				// Runs after the superclass has built the dialog area, so the composite's
				// price-control option is switched on every time the area is created.
				importComposite.enableImptCtrlPrice();
				return createDialogArea;
			}

			@Override
			protected boolean doImportXML(Project project, ConvertConfig config) {
				StringBuffer sb = ImportXMLExAction.this.doImportXMLFile(path,project,config);
				boolean result = true;
				// Any text in the buffer means some step threw, so the user is told that the
				// chosen file could not be imported.
				if (sb.length() > 0) {
					DialogAssistant.openInfomation(String.format("选定文件：\n%s\n无法导入",path));
					result = false;
				}else{
					result = true;
				}
				return result;
			}
			
			@Override
			protected ImportXMLComposite createImportPart(Composite cmpContainer) {
				// The replacement composite presets its controls: the cost type combo selects its
				// second entry (index 1), and applyQuotaBtn starts unchecked.
				return new ImportXMLComposite(cmpContainer,filePath,0) {
					protected void setCostTypeCombSelect() {
						costType.select(1);
					}
					
					@Override
					protected void createCtrlPriceButton(Composite cmpContainer) {
						super.createCtrlPriceButton(cmpContainer);
						// Cleared after the superclass call, so this unchecked state overrides
						// whatever default the superclass gave the button.
						applyQuotaBtn.setSelection(false);
					}
				};
			}
		};
		xmlDialog.open();
	}

	public Project importBidList(Project project, String inputFileName,ConvertConfig config) throws IOException {
		BidProjectHelper bidProjectHelper = new BidProjectHelper();
		// The static controller has to be in place before importBidList runs, because converters
		// such as BidContentConvertEx17 read it to find the current owner item.
		BidProjectHelper.bidprojectCtrl = new BidProjectCtrlEx();
		bidProjectHelper.importBidList(project, inputFileName,config);
		// Merging runs after the import, so it works on the materials the XML has just added.
		procMergeMate(project);
		return project;
	}
	
	protected void procMergeMate(Project project) {
		MaterialCombineUtil combineUtil = new MaterialCombineUtil(project);
		combineUtil.cleanMateList();
		combineUtil.buildCombineItemList();
		combineUtil.combineCheckMate();
	}	
	

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}
	
	/**
	 * Runs the import on a forked, non-cancelable progress dialog. Any exception inside the
	 * runnable, or thrown out of the dialog, is appended with its class name, so every failure
	 * leaves the buffer non-empty and an empty buffer means success.
	 */
	protected StringBuffer doImportXMLFile(final String path,final Project project,final ConvertConfig config){
		final StringBuffer sb = new StringBuffer();
		ProgressDialog progress = new ProgressDialog(null,"导入XML招标清单");
		// The dialog is forked and non-cancelable, so the import always runs to the end or to an
		// exception.
		progress.setCancelable(false);
		try {
			progress.run(true,false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						// A total of -1 means unknown work, so the monitor shows an indeterminate
						// bar.
						monitor.beginTask("导入中", -1);
						importBidList(project,path,config);
					} catch (Exception e) {
						e.printStackTrace();
						sb.append(e);
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			sb.append(e1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			sb.append(e1);
		}
		return sb;
	}
	
}
