/*
 * Gives callers the view id used to open a project.
 */
package com.drametia.atom.shell.frame.service;

/** Names the view that shows an open project. */
public interface IProjectEditorService {

	String getProjectEditorID();
}
