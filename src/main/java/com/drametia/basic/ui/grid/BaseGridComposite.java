/*
 * Builds a page around a Nebula GridTreeViewer. createMainArea lays out the top part, the grid and
 * the bottom part in that order, and createGridPart builds the viewer, reads the column scheme
 * named by schemeName, generates the columns, and then registers data viewers, the content
 * provider and grid events. This order matters: registDataViewer needs columnGenerator, and
 * everything that touches the grid needs the viewer. Commands run through the shared
 * CommandHistoryManager, and hidden columns keep their width in the column's data.
 */
package com.drametia.basic.ui.grid;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.widget.HComposite;

/**
 * A composite holding a grid tree viewer whose columns come from a grid scheme file, with optional parts
 * above and below it. Subclasses hook in through createTopPart, createBottomPart, setDataViewer,
 * setContentProvider, buildGridTreeViewer and registerGridEvent.
 */
public class BaseGridComposite extends HComposite {

	/**
	 * The data key under which a hidden column keeps its earlier width.
	 */
	private static final String HIDDEN_WIDTH = "hiddenWidth";

	protected String schemeName;
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	protected ColumnGenerator columnGenerator;

	/** Builds nothing; the subclass sets schemeName and calls createMainArea itself. */
	public BaseGridComposite(Composite parent, int style) {
		// grid, gridTreeViewer and columnGenerator stay null until createMainArea runs, so methods
		// that use them fail before then.
		super(parent, style);
	}

	/** Builds the top part, the grid from the scheme file and the bottom part. */
	public BaseGridComposite(Composite parent, String schemeName, int style) {
		super(parent, style);
		this.schemeName = schemeName;
		// Overridden hooks run here, before the subclass's own constructor body and field
		// initialisers.
		createMainArea(this);
	}

	protected void createMainArea(Composite parent) {
		parent.setLayout(LayOutUtil.createFillGridLayout());
		createTopPart(parent);
		createGridPart(parent);
		createBottomPart(parent);
	}

	/** The part above the grid; none by default. */
	public Control createTopPart(Composite parent) {
		return null;
	}

	/** The part below the grid; none by default. */
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/** Creates the viewer and grid, the columns of the scheme, the data viewers and the content provider. */
	public void createGridPart(Composite parent) {
		buildGridTreeViewer(parent);
		// The generator needs the viewer already built and reads its columns from the scheme named
		// by schemeName.
		columnGenerator = new ColumnGenerator(gridTreeViewer, new ColumnPropertyPersistent().readScheme(schemeName));
		columnGenerator.generateColumns();
		// Data viewers are registered after the columns exist and before the content provider is
		// set.
		setDataViewer();
		setContentProvider();
		registerGridEvent();
	}

	/** Creates the grid tree viewer; multi-selection by default. */
	protected void createGridTreeViewer(Composite parent) {
		// Subclasses can override this to change the style flags; buildGridTreeViewer then
		// configures whatever viewer it creates.
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
	}

	/** Creates the viewer and sets up its grid (layout, header, lines, font, key events). */
	protected void buildGridTreeViewer(Composite parent) {
		createGridTreeViewer(parent);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		// The font changes only when the theme supplies both a provider and a font.
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		if (provider != null) {
			Font font = provider.getGridFont();
			if (font != null) {
				grid.setFont(font);
			}
		}
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
	}

	/** Extra grid events of a subclass, registered once the grid exists. */
	protected void registerGridEvent() {
	}

	/** Registers the data viewers; by default one reflective viewer for every row class. */
	public void setDataViewer() {
		// Object.class serves as a catch-all row type.
		registDataViewer(new EasyDataViewer(), Object.class);
	}

	/** Sets the content provider; by default rows come from a list or array input. */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	public void setContentProvider(IContentProvider contentProvider) {
		gridTreeViewer.setContentProvider(contentProvider);
	}

	public BaseGridComposite registDataViewer(AbstractDataViewer dataViewer, Class<?>... types) {
		// The same viewer is registered for each type given; columnGenerator must already exist.
		for (Class<?> type : types) {
			columnGenerator.registDataViewer(type, dataViewer);
		}
		return this;
	}

	public void addSelectionListener(SelectionListener listener) {
		grid.addSelectionListener(listener);
	}

	public void setSelection(Object element) {
		// Passing true scrolls the selected row into view.
		gridTreeViewer.setSelection(new StructuredSelection(element), true);
	}

	public GridItem getSelectGridItem() {
		GridItem[] items = grid.getSelection();
		// Returns the first selected item, or null when nothing is selected.
		return items.length > 0 ? items[0] : null;
	}

	public void setInput(Object input) {
		gridTreeViewer.setInput(input);
	}

	public Object getInput() {
		return gridTreeViewer.getInput();
	}

	/** Executes the command through the command history, so it can be undone. */
	public Result execute(UndoableCommand command) {
		return CommandHistoryManager.getInstance().execute(command);
	}

	/** Redraws all rows from the model. */
	public void refreshAll() {
		gridTreeViewer.refresh();
	}

	/** The grid column showing the field, or null when the scheme has none. */
	public GridColumn getColByField(String fieldName) {
		// Columns are keyed by field name.
		GridViewerColumn column = columnGenerator.getColumnViewers().get(fieldName);
		return column == null ? null : column.getColumn();
	}

	/** Shows or hides the column with the title (or field name); a hidden column keeps its width for later. */
	public void setColumnVisible(boolean visible, String title) {
		for (java.util.Map.Entry<String, GridViewerColumn> entry : columnGenerator.getColumnViewers().entrySet()) {
			GridColumn column = entry.getValue().getColumn();
			// A column matches by its header text or by its field key, and every matching column
			// is changed.
			if (!title.equals(column.getText()) && !title.equals(entry.getKey())) {
				continue;
			}
			// Example: hiding a 120-pixel column stores 120, sets the width to 0 and stops
			// resizing; showing it restores 120, clears the data and allows resizing again. Hiding
			// an already hidden column does nothing, so the saved width is never overwritten with
			// 0.
			Integer width = (Integer) column.getData(HIDDEN_WIDTH);
			if (visible) {
				if (width != null) {
					column.setWidth(width.intValue());
					column.setData(HIDDEN_WIDTH, null);
				}
				column.setResizable(true);
			} else if (width == null) {
				column.setData(HIDDEN_WIDTH, Integer.valueOf(column.getWidth()));
				column.setWidth(0);
				column.setResizable(false);
			}
		}
	}

	public Grid getGrid() {
		return grid;
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public ColumnGenerator getColumnGenerator() {
		return columnGenerator;
	}

	public String getSchemeName() {
		return schemeName;
	}

	/** Mouse listeners (double clicks on rows) go to the grid as well. */
	@Override
	public void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
		// Until the grid exists, a listener reaches only the composite itself.
		if (grid != null && !grid.isDisposed()) {
			grid.addMouseListener(listener);
		}
	}
}
