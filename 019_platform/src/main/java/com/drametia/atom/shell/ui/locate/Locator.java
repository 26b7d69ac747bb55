package com.drametia.atom.shell.ui.locate;

public class Locator {
}
