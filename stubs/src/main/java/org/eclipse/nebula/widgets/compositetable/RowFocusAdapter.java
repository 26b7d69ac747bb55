package org.eclipse.nebula.widgets.compositetable;

public class RowFocusAdapter {
}
