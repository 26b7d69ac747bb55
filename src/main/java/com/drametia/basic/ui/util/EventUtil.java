/*
 * Installs a verify listener that vetoes any edit leaving a text field outside a plain decimal
 * form, and tests whether a key is Delete.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/** Key and input helpers for text fields. */
public class EventUtil {

	/** Lets the text take only a (signed, decimal) number. */
	public static void addDigitKeyListener(final Text text) {
		text.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String old = text.getText();
				String next = old.substring(0, e.start) + e.text + old.substring(e.end);
				// Judges the whole text as it would be after the edit, so partial forms like "-",
				// "." and "-3." pass while "1e5" or "1-2" are refused.
				e.doit = next.length() == 0 || next.matches("-?\\d*(\\.\\d*)?");
			}
		});
	}

	public static boolean isDeleteEvent(KeyEvent e) {
		return e.keyCode == SWT.DEL;
	}
}
