/*
 * Covers importing .sl files. On a 64-bit system the import action must show exactly one refusal
 * message; a timer-driven answerer reads that message from the dialog's labels and dismisses it. A
 * second test writes an encrypted GBK document through CipherFixture and reads it with
 * SLFileAssistant into a fresh project, then checks the project name, unit project, listing and
 * quota. The services SSFixture starts in serve are shared by both tests and stopped once after
 * the last test.
 */
package com.drametia.mole.sl.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.action.ImportSLAction;
import com.drametia.mole.ss.util.SSFixture;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.sec.documnet.cipher.CipherFixture;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A quantity-takeoff project file (.sl) is refused on a 64-bit system; behind that check it is decrypted and read into a project. */
class SLFileAssistantTest {

	/**
	 * The workbench directory is shared by the whole class and is handed to SSFixture.serve before
	 * any test runs; dir is a fresh directory for each test.
	 */
	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		SSFixture.serve(workbench);
	}

	@AfterAll
	static void stop() {
		SSFixture.stop();
	}

	@Test
	void theActionRefusesOnA64BitSystem() {
		// The refusal path exists only on a 64-bit OS, so on any other OS the test is skipped
		// rather than failed.
		assumeTrue(PlatFormUtil.isX86_64OS());
		final Display display = Display.getDefault();
		final List<String> messages = new ArrayList<String>();
		// The action blocks in a modal dialog, so this runnable polls on the UI thread. For each
		// visible shell with a default button, it records the label texts and then dismisses the
		// shell by firing a selection on that button.
		Runnable answerer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getDefaultButton() != null) {
						collectLabels(shell, messages);
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				// The runnable re-arms itself every 20 ms, so dialogs opened later are also
				// recorded and answered.
				display.timerExec(20, this);
			}
		};
		display.timerExec(20, answerer);
		try {
			new ImportSLAction().run(null);
		} finally {
			// A delay of -1 cancels the pending timer, so the answerer stops whether the action
			// returned or threw.
			display.timerExec(-1, answerer);
		}
		// The list must hold exactly one entry; any further dialog would add its text and fail
		// this comparison.
		assertEquals("[64位版本不支持导入海迈算量工程文件。]", messages.toString());
	}

	private static void collectLabels(Composite parent, List<String> texts) {
		for (Control control : parent.getChildren()) {
			// Labels with empty text are skipped so only message text is recorded; nested
			// composites are searched depth-first.
			if (control instanceof Label && ((Label) control).getText().length() > 0) {
				texts.add(((Label) control).getText());
			} else if (control instanceof Composite) {
				collectLabels((Composite) control, texts);
			}
		}
	}

	/** The text with every non-ASCII character as a character reference, so it reads alike in any encoding. */
	private static String ascii(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c < 128) {
				sb.append(c);
			} else {
				// Each char of 128 or above becomes a decimal reference, for example é (233)
				// becomes &#233;. The output is then pure ASCII while an XML parser still reads
				// the original characters.
				sb.append("&#").append((int) c).append(';');
			}
		}
		return sb.toString();
	}

	@Test
	void anSLFileIsReadIntoTheProject() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?><INVITEBIDDINGPROJECT>"
				+ "<PRJSURVEY><PRJNAME>算量工程</PRJNAME><COSTTYPE>工程量清单计价</COSTTYPE></PRJSURVEY>"
				+ "<PRJLIST><SGLENG NAME=\"一号楼\"><UNITENG NAME=\"土建工程\" UNITENGTYPE=\"土建\"><ENTITYLIST><SPECENG NAME=\"土石方工程\">"
				+ "<ITEM><LISTNO>010101001001</LISTNO><LISTNAME>平整场地</LISTNAME><UNIT>m2</UNIT><QUANTITY>120</QUANTITY>"
				+ "<QUOTAITEMS><ITEM><QUOTACODE>A1-39</QUOTACODE><QUOTADEF>02土建定额</QUOTADEF><QUOTANAME>平整场地</QUOTANAME>"
				+ "<UNIT>m2</UNIT><QUANTITY>120</QUANTITY></ITEM></QUOTAITEMS></ITEM>"
				+ "</SPECENG></ENTITYLIST></UNITENG></SGLENG></PRJLIST></INVITEBIDDINGPROJECT>";
		File file = dir.resolve("算量工程.sl").toFile();
		// The XML is reduced to ASCII before encryption, so its bytes are the same whatever
		// charset is used. The parser then takes the Chinese text from the character references.
		Files.write(file.toPath(), CipherFixture.document("TSLCipherHandler", ascii(xml)));

		Project project = SSFixture.onShippedMaterials(ZTBFixture.newProject("新工程"));
		assertTrue(new SLFileAssistant().importSLFile(project, file.getPath(), new ConvertConfig()));
		// Quantities are recalculated first and prices second, before any imported value is read
		// back.
		project.reCalcAllQty();
		project.calc();

		assertEquals("算量工程", project.getName());
		assertEquals("土建工程", project.getItem(0).getItem(0).getName());
		Listing listing = project.getChildrenByClass(Listing.class).get(0);
		// The twelve-digit LISTNO 010101001001 comes back as the nine-digit code 010101001.
		// SSImporterTest checks that the trailing 001 becomes the sub-code.
		assertEquals("010101001", listing.getCode());
		assertEquals("平整场地", listing.getName());
		assertEquals(120, listing.getQty(), 1e-9);
		Quota quota = listing.getChildrenByClass(Quota.class).get(0);
		assertEquals("A1-39", quota.getCode());
		// The QUOTADEF text in the file must come back as the library code TJ02.
		assertEquals("TJ02", quota.getQuotaDef());
		assertEquals(120, quota.getQty(), 1e-9);
	}
}
