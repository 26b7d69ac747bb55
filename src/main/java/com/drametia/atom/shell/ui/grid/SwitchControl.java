/*
 * Flips the on/off state of switch widgets, kept in a static map, and fires a Selection event
 * carrying the new state.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.basic.ui.grid.intf.ISwitch;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/** Toggles switch composites (grid cells shown as on/off): keeps each one's state and tells its selection listeners. */
public class SwitchControl {

	/**
	 * The keys are weak, so a switch no longer referenced elsewhere loses its entry; a switch
	 * without an entry reads as off.
	 */
	private static Map<ISwitch, Boolean> states = new WeakHashMap<ISwitch, Boolean>();

	public static boolean isOn(ISwitch target) {
		Boolean on = states.get(target);
		return on != null && on.booleanValue();
	}

	public static void setOn(ISwitch target, boolean on) {
		states.put(target, Boolean.valueOf(on));
	}

	public static void doSwitch(ISwitch target) {
		if (target == null) {
			return;
		}
		boolean on = !isOn(target);
		// The state is stored before the event, so listeners calling isOn see the new value;
		// detail is 1 for on and 0 for off, and a non-widget or disposed switch only flips its
		// state.
		setOn(target, on);
		if (target instanceof Widget && !((Widget) target).isDisposed()) {
			Event event = new Event();
			event.detail = on ? 1 : 0;
			((Widget) target).notifyListeners(SWT.Selection, event);
		}
	}
}
