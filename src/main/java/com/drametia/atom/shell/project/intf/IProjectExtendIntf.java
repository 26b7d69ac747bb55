/*
 * ProjectExtendUtil calls both methods on every extension, one to set up its action set and one to
 * fill a toolbar.
 */
package com.drametia.atom.shell.project.intf;

import org.eclipse.swt.widgets.ToolBar;

/** A module that extends the project shell: it shows its action set and adds its tool items as the user's privileges allow. */
public interface IProjectExtendIntf {

	void iniAuditActionSet();

	void switchManager(IEventHandler handler, ToolBar toolBar);
}
