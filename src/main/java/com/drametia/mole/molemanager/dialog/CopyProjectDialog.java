/*
 * Save-as dialog for a project. It copies the given model, lets the user edit file name, project
 * code and project name, and on OK writes them into that copy, which getCurPrjDataModel returns.
 * OK checks, in order, that the name and file name are filled in, that the file name is legal,
 * appends the extension, and rejects a file already in the model's folder. Any failed check keeps
 * the dialog open. The standard button bar is replaced by a custom bar inside the dialog area.
 * While its checkbox is ticked, typing in the name field copies the name into the file name field.
 */
package com.drametia.mole.molemanager.dialog;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * 描述:工程另存为对话框
 * </p>
 */
public class CopyProjectDialog extends CommonDialog {

	private String prjName;
	private String prjCode;
	private Text txtCode;
	private Text txtName;
	private Text txtFileName;
	private Label lblNotify;
	/**
	 * Edits go into this copy, made in the constructor through assign, not into the model passed
	 * by the caller.
	 */
	private ProjectDataModel curPrjDataModel;
	private Button btnModFileName;
	private String caption;   //对话框标题
	private String cause;     //错误说明
	/**
	 * 
	 * @功能 取得另存后的工程信息
	 * @return 另存后的工程信息
	 */
	public ProjectDataModel getCurPrjDataModel() {
		return curPrjDataModel;
	}

	/**
	 * @param parentShell
	 * @param pdm
	 */
	public CopyProjectDialog(Shell parentShell, ProjectDataModel pdm, String caption, String cause) {
		super(parentShell);
		this.prjName = pdm.getName();
		this.prjCode = pdm.getCode();
		curPrjDataModel = new ProjectDataModel();
		curPrjDataModel.assign(pdm);
		this.caption = caption;
		this.cause = cause;
	}

	/**
	 * Create a Composite in the dialog area
	 * @overwrite org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Three columns per row: label, text field, then a blank label or the required-field
		// asterisk.
		GridLayout grdLayout = new GridLayout(3, false);
		grdLayout.marginWidth = 10;
		grdLayout.marginHeight = 10;
		container.setLayout(grdLayout);

		// 错误说明
		lblNotify = new Label(container, SWT.WRAP);
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		lblNotify.setText(cause+"请修改文件名称");
		// Spans all three columns and four rows, so the wrapped message has room above the input
		// rows.
		lblNotify.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 4));

		// 文件名称行
		Label lblFileName = new Label(container, SWT.NONE);
		lblFileName.setText("文件名称： ");
		lblFileName.setForeground(ResourceManager.getColor(0, 0, 255));
		txtFileName = new Text(container, SWT.BORDER);
		txtFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		txtFileName.setTextLimit(50);
		// The file name starts as the project name, not as the model's current file name.
		txtFileName.setText(prjName);

		new Label(container, SWT.NONE);

		// 工程编码行
		Label lblCode = new Label(container, SWT.NONE);
		lblCode.setText("工程编号： ");
		txtCode = new Text(container, SWT.BORDER);
		txtCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		if (StringUtil.isStringEmptyOrNull(prjCode)) {
			txtCode.setText("");
		} else {
			txtCode.setText(prjCode);
		}
		txtCode.setTextLimit(50);

		new Label(container, SWT.NONE);

		// 工程名称行
		Label lblName = new Label(container, SWT.NONE);
		lblName.setText("工程名称： ");
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		txtName.setTextLimit(50);
		txtName.setText(prjName);

		// Focus goes to the name field with the caret at the end, so typing appends to the
		// existing name.
		txtName.setFocus();
		int textLength = txtName.getText().length();
		if (textLength > 0) {
			txtName.setSelection(textLength);
		}

		// The asterisk marks the name as required, which checkComplete enforces.
		Label lblNotNull = new Label(container, SWT.NONE);
		lblNotNull.setText("*");
		lblNotNull.setForeground(ResourceManager.getColor(255, 0, 0));

		createDefineBar(container);

		addListeners();
		container.pack();
		return container;
	}

	/**
	 * Both listeners pass candidate text to verify. On a verify event the inserted text is
	 * appended to the real text, for example "abc" plus "d" gives "abcd". A deletion carries empty
	 * text and checks "abc" as it stands.
	 */
	protected void addTxtNameListener(final HTipText txt) {
		txt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String addText = txt.getText();
				verify(addText);
			}
		});
		txt.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// important: allow the delete of characters
				String addText = e.text;
				if (!StringUtil.isStringEmptyOrNull(addText)) {
					addText = txt.getRealText() + addText;
				} else {
					addText = txt.getRealText();
				}
				verify(addText);
			}

		});
	}

	/**
	 * Subclasses can override this to change the file-name rule used by the listeners.
	 */
	protected boolean verify(String addText) {
		return FileUtil.checkFileNameLegality(addText);
	}

	/**
	 * 增加监听器
	 */
	private void addListeners() {

		txtFileName.setToolTipText("文件名称不能包含：\\/:*?\"<>|");

		// 工程名称设置
		txtName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (btnModFileName.getSelection() == true) {
					txtFileName.setText(txtName.getText());
				}
			}
		});
		txtName.setToolTipText("工程名称不能包含字符：\\/:*?\"<>|");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(350, 220);
	}

	/**
	 * <p>
	 * 描述:建立按钮栏
	 * </p>
	 * @param parent
	 */
	private void createDefineBar(Composite parent) {

		Composite cmpBar = new Composite(parent, SWT.NONE);
		cmpBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		GridLayout grdLayout = new GridLayout(3, false);
		grdLayout.marginWidth = 0;
		grdLayout.marginHeight = 0;
		cmpBar.setLayout(grdLayout);

		btnModFileName = new Button(cmpBar, SWT.CHECK);
		btnModFileName.setText("同步修改文件名称");
		btnModFileName.setSelection(true);

		// With OK_ID, JFace routes the click to okPressed. true makes it the default button, so
		// Enter also triggers it.
		Button btnOK = createButton(cmpBar, IDialogConstants.OK_ID, " 确定(&O)", true);
		btnOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

		Button btnCancel = createButton(cmpBar, IDialogConstants.CANCEL_ID, " 取消(&C)", false);
		btnCancel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null suppresses the standard bar. Its buttons are made in createDefineBar
		// instead.
		return null;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(caption);
		super.configureShell(newShell);
	}

	/**
	 * <p>
	 * 描述:OK事件
	 * </p>
	 */
	@Override
	protected void okPressed() {
		// An empty result means both required fields are filled. Otherwise the message replaces
		// the notice label and the dialog stays open.
		String result = checkComplete().trim();
		if (!result.equals("")) {
			lblNotify.setText(result);
			return;
		}
		String fileName = txtFileName.getText().trim();
		if (!FileUtil.checkFileNameLegality(fileName)) {
			dealWhenFileNameIsUnLegality();
			return;
		}
		// The extension is appended when the upper-cased name does not contain it (-1) or when it
		// starts the name (0). For example, "abc" becomes "abc" plus the extension.
		if (fileName.toUpperCase().lastIndexOf(FileExtension.FILE_EXTENSION) <= 0) {
			fileName += FileExtension.FILE_EXTENSION;
		}
		// The file name is stored only when no file with that name exists in the model's folder.
		if (judgeFileNameIsConflict(fileName, curPrjDataModel)) { // 判断当前文件名称是否重复
			return;
		} else {
			curPrjDataModel.setFileName(fileName);
		}
		// Name and code are written only after all file checks pass, just before the dialog closes
		// with OK.
		curPrjDataModel.setName(txtName.getText().trim());
		curPrjDataModel.setCode(txtCode.getText().trim());
		super.okPressed();
	}

	/**
	 * <p>
	 * 描述:判断文件名称是否重复
	 * </p>
	 * @param fileName
	 * @param pdmSig
	 * @return
	 */
	private boolean judgeFileNameIsConflict(String fileName, ProjectDataModel pdmSig) {

		File f = new File(pdmSig.getFilePath(), fileName);
		// isFile means an existing directory with the same name does not count as a conflict.
		if (f.isFile()) {
			DialogAssistant.openInfomation("工作区存在相同文件名称的工程文件，请修改文件名称。");
			txtFileName.setFocus();
			int textLength = txtFileName.getText().length();
			if (textLength > 0) {
				txtFileName.setSelection(textLength);
			}
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * 描述:当文件名称包含非法关键字时
	 * </p>
	 */
	private void dealWhenFileNameIsUnLegality() {
		DialogAssistant.openInfomation("您的文件名称包含非法字符\\/:*?\"<>|，请修改文件名称。");
		txtFileName.setFocus();
		int len = txtFileName.getText().length();
		if (len > 0) {
			txtFileName.setSelection(len);
		}
	}

	/**
	 * 检查工程名称和文件名称是否录全
	 * 
	 * @return
	 */
	private String checkComplete() {

		String result = "";

		// The else-if reports at most one message, and the name is checked first.
		if (txtName.getText().trim().equals("")) {
			result += "工程名称不能为空";
			txtName.setFocus();
		} else if (txtFileName.getText().trim().equals("")) {
			if (result.length() > 0) {
				result += ",";
			}
			result += "文件名称不能为空";
			txtFileName.setFocus();
		}

		return result;
	}
}
