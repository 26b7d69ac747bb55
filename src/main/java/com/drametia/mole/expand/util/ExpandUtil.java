/*
 * Static helpers for SWT form screens: look up a column's style name by field name, make the
 * Return key fire a button's selection listeners, and blank direct Text and Combo children of a
 * container. The methods share no state.
 */
package com.drametia.mole.expand.util;

import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.widget.HButton;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class ExpandUtil {
	public static String getColumnStyle(
			List<ColumnProperty> lstColumnProps, String fieldName) {
		if (lstColumnProps == null || lstColumnProps.isEmpty()) {
			return null;
		}
		for (ColumnProperty columnProp : lstColumnProps) {
			// The first matching entry wins, so later duplicates are ignored; fieldName must be
			// non-null once the list has entries.
			if (fieldName.equals(columnProp.getFieldName())) {
				return columnProp.getStyleName();
			}
		}
		return null;
	}
	public static void addEnterKeyListener(final Composite compoiste, final HButton btn) {
		// Enabled state is checked once, at registration: a button disabled now never gets the
		// listener.
		if (btn != null && btn.getEnabled()) {
			compoiste.addTraverseListener(new TraverseListener() {
				public void keyTraversed(TraverseEvent e) {
					if (e.detail == SWT.TRAVERSE_RETURN) {
						btn.notifyListeners(SWT.Selection, new Event());
					}
				}
			});
		}
	}
	public static void clearCompositeTxt(Composite container) {
		Control[] controls = container.getChildren();
		// Only direct children are cleared; controls inside nested composites keep their text.
		for (Control control : controls) {
			
			if (control instanceof Text) {
				Text txt = (Text)control;
				txt.setText("");
			} else if (control instanceof Combo) {
				Combo cbo = (Combo) control;
				cbo.setText("");
			}
	}
	}
}
