package com.drametia.atom.shell.ui.state;

public class LayoutManager {
}
