/*
 * Scales a 96-DPI size by the display's vertical DPI; an unknown DPI leaves the size unchanged.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/** Scales sizes given for 96 DPI to the screen's DPI. */
public class DPIScaleUtils {

	public static final int BASE_DPI = 96;

	public static int decideSize(int size) {
		Point dpi = Display.getDefault().getDPI();
		if (dpi == null || dpi.y <= 0) {
			return size;
		}
		// For example, 10 at 144 DPI gives 1440 / 96f = 15.
		return Math.round(size * dpi.y / (float) BASE_DPI);
	}
}
