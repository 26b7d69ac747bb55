/*
 * Lets callers refresh a view or tab without knowing its type.
 */
package com.drametia.atom.shell.frame.views;

/** A view or tab that redraws itself from the project when asked. */
public interface IViewNeedRefresh {

	void refreshView();
}
