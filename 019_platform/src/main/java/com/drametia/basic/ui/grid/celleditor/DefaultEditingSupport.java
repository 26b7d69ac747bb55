package com.drametia.basic.ui.grid.celleditor;

public class DefaultEditingSupport {
}
