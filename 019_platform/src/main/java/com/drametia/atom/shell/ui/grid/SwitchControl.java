package com.drametia.atom.shell.ui.grid;

public class SwitchControl {
}
