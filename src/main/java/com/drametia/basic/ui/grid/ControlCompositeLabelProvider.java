/*
 * Adds to the default label provider only a reference to the grid tree viewer, exposed through
 * getViewer; text, colours and fonts are inherited unchanged.
 */
package com.drametia.basic.ui.grid;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

/** Column label provider bound to its grid viewer. */
public class ControlCompositeLabelProvider extends DefaultColumnLabelProvider {

	private final GridTreeViewer viewer;

	public ControlCompositeLabelProvider(String fieldName, GridTreeViewer viewer, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
		this.viewer = viewer;
	}

	public GridTreeViewer getViewer() {
		return viewer;
	}
}
