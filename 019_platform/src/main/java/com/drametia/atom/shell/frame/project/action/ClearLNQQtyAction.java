package com.drametia.atom.shell.frame.project.action;

public class ClearLNQQtyAction {
}
