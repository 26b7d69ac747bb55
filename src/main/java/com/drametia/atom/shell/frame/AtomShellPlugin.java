/*
 * Holds the shell's plug-in and perspective id strings.
 */
package com.drametia.atom.shell.frame;

/** Identity of the project shell: its plug-in id and the class its icons are loaded against. */
public class AtomShellPlugin {

	public static final String PLUGIN_ID = "com.drametia.atom.shell";

	/**
	 * AtomShellPerspective.ID reads this value.
	 */
	public static final String PERSPECTIVE_ID = "com.drametia.atom.shell.atomshellperspective";
}
