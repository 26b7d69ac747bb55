/*
 * Checks EqdValidator on fixture files that have had one piece of text replaced. It also checks
 * CheckEQDPasswordDialog by answering it from a display timer. The write helper rewrites every
 * occurrence of one substring in the file, so each case changes only the header field under test.
 */
package com.drametia.mole.eqd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EqdValidatorTest {

	@TempDir
	Path dir;

	/**
	 * Writes a fixture file, then rewrites it with every occurrence of from replaced by to.
	 */
	private File write(EqdFixture fixture, String password, String from, String to) throws Exception {
		File file = fixture.write(new File(dir.toFile(), "办公楼.eqd"), "CIPHER_KEY_PLACEHOLDER", password);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(from, to);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void validationReadsTheVersionsAndPasswordAndRefusesForeignFiles() throws Exception {
		EqdValidator validator = new EqdValidator();
		ValidateInfo info = validator.validateEqd(write(new EqdFixture(true), "abc", "", "").getPath());
		assertTrue(info.isXML());
		assertEquals("1.02.0016", info.getFilever());
		assertTrue(info.isXm());
		assertEquals("abc", info.getPassword());
		// canImport takes a minimum file version and a program version; 1.02.0016 passes the
		// 1.01.0007 minimum.
		assertTrue(info.canImport("1.01.0007", "V1.3.0F"));

		assertNull(validator.validateEqd(write(new EqdFixture(false), null, "", "").getPath()).getPassword());
		// Another software id, an added DS attribute in the header, or a first version group of 2
		// each make the file count as not XML.
		assertFalse(validator.validateEqd(write(new EqdFixture(false), null, "EST2008", "EST2013").getPath()).isXML());
		assertFalse(validator.validateEqd(write(new EqdFixture(false), null, "<HEADER ", "<HEADER DS=\"1\" ").getPath()).isXML());
		assertFalse(validator.validateEqd(write(new EqdFixture(false), null, "1.01.0016", "2.00.0016").getPath()).isXML());
		// 1.01.0005 is still read as XML, but it is below 1.01.0007, so canImport refuses it.
		ValidateInfo old = validator.validateEqd(write(new EqdFixture(false), null, "1.01.0016", "1.01.0005").getPath());
		assertTrue(old.isXML());
		assertFalse(old.canImport("1.01.0007", "V1.3.0F"));
	}

	/** Answers the password dialog with the given passwords, one per OK, and confirms any message box. */
	private static void answer(final Display display, final String... passwords) {
		// Polls every 200 ms on the UI thread. next counts the passwords used so far, across the
		// password dialog's retries.
		display.timerExec(200, new Runnable() {
			int next = 0;

			public void run() {
				Shell visible = null;
				for (Shell shell : display.getShells()) {
					if (shell.isVisible()) {
						visible = shell;
					}
				}
				// Stops polling once no shell is visible and every password has been used.
				if (visible == null && next >= passwords.length) {
					return;
				}
				// Scheduled before a press, which may open a nested message box.
				display.timerExec(200, this);
				// A shell without a default button is waited on rather than pressed.
				if (visible == null || visible.getDefaultButton() == null) {
					return;
				}
				Text text = findText(visible);
				if (text != null) {
					// A password field with no answer left is not pressed, so the test never
					// submits an empty entry.
					if (next >= passwords.length) {
						return;
					}
					text.setText(passwords[next++]);
				}
				// The same press answers both the password dialog's OK and any message box.
				visible.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	private static Text findText(Control control) {
		if (control instanceof Text) {
			return (Text) control;
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Text text = findText(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	@Test
	void thePasswordDialogRefusesAfterThreeWrongPasswords() {
		Display display = Display.getDefault();
		// open() blocks in the dialog's event loop, and the timer answers inside it; three wrong
		// answers end with no match.
		answer(display, "1", "2", "3");
		CheckEQDPasswordDialog refused = new CheckEQDPasswordDialog(null, "abc");
		refused.open();
		assertFalse(refused.isMatching());

		// One wrong answer, then the right password padded with spaces; the test expects this to
		// match.
		answer(display, "1", " abc ");
		CheckEQDPasswordDialog accepted = new CheckEQDPasswordDialog(null, "abc");
		accepted.open();
		assertTrue(accepted.isMatching());
	}
}
