/*
 * Lets the user pick a .bqe BIM file and imports it into the active project. The browse button
 * fills the path field. OK checks that the path is not blank, then importSSFile runs a BimImporter
 * on a worker thread under a progress dialog and collects any exception message. With no message
 * it refreshes the active project detail view through refreshUI; otherwise it shows the message.
 * The project and the import settings are read on the UI thread before the worker starts, and the
 * dialog closes after either outcome.
 */
package com.drametia.mole.molemanager.ui.action.dialog;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.ss.util.BimImporter;
import com.drametia.mole.ss.util.SSInfoHolder;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 导入Bim文件
 *
 */
public class ImportBimFileProjectDilaog extends CommonDialog {
	/**
	 * Holds the path that okPressed reads; it is set by typing or by the browse button.
	 */
	private Text txtFilepath;
	private Button btnSelFile;

	public ImportBimFileProjectDilaog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入示例BIM文件");
	}

	/**
	 * Each call builds a new ConvertConfig; importSSFile reads only isAutoSetSubCode from it and
	 * copies that into the holder.
	 */
	private ConvertConfig getConfig() {
		return new ConvertConfig();
	}

	@Override
	protected void okPressed() {
		String fileName = txtFilepath.getText();
		// A path of only spaces trims to "" and counts as empty, so the user is told to choose a
		// file and the dialog stays open because super.okPressed is not reached.
		if(fileName == null || "".equals(fileName.trim())) {
			DialogAssistant.openInfomation("请选择一个示例BIM文件。");
		} else {
			importSSFile(fileName);
		}
	}

	/**
	 * Runs the import in a forked progress dialog that cannot be cancelled. Errors are collected
	 * in sb instead of being thrown. An empty sb counts as success and triggers the refresh;
	 * otherwise the text is shown. The dialog closes afterwards in both cases.
	 */
	public void importSSFile(String fileName) {
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入BIM文件");
		dialog.setCancelable(false);

		final StringBuffer sb = new StringBuffer("");
		final SSInfoHolder holder = new SSInfoHolder();
		final ConvertConfig config = getConfig();
		// Taken before the worker starts, so the import and the later refresh use the same
		// project.
		final Project project = ProjectViewUtils.getActiveProject();
		// These holder flags must be set before the worker starts, because the importer takes the
		// holder in its constructor.
		holder.setAutoResetSubCode(config.isAutoSetSubCode());
		holder.setBimFile(true);
		
		try {
			// The first argument forks the work to a separate thread and the second disables
			// cancelling. fileName comes from a parameter, so the worker never reads a widget.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入BIM文件中……",  IProgressMonitor.UNKNOWN);
					try {
						BimImporter importer = new BimImporter(project, holder, ModifyZCOrSBUtil.getSyncProc());
						importer.importBimFile(fileName);
					} catch (Exception e) {
						// A null message still appends the text "null", so any caught exception
						// suppresses the refresh.
						sb.append(e.getLocalizedMessage());
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e1) {
			// Failures of run itself are only printed and add nothing to sb.
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		String msg = sb.toString();
		if(StringUtil.isStringEmptyOrNull(msg)) {
			refreshUI(project);
		} else {
			DialogAssistant.openInfomation(msg);
		}
		// This runs after either branch and closes the dialog through the parent's OK handling.
		super.okPressed();
	}

	/**
	 * 刷新
	 */
	public void refreshUI(Project project) {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		// With no active detail view, nothing is refreshed, and the method returns quietly.
		if (view == null) {
			return;
		}
		view.updataPartTitle(project.getName());
		GridTreeViewer treeViewer = view.getProjectTreeComposite().getGridTreeViewer();
		// The refresh comes before the expansion, so the tree rebuilds its rows before the project
		// node is opened.
		treeViewer.refresh();
		treeViewer.setExpandedState(project, true);

		CTabItem focusTabItem = view.getFocusTabItem();

		// Only the focused tab is refreshed, and only when it implements IViewNeedRefresh. Other
		// tabs are left unchanged.
		if (focusTabItem instanceof IViewNeedRefresh) {
			((IViewNeedRefresh)focusTabItem).refreshView();
		}
	}

	@Override
	protected Point getInitialSize() {
		// The dialog starts at a fixed size of 300 by 200 pixels.
		return new Point(300, 200);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		layout.verticalSpacing = 5;
		container.setLayout(layout);
		createSelFilePart(container);

		container.pack();

		return container;
	}

	private void createSelFilePart(Composite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns: the label, the path text taking the spare width, and the browse button.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		Label label = new HLabel(container, SWT.NONE);
		label.setText("BIM文件");
		txtFilepath = new Text(container, SWT.BORDER); 
		txtFilepath.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		btnSelFile = new Button(container, SWT.NONE);
		btnSelFile.setText("…");
		btnSelFile.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText("选择示例BIM文件");
				// The filter only limits what the chooser lists. A path typed into the field is
				// not checked for the .bqe extension.
				fileDialog.setFilterExtensions(new String[]{"*.bqe"});
				fileDialog.setFilterNames(new String[]{"示例BIM文件 (*.bqe)"});
				String fileName = fileDialog.open();
				// Cancelling the file dialog returns null and keeps the previous path.
				if (fileName != null){
					txtFilepath.setText(fileName);
				}
			}
		});
	}
}
