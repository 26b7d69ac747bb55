// Stands in for Nebula Opal's org.eclipse.nebula.widgets.opal.notifier.Notifier (not served by any registry).
package org.eclipse.nebula.widgets.opal.notifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** Shows a small popup in the bottom-right corner of the screen that closes by itself after a few seconds (or on click). */
public class Notifier {

	/** How long a notification stays, in milliseconds. */
	public static final int DISPLAY_TIME = 4500;

	private static final int WIDTH = 300;
	private static final int HEIGHT = 100;

	public static Shell notify(String title, String text) {
		return notify(null, NotificationType.INFO, title, text);
	}

	public static Shell notifyInfo(Shell parent, String text) {
		return notify(parent, NotificationType.INFO, "提示", text);
	}

	/** Opens the popup (on the UI thread when called from another one) and returns it. */
	public static Shell notify(final Shell parent, final NotificationType type, final String title, final String text) {
		final Shell[] result = new Shell[1];
		Runnable runnable = new Runnable() {
			public void run() {
				result[0] = open(parent, type, title, text);
			}
		};
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().syncExec(runnable);
		}
		return result[0];
	}

	/**
	 * Every popup here opens at the same fixed bottom-right bounds with no fade, so several
	 * notifications overlap. Opal's Notifier fades its popups in and out.
	 */
	private static Shell open(Shell parent, NotificationType type, String title, String text) {
		Display display = Display.getCurrent();
		final Shell shell = parent == null || parent.isDisposed() ? new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL)
				: new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		shell.setLayout(new GridLayout(2, false));
		shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		Label icon = new Label(shell, SWT.NONE);
		Image image = display.getSystemImage(type == null ? SWT.ICON_INFORMATION : type.getIcon());
		icon.setImage(image);
		icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setText(title == null ? "" : title);
		lblTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lblTitle.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));

		Label lblText = new Label(shell, SWT.WRAP);
		lblText.setText(text == null ? "" : text);
		lblText.setLayoutData(new GridData(GridData.FILL_BOTH));
		lblText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));

		Rectangle area = display.getPrimaryMonitor().getClientArea();
		shell.setBounds(area.x + area.width - WIDTH - 2, area.y + area.height - HEIGHT - 2, WIDTH, HEIGHT);

		Listener closer = new Listener() {
			public void handleEvent(Event event) {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		};
		shell.addListener(SWT.MouseUp, closer);
		lblTitle.addListener(SWT.MouseUp, closer);
		lblText.addListener(SWT.MouseUp, closer);
		shell.setVisible(true);
		display.timerExec(DISPLAY_TIME, new Runnable() {
			public void run() {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
		return shell;
	}
}
