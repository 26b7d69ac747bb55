package com.drametia.atom.shell.windowsexplorer.dialog;

public class FileNameInputValidator {
}
