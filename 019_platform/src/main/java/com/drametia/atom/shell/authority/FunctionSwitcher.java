package com.drametia.atom.shell.authority;

public class FunctionSwitcher {
}
