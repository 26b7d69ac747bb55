package com.drametia.atom.shell.ui.action;

public class CostControlExecuteAction {
}
