/*
 * A single callback that takes an event name string.
 */
package com.drametia.atom.shell.project.intf;

/** Receives a named event (a menu or toolbar command id) from a project extension. */
public interface IEventHandler {

	void handle(String eventName);
}
