/*
 * Lays out a two-column grid: a label and a hint field on the first row, and a red message under
 * the field on the second. Each edit runs verify, which lets verifyInput fill the shared
 * VerifyResult and then copies its message into the label. Subclasses override verifyInput to set
 * the rules.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.util.ColorUtils;

/** A labelled input field that checks its value as it is typed and shows the check's message below it. */
public class VerifyComposite extends HComposite {

	protected HTipText txtValue;
	protected HLabel lblMsg;
	/**
	 * One instance is reused by every check, so getResult returns the latest outcome and anyone
	 * holding it sees it change.
	 */
	protected VerifyResult result = new VerifyResult();

	public VerifyComposite(Composite parent, String label, String tip, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		HLabel lblName = new HLabel(this, SWT.NONE);
		lblName.setText(label == null ? "" : label);

		txtValue = new HTipText(this, SWT.BORDER, tip);
		txtValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Empty filler for the first column, which puts the message under the field.
		new HLabel(this, SWT.NONE);
		lblMsg = new HLabel(this, SWT.NONE);
		lblMsg.setForeground(ColorUtils.COLOR_RED);
		lblMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Hooked last so that lblMsg exists before the first modify event.
		addTxtNameListener(txtValue);
	}

	/** Checks the value on every change; subclasses may hook other events. */
	protected void addTxtNameListener(final HTipText txt) {
		txt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				verify(txt.getRealText());
			}
		});
	}

	/** Sets the outcome for the value; the default takes every value. */
	protected void verifyInput(VerifyResult result, String value) {
		result.setComplete(true);
		result.setMsg("");
	}

	/** Runs the check on the value and shows its message. */
	protected VerifyResult verify(String value) {
		verifyInput(result, value);
		// Skips the label when it is not yet built or is already disposed; the result is still
		// returned.
		if (lblMsg != null && !lblMsg.isDisposed()) {
			lblMsg.setText(result.getMsg() == null ? "" : result.getMsg());
			// Lays out again so the label's size follows its new text.
			layout(true);
		}
		return result;
	}

	public VerifyResult getResult() {
		return result;
	}

	/** The value typed, trimmed. */
	public String getValue() {
		return txtValue.getRealText().trim();
	}
}
