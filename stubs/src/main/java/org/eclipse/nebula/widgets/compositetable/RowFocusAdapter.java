// Stands in for Nebula's org.eclipse.nebula.widgets.compositetable.RowFocusAdapter (not served by any registry).
package org.eclipse.nebula.widgets.compositetable;

import org.eclipse.swt.widgets.Control;

/** Told when the focus enters (arrive) or leaves (depart) a row; both do nothing unless overridden. */
public class RowFocusAdapter {

	public void arrive(CompositeTable sender, int currentObjectOffset, Control newRow) {
	}

	public void depart(CompositeTable sender, int currentObjectOffset, Control row) {
	}
}
