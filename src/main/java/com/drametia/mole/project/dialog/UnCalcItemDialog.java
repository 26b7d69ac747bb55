/*
 * Lists the cost items of a project that have not been calculated and offers a single button that
 * recalculates. The constructor only stores the items and project name, and createMainPart shows a
 * red caption naming the project above a list viewer fed with the items. Pressing the button
 * fetches the active project from ProjectHelperManager and runs notification and calculation
 * inside a non-cancellable progress dialog. The dialog then closes whatever the outcome.
 */
package com.drametia.mole.project.dialog;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.provider.CalcItemContentProvider;
import com.drametia.mole.project.provider.CalcItemLabelProvider;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 未计算的节点
 * 
 *
 */
public class UnCalcItemDialog extends CommonDialog {
	
	private List<CostItem> items;
	private String projectName;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param items
	 * @param projectName
	 */
	public UnCalcItemDialog(Shell parentShell, List<CostItem> items, String projectName) {
		super(parentShell);
		this.items = items;
		this.projectName = projectName;
		
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button, so recalculation through okPressed is the one action offered.
		createButton(parent, IDialogConstants.OK_ID, "重新计算工程", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		cmpContainer.setLayout(gridLayout);
		createMainPart(cmpContainer);
		return cmpContainer;
	}

	/**
	 * 创建中心区域
	 * @param parent
	 */
	private void createMainPart(Composite parent) {
		Label lblMsg = new Label(parent, SWT.WRAP);
		lblMsg.setFont(ResourceManager.getFont("宋体", 9, SWT.NORMAL));
		lblMsg.setForeground(ResourceManager.getColor(255, 0, 0));
		// FILL_HORIZONTAL together with SWT.WRAP lets a long project name wrap within the dialog
		// width.
		lblMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String title = String.format("工程【%s】包含以下未计算节点：", projectName);
		lblMsg.setText(title);
		
		ListViewer lstViewer = new ListViewer(parent, SWT.V_SCROLL | SWT.BORDER);
		org.eclipse.swt.widgets.List list = lstViewer.getList();
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		lstViewer.setLabelProvider(new CalcItemLabelProvider());
		lstViewer.setContentProvider(new CalcItemContentProvider());
		// The input is set after both providers, since a JFace viewer needs its content provider
		// before it can take input.
		lstViewer.setInput(items);
	}
	
	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(500, 300);
	}

	/**
	 * 重新计算工程
	 */
	@Override
	protected void okPressed() {
				
		// The project comes from ProjectHelperManager's active project; projectName is used only
		// in the caption.
		final Project project = ProjectHelperManager.getInstance().getActiveProject();
		
		if (project == null) {
			DialogAssistant.openInfomation("无法获取工程节点，计算失败。");
			// With no active project the user is told, and the dialog still closes through the
			// normal OK path.
			super.okPressed();
			return;
		}
		
		ProgressDialog progressDialog = new ProgressDialog(getShell(), "计算工程");
		progressDialog.setCancelable(false);
		
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// -1 is an unknown amount of work; observers are notified through calcNotify
					// before calc runs from the project.
					monitor.beginTask("计算工程中", -1);

					//向外通知计算节点
					project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);

					//从工程开始计算
					project.calc();
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// Failures thrown inside the runnable arrive wrapped here and are reported with a
			// message; an interruption is only printed.
			e.printStackTrace();
			DialogAssistant.openInfomation("计算工程失败。");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Always reached, so the dialog closes with the OK code even after a failed calculation.
		super.okPressed();
		
	}

	/**
	 * 设置shell标题
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("计算节点");
		super.configureShell(newShell);
	}
}
