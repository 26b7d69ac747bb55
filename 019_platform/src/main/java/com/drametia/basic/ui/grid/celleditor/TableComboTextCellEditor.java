package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.TextCellEditor;

public class TableComboTextCellEditor extends TextCellEditor {
}
