/*
 * Text field that shows a hint through SWT's message, with getRealText ignoring any text equal to
 * that hint.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

/** Text field that shows a tip while empty. */
public class HTipText extends HText {

	private String tipMessage;

	public HTipText(Composite parent, int style) {
		this(parent, style, "");
	}

	public HTipText(Composite parent, int style, String tipMessage) {
		super(parent, style);
		// Null becomes empty so that getRealText can call length without a null check.
		this.tipMessage = tipMessage == null ? "" : tipMessage;
		setMessage(this.tipMessage);
	}

	public String getTipMessage() {
		return tipMessage;
	}

	/** The typed text; empty when the field only shows its tip. */
	public String getRealText() {
		String text = getText();
		// Text equal to a non-empty tip reads as empty.
		return tipMessage.length() > 0 && tipMessage.equals(text) ? "" : text;
	}
}
