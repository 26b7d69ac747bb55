package org.eclipse.nebula.jface.gridviewer;

public class GridColumnLabelProvider {
}
