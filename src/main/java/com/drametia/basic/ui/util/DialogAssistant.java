/*
 * Every public method builds a MessageDialog through open, which runs it on the UI thread and
 * returns the index of the pressed button. Titles and labels are fixed per kind, and the parent
 * shell comes from ShellUtils.getActiveShell.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/** Opens the standard information, error, confirmation and question boxes on the active shell (from any thread). */
public class DialogAssistant {

	public static final String TITLE_INFO = "提示";
	public static final String TITLE_ERROR = "错误";
	public static final String TITLE_CONFIRM = "确认";

	private static int open(final int kind, final String title, final String message, final String[] buttons) {
		// A one-slot array carries the result out of the anonymous Runnable, which can only
		// capture final locals.
		final int[] result = new int[] { -1 };
		Runnable runnable = new Runnable() {
			public void run() {
				MessageDialog dialog = new MessageDialog(ShellUtils.getActiveShell(), title, null,
						message == null ? "" : message, kind, buttons, 0);
				result[0] = dialog.open();
			}
		};
		// On the UI thread the dialog opens directly; from another thread syncExec blocks until
		// the dialog closes, so result[0] is filled before it is read.
		Display display = Display.getCurrent();
		if (display != null) {
			runnable.run();
		} else {
			Display.getDefault().syncExec(runnable);
		}
		return result[0];
	}

	public static void openInfomation(String message) {
		open(MessageDialog.INFORMATION, TITLE_INFO, message, new String[] { "确定" });
	}

	public static void openError(String message) {
		open(MessageDialog.ERROR, TITLE_ERROR, message, new String[] { "确定" });
	}

	/** @return true when the user pressed 确定 */
	public static boolean openConfirm(String message) {
		// Index 0 is the first label, so this is true only for that button; closing the box also
		// counts as false.
		return open(MessageDialog.CONFIRM, TITLE_CONFIRM, message, new String[] { "确定", "取消" }) == 0;
	}

	/** @return 0 for 是, 1 for 否, -1 when closed */
	public static int openQuestion(String message) {
		return open(MessageDialog.QUESTION, TITLE_CONFIRM, message, new String[] { "是", "否" });
	}

	/** @return 0 for the yes button, 1 for the no button, -1 when closed */
	public static int openQuestion(String yesLabel, String noLabel, String message) {
		return open(MessageDialog.QUESTION, TITLE_CONFIRM, message, new String[] { yesLabel, noLabel });
	}

	/** @return 0 (Window.OK) for 确定, 1 for 取消 */
	public static int showConfirm(String message) {
		return open(MessageDialog.CONFIRM, TITLE_CONFIRM, message, new String[] { "确定", "取消" });
	}
}
