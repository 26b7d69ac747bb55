/*
 * Asks for a password and compares the trimmed entry with the one given to the constructor. Each
 * OK press counts as one attempt. A wrong entry on the first or second attempt shows a red warning
 * and clears the field, and a third wrong attempt shows a notice and closes the dialog as
 * cancelled. After the dialog closes, callers read isMatching to learn the outcome. Typed spaces
 * are blocked at key press.
 */
package com.drametia.mole.eqd.util;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.text.MessageFormat;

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

public class CheckEQDPasswordDialog extends CommonDialog {

	private HText txtPwd;
	private Label lblInfo;
	/**
	 * Counts OK presses for this dialog instance and is never reset.
	 */
	private int recordCnt=0;
	private boolean matching;
	private String password;
	
	public boolean isMatching(){
		return matching;
	}
	
	public CheckEQDPasswordDialog(Shell parentShell,String password) {
		super(parentShell);
		this.password = password;
	}
	
	@Override
	protected void okPressed() {
		recordCnt++;
		String psw = txtPwd.getText().trim();
		if(!password.equals(psw)){
			// For example, the first and second wrong entries leave recordCnt at 1 and 2, which is
			// below 3, so the warning is shown; the third reaches 3 and ends the dialog.
			if(recordCnt<3){
			   lblInfo.setText(MessageFormat.format("密码输入错误，您已经连续{0}次输入错误密码，请确认。", recordCnt));
			   txtPwd.setText("");
			   txtPwd.setFocus();
			}else {
				DialogAssistant.openInfomation(MessageFormat.format("您已经连续{0}次输入错误密码，工程不能被导入。", recordCnt));
				matching = false;
				// Closes through the cancel path, so the dialog returns a cancel result with
				// matching false.
				super.cancelPressed();
			}
		}else{
			matching = true;
			super.okPressed();
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
	    super.configureShell(newShell);
	    newShell.setText("密码验证");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		// Three columns: the info label spans all three, the prompt label takes one, and the field
		// takes the remaining two.
		container.setLayout(new GridLayout(3, false));
		
		lblInfo = new Label(container, SWT.NONE);
		lblInfo.setText("");
		lblInfo.setForeground(ResourceManager.getColor(255, 0, 0));
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1));
		
		Label lblPwd = new Label(container, SWT.NONE);
		lblPwd.setText("请输入密码：");
		
		txtPwd = new HText(container, SWT.BORDER|SWT.PASSWORD);
		txtPwd.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		buildTextEvent(txtPwd);
		
	    container.computeSize(-1, -1);
		return container;
	 }
	 
	@Override
	protected Point getInitialSize() {
		return new Point(350, 140);
	}
	
	 // 屏蔽空格输入
	 private void buildTextEvent(HText text){
		 
		 text.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				String str=Character.toString(e.character);
			    // Setting doit to false drops the keystroke; the pattern only matches when the
			    // character is a single space.
			    e.doit=!str.matches(" ");
			}
		});
	 }
}
