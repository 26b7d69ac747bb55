package com.drametia.atom.shell.frame.helper;

public class ToolbarStatusHelper {
}
