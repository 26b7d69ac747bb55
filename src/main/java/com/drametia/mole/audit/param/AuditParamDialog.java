/*
 * Opens the "查看已定义变量" dialog, which has a project-variable tab and an audit-tag tab. Its OK
 * button, labelled as add, inserts the selected entry into a receiver. Double-clicking a grid row
 * in either tab runs the same okPressed path. okPressed picks its source from the selected tab
 * index and passes any non-empty result to the receiver's insertSelection. It closes the dialog
 * whether or not anything was inserted.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AuditParamDialog extends CommonDialog {

	/**
	 * May be null. In that case OK only closes the dialog.
	 */
	private IDialog receiver;

	/** 工程参数 */
	private AuditParamComposite auditParamComposite;

	/** 审核标记 */
	private AuditTagParamComposite auditTagParamComposite;

	private HCTabFolder tabFolder;

	public AuditParamDialog(Shell parentShell, IDialog receiver) {
		super(parentShell);
		this.receiver = receiver;
	}

	protected Point getInitialSize() {
		return new Point(700, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());

		// Requires an active project. Its analizer backs the first tab and the project itself
		// backs the tag tab.
		Project project = ProjectHelperManager.getInstance().getActiveProject();

		tabFolder = WidgetFactory.createTabFolder(cmpContainer);

		// 工程参数Tab
		CTabItem ciAuditParam = new CTabItem(tabFolder, SWT.NONE);
		// The composite is parented to the tab folder, as CTabItem.setControl requires.
		auditParamComposite = new AuditParamComposite(tabFolder, project
				.getAuditAnalizer(), new int[] { 30, 70 }, SWT.NONE);
		// Must run after auditParamComposite exists, because it reads that composite's detail
		// grid.
		this.buildFieldGridEvent();
		ciAuditParam.setControl(auditParamComposite);
		ciAuditParam.setText("工程参数");

		// 审核标记Tab
		CTabItem ciTag = new CTabItem(tabFolder, SWT.NONE);
		auditTagParamComposite = new AuditTagParamComposite(tabFolder, project);
		ciTag.setControl(auditTagParamComposite);
		auditTagParamComposite.addGridMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				okPressed();
			}
		});
		ciTag.setText("审核标记");
		// The project-variable tab is created first and so sits at index 0, which okPressed
		// depends on.
		tabFolder.setSelection(ciAuditParam);

		return cmpContainer;
	}

	private void buildFieldGridEvent() {
		Grid grid = auditParamComposite.getParemFieldPart().getGrid();
		grid.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				okPressed();
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		Button btnAdd = createButton(parent, IDialogConstants.OK_ID, "添加(&A)",
				true);


		btnAdd.setImage(ShareIcons.getIcons("添加.png"));

		Button btnClose = createButton(parent, IDialogConstants.CANCEL_ID,
				"关闭(&C)", false);


		btnClose.setImage(ShareIcons.getIcons("delete.gif"));
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("查看已定义变量");
		super.configureShell(newShell);
	}

	@Override
	protected void okPressed() {
		// Index 0 means the variable tab. Any other index, including -1 when no tab is selected,
		// is treated as the tag tab.
		if (tabFolder.getSelectionIndex() == 0) {
			if (receiver != null) {
				String param = auditParamComposite.getSelectionParam();
				if (!StringUtil.isStringEmptyOrNull(param)) {
					receiver.insertSelection(param);
				}
			}
		} else {
			if (receiver != null) {
				String param = auditTagParamComposite.getSelectionParam();
				if (!StringUtil.isStringEmptyOrNull(param)) {
					receiver.insertSelection(param);
				}
			}
		}
		// Closes the dialog even when the selection was empty and nothing was inserted.
		super.okPressed();
	}

}
