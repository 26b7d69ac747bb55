/*
 * Computes the top-left point that centres a size in the primary monitor's client area, and
 * applies that point and the size to a shell.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Centres shells of a given size on the primary monitor. */
public class DialogUtil {

	/** The top-left location that centres a shell of the given size on the primary monitor. */
	public static Point getCenterInitialLocation(Point size) {
		Rectangle area = Display.getDefault().getPrimaryMonitor().getClientArea();
		// Clamping keeps an oversized shell at the area's edge: with width 1920, a size of 800
		// gives x = 560, and a size of 2000 gives x = area.x.
		int x = area.x + Math.max(0, (area.width - size.x) / 2);
		int y = area.y + Math.max(0, (area.height - size.y) / 2);
		return new Point(x, y);
	}

	/** Gives the shell the size and centres it. */
	public static void setShellOnCenter(Shell shell, Point size) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Point realSize = size == null ? shell.getSize() : size;
		shell.setSize(realSize);
		shell.setLocation(getCenterInitialLocation(realSize));
	}
}
