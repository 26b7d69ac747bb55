/*
 * Offers a dialog that takes a ZB file path, a listing-code choice and quota choices, then imports
 * that file into the active project. createDialogArea builds three sections in order: the file
 * row, the listing settings and the quota settings. Selection listeners in the quota section keep
 * its check and radio buttons consistent with one another. On OK, okPressed checks the path and
 * hands it to importZBFile. importZBFile reads the widgets through getConfig, runs
 * ZbUtil.importZBFile and a recalculation under a progress dialog, and closes the dialog only when
 * no error was recorded. Because getConfig reads the widgets, importZBFile needs the dialog area
 * to exist first.
 */
package com.drametia.mole.zb.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.util.AtomShellUIUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.zb.util.ZbUtil;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportZBFileDialog extends CommonDialog {

	/**
	 * Holds the path of the file to import; okPressed reads it.
	 */
	private Text text;

	private Button button;

	/**
	 * Radio button whose selection becomes the auto-set-sub-code flag; the other radio in its
	 * group is not stored in a field.
	 */
	private Button autoGenSubCodeButton;

	/**
	 * Master check for automatic quota setting; getConfig never reads it, and it takes effect only
	 * through its listener, which clears the three quota buttons when it is unchecked.
	 */
	private Button autoSetQuotaBtn;

	private Button autoSetQuotaBtn_OLD;

	/**
	 * Container for the quota radios and the old-quota check; it is shown or hidden together with
	 * autoSetQuotaBtn.
	 */
	private Group quotaGroup;

	private Button quotaBtn_17;

	private Button quotaBtn_05;

	protected ImportZBFileDialog(Shell parentShell) {

		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("导入招标文件");
	}

	/**
	 * Maps four widget states onto a new ConvertConfig, one flag each.
	 */
	private ConvertConfig getConfig() {
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(autoGenSubCodeButton.getSelection());
		config.setAutoSetQuota_17(quotaBtn_17.getSelection());
		config.setAutoSetQuota(quotaBtn_05.getSelection());
		config.setAutoSetQuota_OLD(autoSetQuotaBtn_OLD.getSelection());
		return config;
	}

	@Override
	protected void okPressed() {

		String fileName = text.getText();
		// A null path, or one that is blank after trimming, shows a message and leaves the dialog
		// open.
		if (fileName == null || "".equals(fileName.trim())) {
			DialogAssistant.openInfomation("请选择一个招标文件");
			return;
		}

		importZBFile(fileName);

	}

	public void importZBFile(String fileName) {

		File file = new File(fileName);
		// The path must name an existing regular file; isFile alone already fails for a missing
		// path.
		if (!file.isFile() || !file.exists()) {
			DialogAssistant.openInfomation("指定的招标文件不存在或不是文件");
			return;
		}

		final List<String> errors = new ArrayList<String>(1);
		final Project project = ProjectViewUtils.getActiveProject();

		// ZbUtil.canImportFile can veto the import; the dialog then stays open with no further
		// message from here.
		if (!ZbUtil.canImportFile(project, fileName)) {
			return;
		}
		final String fn = fileName;
		// The widget states are read here, before the runnable starts, so the runnable works only
		// with this ConvertConfig.
		final ConvertConfig config = getConfig();

		ProgressDialog dialog = new ProgressDialog(getShell(), "导入ZB招标文件");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					monitor.beginTask("导入ZB招标文件中…", -1);

					// ZbUtil.importZBFile reports problems by adding them to errors, and the
					// recalculation below runs only if it added none.
					ZbUtil.importZBFile(fn, project, config, errors);

					if (errors.isEmpty()) {
						// Quantities are recalculated first, then fee rates are applied to every
						// item returned for UnitProject and SpecListing, then a downward notify is
						// sent and a full calc runs.
						project.reCalcAllQty();

						List<BaseItem> items = project.getChildItemByClass(UnitProject.class, SpecListing.class);
						if (!CollectionUtil.isEmpty(items)) {
							for (BaseItem item : items) {
								FeeRateService.applyRates((CostItem) item, true);
							}
						}

						project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
						project.calc();
					}

					monitor.done();
				}

			});
		} catch (InvocationTargetException e) {
			// A failure inside the runnable adds its cause to errors, so the check below keeps the
			// dialog open after the message.
			e.printStackTrace();
			errors.add(String.valueOf(e.getTargetException()));
			DialogAssistant.openInfomation("导入招标文件失败");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only a clean import refreshes the project UI and closes the dialog through the inherited
		// okPressed.
		if (errors.isEmpty()) {
			AtomShellUIUtil.refreshUI(project);
			super.okPressed();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		layout.verticalSpacing = 5;
		container.setLayout(layout);

		// The call order sets the top-to-bottom order of the three sections in the one-column
		// layout.
		createAddZBFilePart(container);
		createListingSettingPart(container);
		createQuotaSettingPart(container);

		container.pack();
		return container;
	}
	
	/**
	 * 创建定额设置
	 */
	private void createQuotaSettingPart(Composite container) {

		Group group = new Group(container, 0);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 20;
		group.setLayout(gl);
		group.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		group.setText("定额设置");

		autoSetQuotaBtn = new Button(group, SWT.CHECK);
		autoSetQuotaBtn.setText("自动套定额");
		autoSetQuotaBtn.setSelection(true);
		// For a free user the click is undone by clearing the check directly. Otherwise a checked
		// box shows the quota group with 17 selected, and an unchecked box hides it and clears
		// every quota button, so getConfig then returns false for all three quota flags.
		autoSetQuotaBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if (isFreeUser()) {
					e.doit = false;
					autoSetQuotaBtn.setSelection(false);
					return;
				}
				boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
				if (isAutoSetQuota) {
					quotaGroup.setEnabled(true);
					quotaGroup.setVisible(true);
					quotaBtn_17.setSelection(true);
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				} else {
					quotaGroup.setEnabled(false);
					quotaGroup.setVisible(false);
					quotaBtn_17.setSelection(false);
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				}
			}
		});

		// quotaGroup has no layout of its own, so its three buttons are placed only by their
		// setBounds calls.
		quotaGroup = new Group(group, SWT.NONE);// 拥有边框效果的容器
		quotaGroup.setText("定额");
		quotaGroup.setBounds(10, 10, 300, 100);
		quotaBtn_17 = new Button(quotaGroup, SWT.RADIO);
		quotaBtn_17.setText("17定额");
		quotaBtn_17.setSelection(true);
		quotaBtn_17.setBounds(10, 20, 70, 20);
		// Keeps 17 and 05 opposite to each other: choosing 17 also clears the old-quota check, and
		// deselecting 17 selects 05.
		quotaBtn_17.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				boolean isAutoSetQuota_17 = quotaBtn_17.getSelection();
				if (isAutoSetQuota_17) {
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				} else {
					quotaBtn_05.setSelection(true);
				}
			}
		});
		quotaBtn_05 = new Button(quotaGroup, SWT.RADIO);
		quotaBtn_05.setText("05定额");
		quotaBtn_05.setSelection(false);
		quotaBtn_05.setBounds(10, 40, 70, 20);
		// Mirrors the 17 listener: selecting 05 clears 17, and deselecting 05 selects 17.
		quotaBtn_05.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				if (isAutoSetQuota_05) {
					quotaBtn_17.setSelection(false);
				} else {
					quotaBtn_17.setSelection(true);
				}
			}
		});
		autoSetQuotaBtn_OLD = new Button(quotaGroup, SWT.CHECK);
		autoSetQuotaBtn_OLD.setText("旧定额");
		autoSetQuotaBtn_OLD.setSelection(false);
		autoSetQuotaBtn_OLD.setBounds(80, 40, 70, 20);
		// Free users cannot tick the old-quota check. For others it keeps its state only while 05
		// is selected and is cleared otherwise, so the old-quota flag can be true only together
		// with 05.
		autoSetQuotaBtn_OLD.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if (isFreeUser()) {
					e.doit = false;
					autoSetQuotaBtn_OLD.setSelection(false);
					return;
				}
				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				if (isAutoSetQuota_05) {
					if (autoSetQuotaBtn_OLD.getSelection()) {
						autoSetQuotaBtn_OLD.setSelection(true);
					} else {
						autoSetQuotaBtn_OLD.setSelection(false);
					}
				} else {
					autoSetQuotaBtn_OLD.setSelection(false);
				}
			}
		});
		
		// The starting state depends on the project. With a 17 cost quota, 17 is forced on, 05 is
		// disabled and the old-quota check is hidden. Otherwise, when enableAutoSetQuota refuses,
		// both labels get a suffix, auto quota is unchecked and the old-quota check is hidden;
		// when it allows, 05 is selected and 17 is disabled.
		Project project = ProjectViewUtils.getActiveProject();
		if (project.is17CostQuota()) {
			autoSetQuotaBtn.setSelection(true);
			quotaBtn_17.setSelection(true);
			quotaBtn_05.setSelection(false);
			quotaBtn_05.setEnabled(false);
			autoSetQuotaBtn_OLD.setVisible(false);
		} else {
			if (!enableAutoSetQuota("自动套定额")) {
				autoSetQuotaBtn.setText(autoSetQuotaBtn.getText() + "（会员版付费功能）");
				autoSetQuotaBtn.setSelection(false);
				autoSetQuotaBtn_OLD.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
				autoSetQuotaBtn_OLD.setVisible(false);
			} else {
				autoSetQuotaBtn.setSelection(true);
				quotaBtn_17.setSelection(false);
				quotaBtn_17.setEnabled(false);
				quotaBtn_05.setEnabled(true);
				quotaBtn_05.setVisible(true);
				quotaBtn_05.setSelection(true);
				autoSetQuotaBtn_OLD.setSelection(false);
			}
		}
		
	}

	/**
	 * 是否是免费用户
	 */
	private boolean isFreeUser() {
		
		// The function key here differs from the one the export action passes to isFreeUser.
		return FunctionSwitcherFactory.getFuncSwitch().isFreeUser(
				"导入ZB招标文件");
	}

	private void createListingSettingPart(Composite container) {

		Group group = new Group(container, 0);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 20;
		group.setLayout(gl);
		group.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		group.setText("清单设置");

		// The two radios share one group and so exclude each other; the second starts selected,
		// which leaves the auto-sub-code flag false by default. The local variable named button
		// shadows the field, which refers to the browse button instead.
		autoGenSubCodeButton = new Button(group, SWT.RADIO);
		autoGenSubCodeButton.setText("自动生成清单顺序码");
		Button button = new Button(group, SWT.RADIO);
		button.setText("保持清单编码不变");
		button.setSelection(true);

	}

	private void createAddZBFilePart(Composite parent) {

		// A separate composite is taken from the superclass's createDialogArea on parent and given
		// its own three-column grid for label, text and browse button.
		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		label.setText("招标文件");
		text = new Text(container, SWT.BORDER);
		text.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		button = new Button(container, SWT.NONE);
		button.setText("…");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText("导入ZB招标文件");
				fileDialog.setFilterExtensions(new String[] { "*.ZB" });
				fileDialog.setFilterNames(new String[] { "招标清单(*.ZB)" });

				String fileName = fileDialog.open();
				// A null result means the chooser was cancelled, so the current path is kept.
				if (fileName != null) {
					text.setText(fileName);
				}
			}
		});
	}

	/**
	 * Asks IPrivilegeService.canUseStatus about the given permission name; only the starting quota
	 * state in createQuotaSettingPart depends on the answer.
	 */
	private boolean enableAutoSetQuota(String power) {
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		return service.canUseStatus(power, false);
	}
}
