/*
 * Shows a dialog for importing a sample quantity file (*.sl) into the active project, with listing
 * and quota options. On OK the widget state is first copied into a ConvertConfig. The import, the
 * optional automatic quota application and concrete adjustment, and recalculation then run off the
 * UI thread under a progress dialog that cannot be cancelled. Failures are collected as text in a
 * shared buffer and shown once the work ends. Otherwise the project view is refreshed, and the
 * dialog closes in either case.
 */
package com.drametia.mole.molemanager.ui.action.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.quota.util.QuotaAssistant;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.sl.convert.SLFileAssistant;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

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

public class ImportSLFileProjectDialog extends CommonDialog {
	private Text txtFilepath;
	private Button btnSelFile;
	
	private Button autoGenSubCodeButton;
	
	private Button btnAutoSetQuota;
	private Button btnAutoConcrete;
	private QuotaDBComposite quotaDBComposite;
	
	public ImportSLFileProjectDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入示例算量工程文件");
	}
	
	/**
	 * Reads only widget state, so it must run on the UI thread, which is why importSLFile calls it
	 * before forking the worker.
	 */
	private ConvertConfig getConfig() {
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(autoGenSubCodeButton.getSelection());
		
		// 获取选择的定额库
		String quotaName = quotaDBComposite.getSelect();
		// The combo holds a display name, and the config is given the matching library code.
		String quotaCode = QuotaDefSingleton.getQuotaDBCode(quotaName);
		config.setSpecialQDBName(quotaCode);
		config.setAutoQuotaApply(btnAutoSetQuota.getSelection());
		config.setAuotoConcreteAdj(btnAutoConcrete.getSelection());
		
		return config;
	}
	
	@Override
	protected void okPressed() {
		String fileName = txtFilepath.getText();
		// An empty or all-blank path only shows a message and leaves the dialog open.
		if(fileName == null || "".equals(fileName.trim())) {
			DialogAssistant.openInfomation("请选择一个示例算量工程文件。");
		} else {
			importSLFile(fileName);
		}
	}

	public void importSLFile(String fileName) {
		// The project is captured up front because the worker thread cannot query the workbench
		// view state.
		final Project project = ProjectViewUtils.getActiveProject();
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入示例算量工程文件");
		dialog.setCancelable(false);
		
		final ConvertConfig config = getConfig();
		// The worker's only channel for reporting errors back to the UI thread; empty text means
		// success.
		final StringBuffer sb = new StringBuffer("");
		
		try {
			// fork=true runs the runnable in a separate thread, and cancelable=false matches the
			// non-cancellable progress dialog.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入算量工程中……",  IProgressMonitor.UNKNOWN);
					try {
						SLFileAssistant slFileAssistant = new SLFileAssistant();
						// Recalculation and quota work run only when the import reports success; a
						// false result records a generic failure message instead.
						if(slFileAssistant.importSLFile(project, fileName, config)) {
							// 自动套定额
							doAutoApplyQuota(project, config);
							
							project.reCalcAllQty();
							project.calc();
						} else {
							sb.append("导入算量工程失败");
						}
					} catch (Exception e) {
						// Exceptions become message text rather than escaping. A null localized
						// message appends the string "null", so the failure is still reported.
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
		
		// The view is refreshed only on success; otherwise the collected text is shown.
		String msg = sb.toString();
		if(StringUtil.isStringEmptyOrNull(msg)) {
			refreshUI(project);
		} else {
			DialogAssistant.openInfomation(msg);
		}
		// The dialog closes whether the import succeeded or not, including after a caught
		// InvocationTargetException or InterruptedException.
		super.okPressed();
	}
	
	/**
	 * 刷新
	 */
	public void refreshUI(Project project) {
		// Returns silently when no project detail view is active, so nothing else is refreshed.
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return;
		}
		view.updataPartTitle(project.getName());
		GridTreeViewer treeViewer = view.getProjectTreeComposite().getGridTreeViewer();
		treeViewer.refresh();
		// Refreshing the tree first lets the project node be expanded against the current model.
		treeViewer.setExpandedState(project, true);
		
		CTabItem focusTabItem = view.getFocusTabItem();
		
		// Only a focused tab that implements IViewNeedRefresh is refreshed; other tab types are
		// left as they are.
		if (focusTabItem instanceof IViewNeedRefresh) {
			((IViewNeedRefresh)focusTabItem).refreshView();
		}
	}
	
	@Override
	protected Point getInitialSize() {
		// The size is fixed at 400 by 300 regardless of content; createDialogArea packs the
		// container but this overrides the computed size.
		return new Point(400, 300);
	}
	
	private void doAutoApplyQuota(Project project, ConvertConfig config) {
		// Returns when both options are off; otherwise every Quota child is visited once.
		if(!config.isAutoQuotaApply() && !config.isAuotoConcreteAdj()) {
			return;
		}
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		@SuppressWarnings("unchecked")
		final Map<String, String> adjustInfo = (Map<String, String>) config.getExternalInfo();
		if(!CollectionUtil.isEmpty(quotas)) {
			
			// The assistant works against the library code chosen in the dialog.
			QuotaAssistant assistant = new QuotaAssistant(true, config.getSpecialQDBName());
			for(Quota quota: quotas) {
				if(config.isAutoQuotaApply()) {
					assistant.applyQuota(project, quota, false);
				}
				if(config.isAuotoConcreteAdj()) {
					String newCtype = adjustInfo.get(quota.getIDPath());
					// Quotas with no entry or an empty value in the map are skipped, so only
					// listed quotas are adjusted.
					if(!StringUtil.isStringEmptyOrNull(newCtype)) {
						assistant.doQuotaConcreteAdjust(quota, newCtype);
					}
				}
			}
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The three parts stack in a single column: the file row, listing settings and quota
		// settings.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		layout.verticalSpacing = 5;
		container.setLayout(layout);
		createSelFilePart(container);
		
		createListingSettingPart(container);
		createQuotaSettingPart(container);
		
		container.pack();
		
		return container;
	}

	private void createQuotaSettingPart(Composite container) {

		Group group = new Group(container, SWT.NONE);
		GridLayout gl = new GridLayout(2,false);
		gl.verticalSpacing = 20;
		gl.horizontalSpacing = 40;
		group.setLayout(gl);
		group.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		group.setText("定额设置");
		// 定额库选择
		HComposite hComposite = new HComposite(group, SWT.NONE);
		hComposite.setLayout(new GridLayout(2,false));
		hComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		createLabel(hComposite, "类1-1定额库");
		// doSelectionChange is overridden to do nothing, so changing the library has no side
		// effect until getConfig reads the selection.
		quotaDBComposite = new QuotaDBComposite(hComposite, SWT.NONE) {
			@Override
			public void doSelectionChange() {
			}
		};
		quotaDBComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		quotaDBComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());
		// Preselects a fixed library name from the list set just above.
		quotaDBComposite.selectItem("安装2002");
		
		btnAutoSetQuota = new HButton(group, SWT.CHECK);
		btnAutoSetQuota.setText("自动套定额");
		// Without the privilege, the box is unchecked and disabled and the label gets a suffix, so
		// getConfig always reports auto quota as off.
		if(!enableAutoSetQuota("自动套定额")) {
			btnAutoSetQuota.setText(btnAutoSetQuota.getText() + "（会员版付费功能）");
			btnAutoSetQuota.setSelection(false);
			btnAutoSetQuota.setEnabled(false);
		} else {
			btnAutoSetQuota.setSelection(true);
		}
		
		btnAutoConcrete = new HButton(group, SWT.CHECK);
		btnAutoConcrete.setText("自动砼换算");
		// Concrete adjustment is on by default and has no privilege check.
		btnAutoConcrete.setSelection(true);
		
	}
	
	/**
	 * 创建Label
	 */
	protected Label createLabel(Composite parent, String text) {
		Label lblText = new Label(parent, SWT.RIGHT);
		lblText.setText(text);
		lblText.setLayoutData(new GridData(GridData.BEGINNING));
		return lblText;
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
		// Off by default, so sub-codes are generated only when the user opts in.
		autoGenSubCodeButton.setSelection(false);
	}
	
	private void createSelFilePart(Composite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns hold the label, the path field and the browse button; only the field grows
		// horizontally.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		Label label = new HLabel(container, SWT.NONE);
		label.setText("算量文件");
		txtFilepath = new Text(container, SWT.BORDER); 
		txtFilepath.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		btnSelFile = new Button(container, SWT.NONE);
		btnSelFile.setText("…");
		btnSelFile.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText("选择示例算量工程文件");
				// The chooser lists only *.sl files; typing in the field still accepts any path.
				fileDialog.setFilterExtensions(new String[]{"*.sl"});
				fileDialog.setFilterNames(new String[]{"示例算量工程文件 (*.sl)"});
				String fileName = fileDialog.open();
				// Cancelling the chooser returns null and leaves the existing path unchanged.
				if (fileName != null){
					txtFilepath.setText(fileName);
				}
			}
		});
	}
	
	private boolean enableAutoSetQuota(String power) {
		// The feature name passed in is the same text used as the checkbox label.
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		return service.canUseStatus(power, true);
	}
}
