package com.drametia.atom.shell.dialog;

public class ExportFileInfoDialog {
}
