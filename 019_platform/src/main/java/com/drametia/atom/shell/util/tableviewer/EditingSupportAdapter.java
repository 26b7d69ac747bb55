package com.drametia.atom.shell.util.tableviewer;

public class EditingSupportAdapter {
}
