/*
 * Shows a small options dialog with one checkbox that asks whether list sequence codes should be
 * generated automatically, and keeps the checkbox state after OK. Callers open it, check the
 * return code, then read isAuotoSubCode. The flag stays false unless okPressed ran, because only
 * okPressed copies the checkbox state.
 */
package com.drametia.mole.bid.dialog;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * 选项：自动生成清单顺序码
 * </p>
 */

public class AutoSubCodeDialog extends CommonDialog {

	private Button btnAutoSubCode;

	/**
	 * Copied from the checkbox only in okPressed, because the widget is disposed once the dialog
	 * closes. It is false until then.
	 */
	private boolean auotoSubCode;
    
    public boolean isAuotoSubCode() {
		return auotoSubCode;
	}

	/**
     * Create the dialog.
     * @param parentShell
     */
	public AutoSubCodeDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Only an OK button is created, so closing the window is the only way to leave without
     * confirming.
     */
    protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定(&O)",
				true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        cmpContainer.setLayout(new GridLayout(1, false));
        
        btnAutoSubCode = new Button(cmpContainer, SWT.CHECK);
        btnAutoSubCode.setText("自动生成清单顺序码");
        btnAutoSubCode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
        
        return cmpContainer;
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {

        return new Point(250, 120);
    }

    @Override
    protected void okPressed() {
        // 选择项
    	auotoSubCode = btnAutoSubCode.getSelection();
    	super.okPressed();
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText(" 导入选项");
        super.configureShell(newShell);
    }
}
