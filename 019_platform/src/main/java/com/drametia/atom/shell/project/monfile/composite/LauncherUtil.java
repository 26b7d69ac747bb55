package com.drametia.atom.shell.project.monfile.composite;

public class LauncherUtil {
}
