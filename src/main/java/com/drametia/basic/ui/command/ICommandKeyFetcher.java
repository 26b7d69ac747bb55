/*
 * A null key makes the history manager fall back to a single shared default history.
 */
package com.drametia.basic.ui.command;

/** Gives the key (e.g. the active project) whose command history is current. */
public interface ICommandKeyFetcher {

	Object getCommandKey();
}
