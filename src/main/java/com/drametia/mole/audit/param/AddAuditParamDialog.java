/*
 * Shows a modal dialog that asks for a new custom variable name and checks it on every edit and
 * key release. The anonymous VerifyComposite writes its verdict into a VerifyResult, and the OK
 * button stays enabled only while the name is non-empty, is not the reserved "工程概况" and is not
 * already known to the analizer. okPressed copies the field value into paramName, which callers
 * read through getParamName after the dialog closes.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.BaseAuditParam;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.VerifyComposite;
import com.drametia.basic.ui.widget.VerifyResult;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 添加自定义变量对话框
 */
public class AddAuditParamDialog extends CommonDialog {

	/** 变量名称 */
	private String paramName;

	/** 变量mgr */
	AuditAnalizer analizer;

	/**
	 * The name input field. Its anonymous subclass supplies both the validation rule and the
	 * listeners that trigger it.
	 */
	private VerifyComposite txtName;

	public AddAuditParamDialog(Shell parentShell, AuditAnalizer analizer) {
		super(parentShell);
		this.analizer = analizer;

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		createContentPart(container);

		return container;
	}

	private void createContentPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);


		// Checks run in this order: empty, then the reserved name, then duplicates, and the last
		// two compare the trimmed text, so "  A " is looked up as "A". The reserved-name branch
		// returns without touching the button; afterVerify then disables it because
		// result.isComplete() is false.
		txtName = new VerifyComposite(container, "变量名称", "", SWT.NONE) {
			@Override
			protected void verifyInput(VerifyResult result, String value) {
				if (StringUtil.isStringEmptyOrNull(value)) {
					result.setMsg("变量名称不能为空");
					result.setComplete(false);
					setOkButtonEnable(false);
				} else {
					value=value.trim();
					if("工程概况".equals(value)){
						result.setComplete(false);
						result.setMsg("【工程概况】为系统变量，请输入其他变量名称。");
						return;
					}
					BaseAuditParam auditParam = analizer.getAuditParam(value);
					if (auditParam == null) {
						result.setComplete(true);
						result.setMsg("");
						setOkButtonEnable(true);
					} else {
						result.setMsg("变量名称已存在");
						result.setComplete(false);
						setOkButtonEnable(false);
					}
				}

			}

			@Override
			protected void addTxtNameListener(final HTipText txt) {
				// SWT raises verify events before an edit is applied, so the key-release listener
				// repeats the same check once the keystroke is done.
				txt.addVerifyListener(new VerifyListener() {
					@Override
					public void verifyText(VerifyEvent e) {
						verify(txt.getRealText());
						afterVerify(result);
					}
				});

				txt.addKeyListener(new KeyAdapter() {

					@Override
					public void keyReleased(org.eclipse.swt.events.KeyEvent e) {
						verify(txt.getRealText());
						afterVerify(result);
					}
				});

			}
		};

		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	}

	/**
	 * Syncs the OK button with the latest verdict. A null result leaves the button as it is.
	 */
	final void afterVerify(VerifyResult vResult) {
		if (vResult == null) {
			return;
		}
		setOkButtonEnable(vResult.isComplete());
	}

	@Override
	protected void okPressed() {
		// Stores the raw field value, not the trimmed text that validation checked. On an empty
		// name, returning before super.okPressed keeps the dialog open.
		paramName = this.txtName.getValue();

		if (StringUtil.isStringEmptyOrNull(paramName)) {
			openInformation("变量名称不能为空");
			return;
		}

		super.okPressed();
	}

	/**
	 * 返回变量名称
	 * 
	 * @return 变量名称
	 */
	public String getParamName() {
		return paramName;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 150);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("添加自定义变量");
		super.configureShell(newShell);
	}

	/**
	 * getButton returns null until JFace builds the button bar, which happens after
	 * createDialogArea. Validation fired while the dialog area is still being built is therefore a
	 * no-op here.
	 */
	final void setOkButtonEnable(boolean enable) {
		Button button = getButton(IDialogConstants.OK_ID);
		if (button != null) {
			button.setEnabled(enable);
		}
	}

}
