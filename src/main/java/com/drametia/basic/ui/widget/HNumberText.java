/*
 * Text field whose edits are filtered by EventUtil's verifier, with getValue parsing its text as a
 * double.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.util.EventUtil;

/** Text field that takes only a number. */
public class HNumberText extends HText {

	public HNumberText(Composite parent, int style) {
		super(parent, style);
		EventUtil.addDigitKeyListener(this);
	}

	@Override
	protected void checkSubclass() {
	}

	/** The number typed, 0 when empty or not a number. */
	public double getValue() {
		String text = getText().trim();
		// Partial entries that the verifier lets through, like "-" or ".", read as 0; "-." also
		// passes the verifier and falls through to the catch.
		if (text.length() == 0 || "-".equals(text) || ".".equals(text)) {
			return 0;
		}
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
