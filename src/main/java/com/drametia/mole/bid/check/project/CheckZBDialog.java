/*
 * Shows a dialog in which the user picks a bid file, by typing a path or through a file chooser,
 * and then hosts one check panel chosen by the file's extension: a CheckZBComposite for .zb and a
 * CheckBidComposite for .xml. Every edit of the path field clears the panel data and calls
 * createControls, which disposes the other kind of panel, creates the needed one once, passes it
 * the file name and enables or disables its start button. The dialog has no button bar. While it
 * is open, a workbench part listener closes it when a part activates under a different active
 * project, and close removes that listener.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.workbench.DefPartListener2;
import com.drametia.basic.ui.workbench.WorkbenchIntenalUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * 核对招标文件对话框
 */
public class CheckZBDialog extends CommonDialog {

	private Text txtFileName;
	private Project project;// 当前计算书

	/**
	 * After createControls runs, at most one of these two panels exists, because building one
	 * disposes the other and sets it to null.
	 */
	private CheckBidComposite checkBidListingCmp;// 核对xml招标文件
	private CheckZBComposite checkZBCmp;// 核对zb招标文件
	private Composite container;
	private String filePath;//文件路径

	public CheckZBDialog(Shell parentShell, Project project,String filePath) {
		super(parentShell);
		this.project = project;
		this.filePath=filePath;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		createTopCmp(container);
		return container;
	}

	/* 文件选择 */
	private void createTopCmp(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("选择招标文件");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		txtFileName = new HText(group, SWT.BORDER);
		txtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Every change clears old results first, including changes made by setText below and by
		// selectFilePath; an empty path only disables the start button and leaves any existing
		// panel in place.
		txtFileName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// 清空以前的数据
				clearData();
				if (StringUtil.isStringEmptyOrNull(txtFileName.getText())) {
					setBtnCheck(false);
					return;
				}
				createControls(txtFileName.getText());
			}
		});

		Button button = new Button(group, SWT.NONE);
		button.setText("选择招标文件");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectFilePath();
			}
		});
		
		// Setting the initial path here runs the modify listener above, so a dialog opened with a
		// .zb or .xml path shows its panel right away.
		txtFileName.setText(filePath);
	}

	/**
	 * 设置开始核对按钮状态
	 * 
	 * @param isEnable
	 */
	private void setBtnCheck(boolean isEnable) {
		// Null panels are skipped, so this can run before either panel exists.
		if (checkZBCmp != null) {
			checkZBCmp.setBtnCheck(isEnable);
		}
		if (checkBidListingCmp != null) {
			checkBidListingCmp.setBtnCheck(isEnable);
		}
	}

	/**
	 * 选择文件目录
	 */
	private void selectFilePath() {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SINGLE);
		fileDialog.setText("选择招标文件(XML|ZB)");
		String[] filterExt = { "*.xml;*.zb", "*.xml", "*.zb", };
		fileDialog.setFilterExtensions(filterExt);
		String[] filterOTNames = { "招标文件(*.xml,*.zb)", "招标文件(*.xml)",
				"招标文件(*.zb)", };
		fileDialog.setFilterNames(filterOTNames);

		String fileName = fileDialog.open();
		// A cancelled chooser returns null, which this check treats like an empty name, leaving
		// the current path untouched.
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return;
		}

		// Choosing the same file again does nothing; a new name goes through the modify listener,
		// and the xml panel's data is then cleared once more.
		if (!fileName.equals(txtFileName.getText())) {
			txtFileName.setText(fileName);
			if(checkBidListingCmp!=null){
				checkBidListingCmp.clearData();
			}
		}
	}

	private void createControls(String fileName) {
		// Four characters is the shortest name that can hold an extension tested below, e.g.
		// "a.zb"; shorter names only disable the start button.
		if (fileName.length() < 4) {
			setBtnCheck(false);
			return;
		}
		int length = fileName.length();
		String extentsion = fileName.substring(length - 3, length);
		// The comparison ignores case, so "A.ZB" also selects the zb panel.
		if (extentsion.equalsIgnoreCase(".zb")) {
			if (checkBidListingCmp != null) {// 如果xml的界面存在，就销毁
				checkBidListingCmp.dispose();
				checkBidListingCmp = null;
			}
			
			// The panel is built once and reused for later .zb paths; container.layout() sizes and
			// shows the newly added child.
			if(checkZBCmp==null){
				checkZBCmp = new CheckZBComposite(container, SWT.NONE, project);
				checkZBCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
				
				container.layout();
			}
			
			setBtnCheck(true);
			checkZBCmp.setFileName(fileName);
			return;
		} else if (fileName.length() < 5) {
			setBtnCheck(false);
			return;
		} else {
			int fileLength = fileName.length();
			// The last four characters are compared, e.g. "a.xml" has length 5 and gives ".xml".
			String extentsionXml = fileName.substring(fileLength - 4, length);
			if (extentsionXml.equalsIgnoreCase(".xml")) {
				if (checkZBCmp != null) {// 如果zb的界面存在，就销毁
					checkZBCmp.dispose();
					checkZBCmp = null;
				}
				
				if(checkBidListingCmp==null){
					checkBidListingCmp = new CheckBidComposite(container, SWT.NONE,project);
					checkBidListingCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
					
					container.layout();
				}
				
				setBtnCheck(true);
				checkBidListingCmp.setFileName(fileName);
				return;
			} else {
				// Any other extension disables the start button but keeps whichever panel already
				// exists.
				setBtnCheck(false);
				return;
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("核对招标文件");
	}

	protected Point getInitialSize() {
		return new Point(1145, 660);
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * 设置确定按钮和取消按钮一行为空
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves out the OK/Cancel row entirely.
		return null;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {

		// Java applies ^ before |, so this toggles the application-modal bit of the given style
		// and then adds a minimize button.
		super.setShellStyle(newShellStyle ^ SWT.APPLICATION_MODAL | SWT.MIN);
	}

	/* 清空数据 */
	private void clearData() {
		if (checkBidListingCmp != null) {
			checkBidListingCmp.clearData();
		}
		if (checkZBCmp != null) {
			checkZBCmp.clearData();
		}
	}

	@Override
	public boolean close() {

		// The listener added in registerEvent is detached before closing, so the page stops
		// calling back into this dialog.
		if (partListener != null) {
			WorkbenchPage activePage = WorkbenchIntenalUtil.getActiveWorkbenchPage();
			if (activePage != null) {
				activePage.removePartListener(partListener);
			}
		}
		return super.close();
	}

	private IPartListener2 partListener = null;

	@Override
	protected void registerEvent() {
		// 后台切换到前台的时候，判断计算书是否切换，如果切换，窗口需要关闭
		super.registerEvent();
		WorkbenchPage activePage = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		// Without an active page no listener is added, and partListener stays null, so close skips
		// removal.
		if (activePage == null) {
			return;
		}
		// Projects are compared by reference: whenever any part activates and the active project
		// is not the object passed to the constructor, the dialog closes itself.
		partListener = new DefPartListener2() {
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {

				Project activeProject = ProjectViewUtils.getActiveProject();

				if (activeProject != project) {
					CheckZBDialog.this.close();
					return;
				}

			}
		};
		activePage.addPartListener(partListener);
	}

}
