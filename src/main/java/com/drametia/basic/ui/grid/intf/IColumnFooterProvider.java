/*
 * Lets a column supply the text and alignment of its footer cell.
 */
package com.drametia.basic.ui.grid.intf;

/** Gives the text and alignment of a column's footer. */
public interface IColumnFooterProvider {

	String getColumnFooterText();

	/** SWT.LEFT, SWT.CENTER or SWT.RIGHT. */
	int getFooterAlignment();
}
