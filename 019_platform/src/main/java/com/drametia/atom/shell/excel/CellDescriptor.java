package com.drametia.atom.shell.excel;

public class CellDescriptor {
}
