/*
 * A singleton that keeps an undo stack and a redo stack of UndoableCommands for each key returned
 * by the ICommandKeyFetcher, with DEFAULT_KEY used when there is none. execute, undo and redo run
 * the command and move it between the stacks only on success, mark a Project key dirty, and then
 * notify ICommandListeners. IContrlListeners can veto an undo or redo and recalculate after one.
 * Commands that leave the history through trimming, a cleared redo stack or disposeHistory have
 * dispose called on them. Each operation reads the key once at its start, so all of its steps use
 * the same history.
 */
package com.drametia.basic.ui.command;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

/** Keeps an undo and a redo stack of commands per key (the project the command edits). */
public class CommandHistoryManager {

	/**
	 * A private sentinel, so that a null key from the fetcher still maps to one shared history.
	 */
	private static final Object DEFAULT_KEY = new Object();

	private static CommandHistoryManager instance;

	private final Map<Object, History> histories = new HashMap<Object, History>();
	private final Map<Object, List<ICommandListener>> listeners = new HashMap<Object, List<ICommandListener>>();
	private final Map<Object, List<IContrlListener>> contrlListeners = new HashMap<Object, List<IContrlListener>>();
	private ICommandKeyFetcher keyFetcher;
	/**
	 * The maximum number of undo entries per key; a negative value keeps all of them, and 0 keeps
	 * none.
	 */
	private int undoLimit = 50;

	private static class History {
		private final LinkedList<UndoableCommand> undoStack = new LinkedList<UndoableCommand>();
		private final LinkedList<UndoableCommand> redoStack = new LinkedList<UndoableCommand>();
	}

	public static synchronized CommandHistoryManager getInstance() {
		if (instance == null) {
			instance = new CommandHistoryManager();
		}
		return instance;
	}

	public void setKeyFetcher(ICommandKeyFetcher keyFetcher) {
		this.keyFetcher = keyFetcher;
	}

	public void setUndoLimit(int undoLimit) {
		this.undoLimit = undoLimit;
		for (History history : histories.values()) {
			trim(history);
		}
	}

	private Object currentKey() {
		Object key = keyFetcher == null ? null : keyFetcher.getCommandKey();
		return key == null ? DEFAULT_KEY : key;
	}

	private synchronized History getHistory(Object key) {
		History history = histories.get(key);
		// Creates the history on first use, so canUndo or getUndoDescription on a new key
		// registers an empty history.
		if (history == null) {
			history = new History();
			histories.put(key, history);
		}
		return history;
	}

	private void trim(History history) {
		// Example: with a limit of 50 and 51 entries, the oldest entry is removed from the front
		// and disposed, leaving 50.
		while (undoLimit >= 0 && history.undoStack.size() > undoLimit) {
			history.undoStack.removeFirst().dispose();
		}
	}

	/** Executes the command for the current key; a successful command goes on the undo stack and clears redo. */
	public Result execute(UndoableCommand command) {
		Object key = currentKey();
		// The command runs before any history change, and a null result counts as success.
		Result result = command.execute();
		if (result == null) {
			result = Result.ok();
		}
		if (result.success()) {
			History history = getHistory(key);
			history.undoStack.addLast(command);
			// A new successful command ends the redo branch: each redo command is disposed and
			// then dropped.
			for (UndoableCommand redo : history.redoStack) {
				redo.dispose();
			}
			history.redoStack.clear();
			trim(history);
			markChanged(key);
		}
		// Listeners are told on failure too, and receive the failed result.
		for (ICommandListener listener : getListeners(key)) {
			listener.notifyExecute(command.getReceiver(), result);
		}
		return result;
	}

	private boolean allowUnRedo(Object key) {
		// A single veto blocks the undo or redo; with no listeners registered, it is allowed.
		for (IContrlListener listener : getContrlListeners(key)) {
			if (!listener.unRedo()) {
				return false;
			}
		}
		return true;
	}

	/** A command executed, undone or redone on a project leaves it changed (saving clears the mark). */
	private static void markChanged(final Object key) {
		// Only Project keys are marked; DEFAULT_KEY and other keys are ignored.
		if (!(key instanceof Project)) {
			return;
		}
		((Project) key).setDirty(true);
		// The view is marked only for the active project. On the UI thread this runs at once; on
		// any other thread it is queued with asyncExec and checked again, because the active
		// project may change before the queued code runs.
		if (key != ProjectViewUtils.getActiveProject()) {
			return;
		}
		Runnable mark = new Runnable() {
			public void run() {
				if (key == ProjectViewUtils.getActiveProject()) {
					ProjectViewUtils.setActiveDirty(true);
				}
			}
		};
		if (Display.getCurrent() != null) {
			mark.run();
		} else {
			Display.getDefault().asyncExec(mark);
		}
	}

	public boolean canUndo() {
		return !getHistory(currentKey()).undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !getHistory(currentKey()).redoStack.isEmpty();
	}

	/** Undoes the last command of the current key. */
	public Result undo() {
		Object key = currentKey();
		History history = getHistory(key);
		if (history.undoStack.isEmpty()) {
			return Result.fail("没有可撤销的操作");
		}
		if (!allowUnRedo(key)) {
			return Result.fail("当前不能撤销");
		}
		// The command is popped before undo runs; on failure it is pushed back, leaving the stack
		// as it was.
		UndoableCommand command = history.undoStack.removeLast();
		Result result = command.undo();
		if (result == null) {
			result = Result.ok();
		}
		if (result.success()) {
			history.redoStack.addLast(command);
			markChanged(key);
		} else {
			history.undoStack.addLast(command);
		}
		// calc runs after every undo that passed the checks, whether it succeeded or failed.
		for (IContrlListener listener : getContrlListeners(key)) {
			listener.calc();
		}
		for (ICommandListener listener : getListeners(key)) {
			listener.notifyUndo(command.getReceiver(), result);
		}
		return result;
	}

	/** Redoes the last undone command of the current key. */
	public Result redo() {
		Object key = currentKey();
		History history = getHistory(key);
		if (history.redoStack.isEmpty()) {
			return Result.fail("没有可恢复的操作");
		}
		if (!allowUnRedo(key)) {
			return Result.fail("当前不能恢复");
		}
		UndoableCommand command = history.redoStack.removeLast();
		Result result = command.redo();
		if (result == null) {
			result = Result.ok();
		}
		if (result.success()) {
			history.undoStack.addLast(command);
			markChanged(key);
		} else {
			history.redoStack.addLast(command);
		}
		for (IContrlListener listener : getContrlListeners(key)) {
			listener.calc();
		}
		for (ICommandListener listener : getListeners(key)) {
			listener.notifyRedo(command.getReceiver(), result);
		}
		return result;
	}

	public String getUndoDescription() {
		History history = getHistory(currentKey());
		if (history.undoStack.isEmpty()) {
			return "撤销";
		}
		// The label is the fixed prefix followed by the top command's description, with a null
		// description treated as empty; an empty stack gives the prefix alone.
		return "撤销 " + nullToEmpty(history.undoStack.getLast().getDescription());
	}

	public String getRedoDescription() {
		History history = getHistory(currentKey());
		if (history.redoStack.isEmpty()) {
			return "恢复";
		}
		return "恢复 " + nullToEmpty(history.redoStack.getLast().getDescription());
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/** Clears the undo and redo stacks of the key. */
	public void disposeHistory(Object key) {
		// Reads the map directly, so an unknown key does nothing and creates nothing. The emptied
		// history stays registered until remove is called.
		History history = histories.get(key);
		if (history == null) {
			return;
		}
		for (UndoableCommand command : history.undoStack) {
			command.dispose();
		}
		for (UndoableCommand command : history.redoStack) {
			command.dispose();
		}
		history.undoStack.clear();
		history.redoStack.clear();
		for (ICommandListener listener : getListeners(key)) {
			listener.notifyClear();
		}
	}

	/** Forgets the key with its history and listeners. */
	public synchronized void remove(Object key) {
		// Drops the key's entries without disposing its commands; call disposeHistory first to
		// release them.
		histories.remove(key);
		listeners.remove(key);
		contrlListeners.remove(key);
	}

	public synchronized void addListener(Object key, ICommandListener listener) {
		List<ICommandListener> list = listeners.get(key);
		if (list == null) {
			list = new ArrayList<ICommandListener>();
			listeners.put(key, list);
		}
		// Equal listeners are added only once.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(Object key, ICommandListener listener) {
		List<ICommandListener> list = listeners.get(key);
		if (list != null) {
			list.remove(listener);
		}
	}

	/** A copy of the listeners of the key. */
	public synchronized List<ICommandListener> getListeners(Object key) {
		List<ICommandListener> list = listeners.get(key);
		// Returns a copy, so listeners can add or remove listeners while being notified without
		// disturbing the loop.
		return list == null ? new ArrayList<ICommandListener>() : new ArrayList<ICommandListener>(list);
	}

	public synchronized void registListener(Object key, IContrlListener listener) {
		List<IContrlListener> list = contrlListeners.get(key);
		if (list == null) {
			list = new ArrayList<IContrlListener>();
			contrlListeners.put(key, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	private synchronized List<IContrlListener> getContrlListeners(Object key) {
		List<IContrlListener> list = contrlListeners.get(key);
		return list == null ? new ArrayList<IContrlListener>() : new ArrayList<IContrlListener>(list);
	}
}
