package com.drametia.atom.shell.costtab.rule;

public class LockRuleManager {
	public enum LockRuleType {
		AQWM, QT;
	}
}
