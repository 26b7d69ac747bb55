/*
 * Drives CommandHistoryManager with SetCommand, which overwrites element 0 of a list. The first
 * test shows that history is kept per key from the ICommandKeyFetcher, and that listeners get one
 * event per execute, undo and redo. It also shows that a new command drops whatever could have
 * been redone. The second test shows that an IContrlListener registered for the key can refuse an
 * undo through unRedo.
 */
package com.drametia.basic.ui.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandHistoryManagerTest {

	/** Sets a value of a list cell, remembering the old one. */
	private static class SetCommand extends UndoableCommand {
		private final List<String> model;
		private final String value;
		/**
		 * Filled by execute, so undo must only follow an execute of the same command.
		 */
		private String old;

		SetCommand(List<String> model, String value) {
			this.model = model;
			this.value = value;
		}

		public Result execute() {
			old = model.get(0);
			model.set(0, value);
			return Result.ok();
		}

		public Result undo() {
			model.set(0, old);
			return Result.ok();
		}

		public String getDescription() {
			return "改为" + value;
		}
	}

	@Test
	void undoAndRedoReplayEditsOfTheCurrentKeyOnly() {
		CommandHistoryManager manager = new CommandHistoryManager();
		// The key sits in a one-element array so the anonymous fetcher sees each change; the
		// canUndo check below shows the manager asks for the key on every call.
		final Object[] key = { "工程A" };
		manager.setKeyFetcher(new ICommandKeyFetcher() {
			public Object getCommandKey() {
				return key[0];
			}
		});
		final List<String> events = new ArrayList<String>();
		manager.addListener("工程A", new ICommandListener() {
			public void notifyExecute(Object receiver, Result result) {
				events.add("execute");
			}

			public void notifyUndo(Object receiver, Result anti) {
				events.add("undo");
			}

			public void notifyRedo(Object receiver, Result memo) {
				events.add("redo");
			}

			public void notifyClear() {
				events.add("clear");
			}
		});
		List<String> model = new ArrayList<String>();
		model.add("a");

		manager.execute(new SetCommand(model, "b"));
		manager.execute(new SetCommand(model, "c"));
		// The undo text is the prefix 撤销 and a space, followed by the latest command's
		// description.
		assertEquals("撤销 改为c", manager.getUndoDescription());

		assertTrue(manager.undo().success());
		assertEquals("b", model.get(0));
		assertTrue(manager.undo().success());
		assertEquals("a", model.get(0));
		// Only two commands were executed, so a third undo fails and the model stays at "a".
		assertFalse(manager.undo().success());

		assertTrue(manager.redo().success());
		assertEquals("b", model.get(0));

		key[0] = "工程B";
		// 工程B has no history of its own.
		assertFalse(manager.canUndo());
		key[0] = "工程A";

		manager.execute(new SetCommand(model, "d"));
		assertFalse(manager.canRedo(), "a new command drops what was undone");
		// No clear event is sent along the way.
		assertEquals("[execute, execute, undo, undo, redo, execute]", events.toString());
	}

	@Test
	void aControlListenerCanRefuseUndo() {
		CommandHistoryManager manager = new CommandHistoryManager();
		final boolean[] allowed = { false };
		manager.registListener("k", new IContrlListener() {
			public boolean unRedo() {
				return allowed[0];
			}

			public void calc() {
			}
		});
		manager.setKeyFetcher(new ICommandKeyFetcher() {
			public Object getCommandKey() {
				return "k";
			}
		});
		List<String> model = new ArrayList<String>();
		model.add("a");
		manager.execute(new SetCommand(model, "b"));

		// A refused undo leaves the model at "b"; the same undo succeeds once unRedo returns true.
		assertFalse(manager.undo().success());
		assertEquals("b", model.get(0));
		allowed[0] = true;
		assertTrue(manager.undo().success());
		assertEquals("a", model.get(0));
	}
}
