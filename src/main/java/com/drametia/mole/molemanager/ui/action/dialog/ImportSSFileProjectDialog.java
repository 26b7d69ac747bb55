/*
 * Lets the user pick an exchange file, import it into the active project, and then refresh the
 * project view. The dialog area holds a path field with a browse button and a checkbox. On OK, a
 * non-empty path goes to importSSFile. That method reads the checkbox into a ConvertConfig, runs
 * an SSImporter on the active project inside a non-cancelable progress dialog, and collects any
 * exception message into a buffer. An empty buffer leads to refreshUI; otherwise the message is
 * shown, and in both cases the parent's okPressed follows.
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
import com.drametia.mole.ss.util.SSImporter;
import com.drametia.mole.ss.util.SSInfoHolder;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.platform.PlatFormUtil;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportSSFileProjectDialog extends CommonDialog {

	// 爽算文件路径
	private Text txtFilepath;

	// 选择文件按钮
	private Button btnSelFile;

	/**
	 * The checked state becomes ConvertConfig.autoSetSubCode in getConfig and then the holder's
	 * auto-reset flag; it starts unchecked.
	 */
	private Button autoGenSubCodeButton;

	public ImportSSFileProjectDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入示例爽算交换文件");
	}

	/**
	 * Reads the checkbox, so it must run while the dialog widgets exist, which importSSFile
	 * ensures by calling it before the import starts.
	 */
	private ConvertConfig getConfig() {
		ConvertConfig config = new ConvertConfig();

		config.setAutoSetSubCode(autoGenSubCodeButton.getSelection());

		return config;
	}

	@Override
	protected void okPressed() {
		String fileName = txtFilepath.getText();

		// A null, empty or whitespace-only path such as "  " only shows a notice and leaves the
		// dialog open for another choice.
		if (fileName == null || "".equals(fileName.trim())) {
			DialogAssistant.openInfomation("请选择一个示例爽算交换文件。");
		} else {
			importSSFile(fileName);
		}
	}

	public void importSSFile(final String fileName) {
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入爽算交换文件");

		dialog.setCancelable(false);
		// Shared with the runnable: whether an exception message gets appended here decides, after
		// run returns, between refreshing the view and showing an error.
		final StringBuffer sb = new StringBuffer("");
		final SSInfoHolder holder = new SSInfoHolder();
		ConvertConfig config = getConfig();

		// The project, holder and config are all taken here, before dialog.run, so the runnable
		// touches no dialog widget.
		final Project project = ProjectViewUtils.getActiveProject();

		holder.setAutoResetSubCode(config.isAutoSetSubCode());
		try {
			// The first argument asks for the runnable to run forked and the second turns off
			// cancelling.
			dialog.run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入爽算交换文件中……", IProgressMonitor.UNKNOWN);

					try {
						SSImporter importer = new SSImporter(project, holder,
								ModifyZCOrSBUtil.getSyncProc());

						importer.importSSFile(fileName);
					} catch (Exception e) {
						// Exceptions are caught inside the runnable so they reach the user as text
						// rather than surfacing as an InvocationTargetException.
						sb.append(e.getLocalizedMessage());
					}

					monitor.done();
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		String msg = sb.toString();

		// An exception with a null localized message appends the text "null", so this check still
		// sees a failure.
		if (StringUtil.isStringEmptyOrNull(msg)) {
			refreshUI(project);
		} else {
			DialogAssistant.openInfomation(msg);
		}

		// Runs after both success and failure, so a failed import ends in the same OK handling as
		// a successful one.
		super.okPressed();
	}
	
	/**
	 * Does nothing when no project detail view is active. Otherwise it sets the view title to the
	 * project name, reloads the tree and expands the project node, then refreshes the focused tab
	 * if it implements IViewNeedRefresh.
	 */
	public void refreshUI(Project project) {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		
		if (view==null) {
			return;
		}
		
		view.updataPartTitle(project.getName());
		GridTreeViewer treeViewer = view.getProjectTreeComposite()
				.getGridTreeViewer();
		
		treeViewer.refresh();
		treeViewer.setExpandedState(project, true);
		CTabItem focusTabItem = view.getFocusTabItem();
		if (focusTabItem instanceof IViewNeedRefresh) {
			((IViewNeedRefresh) focusTabItem).refreshView();
		}
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, 300 wide and 200 high.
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

		// 选择文件部分
		createSelFilePart(container);

		// 清单设置部分
		createListingSettingPart(container);

		container.pack();
		return container;
	}

	private void createListingSettingPart(Composite container) {
		Group group = new Group(container, SWT.NONE);

		GridLayout gl = new GridLayout(2, false);

		gl.verticalSpacing = 20;

		group.setLayout(gl);
		group.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		group.setText("清单设置");

		autoGenSubCodeButton = new Button(group, SWT.CHECK);
		autoGenSubCodeButton.setText("自动生成清单顺序码");
		autoGenSubCodeButton.setSelection(false);

	}

	private void createSelFilePart(Composite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns put the label, the path field (which takes all spare width) and the browse
		// button in one row.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);

		Label label = new HLabel(container, SWT.NONE);
		label.setText("爽算文件");

		txtFilepath = new Text(container, SWT.BORDER);
		txtFilepath.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, false).create());

		btnSelFile = new Button(container, SWT.NONE);

		btnSelFile.setText("…");
		btnSelFile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// 定义过滤扩展名
				String[] names = { "示例爽算交互文件 (*.ss,*.ss2)" };
				// One filter entry whose pattern lists both extensions separated by a semicolon,
				// so files of either kind show together.
				String[] exts = { "*.ss;*.ss2" };

				// On a 64-bit system only .ss2 files are offered.
				if (PlatFormUtil.isX86_64OS()) {
					names = new String[] { "示例爽算交互文件 ( *.ss2)" };
					exts = new String[] { "*.ss2" };
				}

				FileDialog fileDialog = new FileDialog(ImportSSFileProjectDialog.this.getShell());

				fileDialog.setText("选择示例爽算交换文件");
				fileDialog.setFilterExtensions(exts);
				fileDialog.setFilterNames(names);
				String fileName = fileDialog.open();
				// open returns null when the user cancels, which leaves any earlier path in the
				// field.
				if (fileName != null) {
					txtFilepath.setText(fileName);
				}
			}
		});
	}
}
