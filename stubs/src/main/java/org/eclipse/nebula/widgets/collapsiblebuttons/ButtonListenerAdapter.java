// Stands in for Nebula's org.eclipse.nebula.widgets.collapsiblebuttons.ButtonListenerAdapter (not served by any registry).
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.events.MouseEvent;

/** Told when a button of a CollapsibleButtons is clicked; does nothing unless overridden. */
public class ButtonListenerAdapter {

	public void buttonClicked(CustomButton button, MouseEvent e) {
	}
}
