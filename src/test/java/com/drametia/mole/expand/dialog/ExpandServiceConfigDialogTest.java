/*
 * Saves a server address through the config dialog into the workbench properties file. The saved
 * values, and a new client, are checked against a loopback ServerSocket. The dialog is then
 * reopened and its connection test runs while a timer presses the message box's default button and
 * records its labels. The workbench property is cleared after each test.
 */
package com.drametia.mole.expand.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpandServiceConfigDialogTest {

	@TempDir
	Path dir;

	@AfterEach
	void restore() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * Walks the control tree in pre-order, adding each Text to texts and each Label's text to
	 * labels.
	 */
	private static void collect(Control control, List<Text> texts, List<String> labels) {
		if (control instanceof Text) {
			texts.add((Text) control);
		}
		if (control instanceof Label) {
			labels.add(((Label) control).getText());
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, texts, labels);
			}
		}
	}

	/**
	 * Fields come back in tree order; the test takes index 0 as the address and index 1 as the
	 * port.
	 */
	private static List<Text> fields(ExpandServiceConfigDialog dialog) {
		List<Text> texts = new ArrayList<Text>();
		collect(dialog.getShell(), texts, new ArrayList<String>());
		return texts;
	}

	@Test
	void theServerSettingIsSavedReadBackAndTestedAgainstTheServer() throws Exception {
		File workbench = dir.resolve("workbench").toFile();
		workbench.mkdirs();
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		ServiceFactory.registerService(IExpandService.class, new ExpandServiceImpl());
		final Display display = Display.getDefault();
		// Port 0 picks a free port, bound to loopback with a backlog of 1. Nothing calls accept,
		// so a connect is only queued by the socket.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			ExpandServiceConfigDialog dialog = new ExpandServiceConfigDialog(new Shell(display));
			dialog.create();
			// The padded address is expected back trimmed, both in the file and when the dialog is
			// reopened.
			fields(dialog).get(0).setText(" 127.0.0.1 ");
			fields(dialog).get(1).setText(String.valueOf(server.getLocalPort()));
			// okPressed is called after create() alone; the dialog is never opened.
			dialog.okPressed();

			Properties saved = new Properties();
			FileInputStream in = new FileInputStream(new File(workbench, "UserData/Expand/SericeIp.properties"));
			saved.load(in);
			in.close();
			assertEquals("127.0.0.1", saved.getProperty("IP"));
			assertEquals(String.valueOf(server.getLocalPort()), saved.getProperty("PORT"));
			// TimeOut is saved as 100 although the test never enters it.
			assertEquals("100", saved.getProperty("TimeOut"));
			assertTrue(new ExpandServiceImpl().testConnection(), "a new client starts on the saved server");

			ExpandServiceConfigDialog again = new ExpandServiceConfigDialog(new Shell(display));
			again.create();
			assertEquals("127.0.0.1", fields(again).get(0).getText());
			final List<String> answers = new ArrayList<String>();
			// Takes the first visible shell that has a default button, records its labels, and
			// presses the button; until such a shell exists it reschedules itself every 300 ms.
			display.timerExec(300, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						Button button = shell.getDefaultButton();
						if (shell.isVisible() && button != null) {
							collect(shell, new ArrayList<Text>(), answers);
							button.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					display.timerExec(300, this);
				}
			});
			// doTestConnection shows its result in a message box, which the timer records and
			// dismisses.
			again.doTestConnection();
			assertTrue(answers.contains("连接成功！"), answers.toString());
			again.close();
		} finally {
			// The server socket is closed even when an assertion fails.
			server.close();
		}
	}
}
