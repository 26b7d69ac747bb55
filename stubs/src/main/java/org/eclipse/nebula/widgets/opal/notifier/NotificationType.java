// Stands in for Nebula Opal's org.eclipse.nebula.widgets.opal.notifier.NotificationType (not served by any registry).
package org.eclipse.nebula.widgets.opal.notifier;

import org.eclipse.swt.SWT;

/** Kind of a notification, with the system icon shown for it. */
public enum NotificationType {
	/**
	 * These kinds map to SWT system icon ids here. Opal's NotificationType carries its own Image
	 * for each kind.
	 */
	ERROR(SWT.ICON_ERROR), SUCCESS(SWT.ICON_WORKING), INFO(SWT.ICON_INFORMATION), WARN(SWT.ICON_WARNING);

	private final int icon;

	private NotificationType(int icon) {
		this.icon = icon;
	}

	/** The SWT system icon id. */
	public int getIcon() {
		return icon;
	}
}
