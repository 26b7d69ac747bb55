/*
 * Asks for a project password and accepts it only when the stored value ends with the MD5 of the
 * typed text. One constructor takes that stored value directly; the other reads it from the
 * project file through ProjectZipUtil and sets the flag that isEncrypted reports. okPressed allows
 * three attempts before cancelling, and a key listener keeps spaces out of the field.
 */
package com.drametia.mole.project.dialog;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CheckPasswordDialog extends CommonDialog {
	private Text txtPwd;
	/**
	 * Counts OK presses for the whole life of the dialog and is never reset, so retries add up
	 * toward the limit of three.
	 */
	private int recordCnt = 0;
	private String password;
	private boolean encrypted = false;
	

	public boolean isEncrypted() {
		return encrypted;
	}

	public CheckPasswordDialog(Shell parentShell,String password) {
		super(parentShell);
		this.password = password;
	}

	
	public CheckPasswordDialog(Shell parentShell, ProjectDataModel pdm) {
		super(parentShell);
		if(!FileUtil.fileExist(pdm.getPath())){
			password = "";
		}
		// Any zip or I/O failure while reading the stored value leaves an empty string, which the
		// check below treats as not encrypted.
		try {
			password = ProjectZipUtil.getProjectPwd(new File(pdm.getPath()));
		} catch (ZipException e) {
			password = "";
		} catch (IOException e) {
			password = "";
		}
	
		// A null value, an empty value, or the MD5 of an empty password all mean the project has
		// no real password.
		if(password==null||MD5Util.getMD5("").equals(password)||"".equals(password)){
			encrypted = false;
		}else{
			encrypted = true;
		}
	}

	@Override
	protected void okPressed() {
		recordCnt ++ ; //尝试次数
		String psw = txtPwd.getText();
		if(!password.endsWith(MD5Util.getMD5(psw))){
			if(recordCnt < 3){
				// Result 0 is the first button, retry: the field is cleared and the dialog stays
				// open; any other answer cancels.
				int result = DialogAssistant.openQuestion("重试(&R)", "取消(&C)", "密码输入错误，请确认。");
				if(result == 0){
					txtPwd.setText("");
					txtPwd.setFocus();
					return;
				}else{
					super.cancelPressed();
				}				
			}else{
				// Reached when recordCnt is 3 or more; for example, the third wrong entry shows
				// the count 3 and cancels.
				DialogAssistant.openInfomation(MessageFormat.format("您已经连续{0}次输入错误密码，工程不能被打开。",recordCnt));
				super.cancelPressed();
			}
		}else{
			super.okPressed();
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定(&O)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("密码验证");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(3, false));
		Label lblBlank1 = new Label(container, SWT.NONE);
		GridData gd_lblBlank1 = new GridData(SWT.FILL, SWT.NONE, true, false,
				3, 1);
		lblBlank1.setLayoutData(gd_lblBlank1);
		Label lblPwd = new Label(container, SWT.NONE);
		lblPwd.setText("请输入密码");
		txtPwd = new Text(container, SWT.BORDER | SWT.PASSWORD);
		GridData gd_txtPwd = new GridData(SWT.FILL, SWT.NONE, true, false,
				2, 1);
		txtPwd.setLayoutData(gd_txtPwd);
		buildTextEvent(txtPwd);
		container.computeSize(-1, -1);
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(300, 140);
	}

	private void buildTextEvent(Text text) {
		text.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				String str = Character.toString(e.character);
				// Setting doit to false for a typed space keeps it out of the field; every other
				// key passes.
				e.doit = !str.matches(" ");
			}
		});

	}
}
