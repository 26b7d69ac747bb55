/*
 * The receiver is the command's getReceiver value. The result may report a failure, because
 * listeners are also told of failed attempts.
 */
package com.drametia.basic.ui.command;

/** Told after a command of its key has been executed, undone or redone, and when the history is cleared. */
public interface ICommandListener {

	void notifyExecute(Object receiver, Result result);

	void notifyUndo(Object receiver, Result anti);

	void notifyRedo(Object receiver, Result memo);

	void notifyClear();
}
