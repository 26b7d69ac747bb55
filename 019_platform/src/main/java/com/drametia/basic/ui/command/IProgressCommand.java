package com.drametia.basic.ui.command;

public interface IProgressCommand {
}
