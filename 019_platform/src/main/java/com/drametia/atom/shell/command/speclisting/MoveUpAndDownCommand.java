package com.drametia.atom.shell.command.speclisting;

public class MoveUpAndDownCommand {
	public enum Direction {
		DOWN, UP;
	}
}
