package org.eclipse.nebula.widgets.grid;

public class Grid {
}
