/*
 * Builds GridLayouts with every margin set to zero, so nested composites add no border space; the
 * columns are not forced to equal width.
 */
package com.drametia.basic.ui.layout;

import org.eclipse.swt.layout.GridLayout;

/** Grid layouts whose content fills the composite (no margins). */
public class LayOutUtil {

	public static GridLayout createFillGridLayout() {
		return createFillGridLayout(1);
	}

	public static GridLayout createFillGridLayout(int numColumns) {
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		return layout;
	}
}
