// Stands in for Nebula's org.eclipse.nebula.widgets.compositetable.CompositeTable (not served by any registry).
package org.eclipse.nebula.widgets.compositetable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A scrolling list of row controls, one per object of a collection. The first child control made on the
 * table is the row template: at run time one control of its class (constructor (Composite, int)) is made
 * per object, filled by the content providers and watched for the focus entering and leaving it.
 */
public class CompositeTable extends Composite {

	private final List<IRowContentProvider> contentProviders = new ArrayList<IRowContentProvider>();
	private final List<RowFocusAdapter> focusListeners = new ArrayList<RowFocusAdapter>();
	private final List<Control> rows = new ArrayList<Control>();
	private int numRowsInCollection;
	private boolean runTime;
	private ScrolledComposite scroller;
	private Composite content;
	private Class<? extends Control> rowClass;
	private int rowStyle;
	private int focusRow = -1;

	public CompositeTable(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
	}

	public void setNumRowsInCollection(int numRowsInCollection) {
		this.numRowsInCollection = numRowsInCollection;
		if (scroller != null) {
			buildRows();
		}
	}

	/** Switches to run time: the rows are built once the row template exists. */
	public void setRunTime(boolean runTime) {
		this.runTime = runTime;
		if (runTime) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!isDisposed() && scroller == null) {
						buildRows();
					}
				}
			});
		}
	}

	public void addRowContentProvider(IRowContentProvider provider) {
		contentProviders.add(provider);
	}

	public void addRowFocusListener(RowFocusAdapter listener) {
		focusListeners.add(listener);
	}

	/** Fills every row again from its object. */
	public void refreshAllRows() {
		if (scroller == null) {
			buildRows();
			return;
		}
		for (int i = 0; i < rows.size(); i++) {
			for (IRowContentProvider provider : contentProviders) {
				provider.refresh(this, i, rows.get(i));
			}
		}
		content.layout(true, true);
	}

	private void takeTemplate() {
		// The first child other than the scroller is always the row template here, and any other
		// children are left as they are. In Nebula's CompositeTable, when two children are made,
		// the first is the header and the second the row.
		for (Control child : getChildren()) {
			if (child != scroller) {
				rowClass = child.getClass();
				rowStyle = child.getStyle() & ~(SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT);
				child.dispose();
				return;
			}
		}
	}

	private void buildRows() {
		if (rowClass == null) {
			takeTemplate();
		}
		if (rowClass == null) {
			return;
		}
		if (scroller == null) {
			scroller = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
			scroller.setExpandHorizontal(true);
			scroller.setExpandVertical(true);
			content = new Composite(scroller, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.verticalSpacing = 2;
			content.setLayout(layout);
			scroller.setContent(content);
		}
		for (Control row : rows) {
			row.dispose();
		}
		rows.clear();
		focusRow = -1;
		// One control is built for every object, so a row's index always equals its object offset
		// and the whole collection lives in controls at once. Nebula's CompositeTable makes only
		// as many rows as fit and scrolls the objects through them.
		for (int i = 0; i < numRowsInCollection; i++) {
			Control row;
			try {
				row = rowClass.getConstructor(Composite.class, int.class).newInstance(content, Integer.valueOf(rowStyle));
			} catch (Exception e) {
				throw new IllegalStateException("行模板" + rowClass.getName() + "需要(Composite, int)构造函数", e);
			}
			row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			rows.add(row);
			watchFocus(row, i);
			for (IRowContentProvider provider : contentProviders) {
				provider.refresh(this, i, row);
			}
		}
		content.layout(true, true);
		scroller.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		layout(true, true);
	}

	private void watchFocus(Control control, final int offset) {
		control.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				if (focusRow != offset) {
					focusRow = offset;
					for (RowFocusAdapter listener : new ArrayList<RowFocusAdapter>(focusListeners)) {
						listener.arrive(CompositeTable.this, offset, rows.get(offset));
					}
				}
			}
		});
		control.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				if (focusRow == offset) {
					focusRow = -1;
					for (RowFocusAdapter listener : new ArrayList<RowFocusAdapter>(focusListeners)) {
						listener.depart(CompositeTable.this, offset, rows.get(offset));
					}
				}
			}
		});
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				watchFocus(child, offset);
			}
		}
	}
}
