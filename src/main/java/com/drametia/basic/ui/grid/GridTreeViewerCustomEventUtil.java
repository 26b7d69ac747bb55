/*
 * Attaches one key listener to the viewer's grid; on + or - it sets every selected element
 * expanded or collapsed at once.
 */
package com.drametia.basic.ui.grid;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/** Keyboard handling shared by the grids: + and - (or right and left) expand and collapse the selected rows. */
public class GridTreeViewerCustomEventUtil {

	public static void gridTreeViewerEventRegist(final GridTreeViewer viewer) {
		viewer.getGrid().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Keypad keys are matched by keyCode and the main keyboard's keys by the typed
				// character, so either + or - works.
				boolean expand = e.keyCode == SWT.KEYPAD_ADD || e.character == '+';
				boolean collapse = e.keyCode == SWT.KEYPAD_SUBTRACT || e.character == '-';
				if (!expand && !collapse) {
					return;
				}
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				for (Object element : selection.toArray()) {
					viewer.setExpandedState(element, expand);
				}
			}
		});
	}
}
