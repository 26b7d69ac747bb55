/*
 * Keeps one process-wide map of lock flags per rule type, reached through getInstance. Flags are
 * set one at a time and cleared all together.
 */
package com.drametia.atom.shell.costtab.rule;

import java.util.EnumMap;
import java.util.Map;

/** Which fee rules of a controlled project are locked against editing. */
public class LockRuleManager {

	/** AQWM: 安全文明施工费; QT: 其他 (暂列金额、暂估价等). */
	public enum LockRuleType {
		AQWM, QT
	}

	private static LockRuleManager instance = new LockRuleManager();

	/**
	 * The map is not synchronized.
	 */
	private Map<LockRuleType, Boolean> locks = new EnumMap<LockRuleType, Boolean>(LockRuleType.class);

	public static LockRuleManager getInstance() {
		return instance;
	}

	public void setLocked(LockRuleType type, boolean locked) {
		locks.put(type, Boolean.valueOf(locked));
	}

	/**
	 * A type that was never set, or has been cleared, reads as unlocked.
	 */
	public boolean isLocked(LockRuleType type) {
		Boolean locked = locks.get(type);
		return locked != null && locked.booleanValue();
	}

	public void clear() {
		locks.clear();
	}
}
