package com.drametia.basic.ui.command;

public class CommandComposite {
}
