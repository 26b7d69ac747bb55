package com.drametia.atom.shell.tb;

public class PrintFileDialog {
}
