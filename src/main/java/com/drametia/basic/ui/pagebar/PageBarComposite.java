/*
 * A row of paging controls on a ten-column grid layout. It holds only the current and total page
 * numbers and leaves fetching to listeners. Each button or row-count choice notifies every
 * registered IPageSelectionListener, which reads getGotoPage or getRowCount, loads the data, then
 * calls setCurrentPage and setTotalPage. Those setters refresh the page label and the enabled
 * buttons; the bar never changes currentPage on its own.
 */
package com.drametia.basic.ui.pagebar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;

/** Pager: first/previous/next/last page, go to a page, rows per page; the listeners fetch the pages. */
public class PageBarComposite extends HComposite {

	/**
	 * The rows-per-page choices; the first, 20, is selected at start, and getRowCount parses the
	 * chosen text.
	 */
	private static final String[] ROW_COUNTS = { "20", "50", "100", "200" };

	private final List<IPageSelectionListener> listeners = new ArrayList<IPageSelectionListener>();
	/**
	 * Both start at 0, so until the setters are called the label shows 0/0 and all four step
	 * buttons are disabled.
	 */
	private int currentPage;
	private int totalPage;
	private Label lblPage;
	private Text txtGoto;
	private Combo cmbRowCount;
	private Button btnFirst;
	private Button btnPrevious;
	private Button btnNext;
	private Button btnLast;

	public PageBarComposite(Composite parent, int style) {
		super(parent, style);
		// Ten columns, one for each of the ten controls created below in order.
		setLayout(new GridLayout(10, false));
		btnFirst = createButton("首页");
		btnPrevious = createButton("上一页");
		btnNext = createButton("下一页");
		btnLast = createButton("末页");
		lblPage = new Label(this, SWT.NONE);
		GridData gdPage = new GridData();
		gdPage.widthHint = 80;
		lblPage.setLayoutData(gdPage);
		new Label(this, SWT.NONE).setText("转到");
		txtGoto = new Text(this, SWT.BORDER);
		GridData gdGoto = new GridData();
		gdGoto.widthHint = 30;
		txtGoto.setLayoutData(gdGoto);
		EventUtil.addDigitKeyListener(txtGoto);
		Button btnGoto = createButton("GO");
		new Label(this, SWT.NONE).setText("每页行数");
		cmbRowCount = new Combo(this, SWT.READ_ONLY);
		cmbRowCount.setItems(ROW_COUNTS);
		cmbRowCount.select(0);

		btnFirst.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Iterates over a copy, so a listener may add listeners while being notified
				// without upsetting the loop.
				for (IPageSelectionListener listener : copyListeners()) {
					listener.firstPageSelection(PageBarComposite.this);
				}
			}
		});
		btnPrevious.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener listener : copyListeners()) {
					listener.previousPageSelection(PageBarComposite.this);
				}
			}
		});
		btnNext.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener listener : copyListeners()) {
					listener.nextPageSelection(PageBarComposite.this);
				}
			}
		});
		btnLast.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener listener : copyListeners()) {
					listener.lastPageSelection(PageBarComposite.this);
				}
			}
		});
		btnGoto.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int page = getGotoPage();
				// A page outside 1..totalPage, including the 0 given for empty or unparsable text,
				// shows a message and notifies no one; while totalPage is 0, every entry is
				// refused.
				if (page < 1 || page > totalPage) {
					openInformation("请输入1到" + totalPage + "之间的页码。");
					return;
				}
				for (IPageSelectionListener listener : copyListeners()) {
					listener.gotoPageSelection(PageBarComposite.this);
				}
			}
		});
		cmbRowCount.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener listener : copyListeners()) {
					listener.rowCountSelection(PageBarComposite.this);
				}
			}
		});
		updateState();
	}

	private Button createButton(String text) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		return button;
	}

	private List<IPageSelectionListener> copyListeners() {
		return new ArrayList<IPageSelectionListener>(listeners);
	}

	private void updateState() {
		lblPage.setText(currentPage + "/" + totalPage + " 页");
		// Example: on page 1 of 3, first and previous are disabled and next and last enabled; on
		// page 3 of 3 it is the reverse.
		btnFirst.setEnabled(currentPage > 1);
		btnPrevious.setEnabled(currentPage > 1);
		btnNext.setEnabled(currentPage < totalPage);
		btnLast.setEnabled(currentPage < totalPage);
		layout(true);
	}

	public void addPageSelectionListener(IPageSelectionListener listener) {
		// Registering the same listener twice has no effect, so it is notified once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Rows per page. */
	public int getRowCount() {
		// The combo is read-only and holds only the numbers in ROW_COUNTS, so its text parses as
		// one of them.
		return Integer.parseInt(cmbRowCount.getText());
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// Stored without a range check; the button states follow whatever value is given.
		this.currentPage = currentPage;
		updateState();
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		updateState();
	}

	/** The page typed in the go-to field, 0 when none. */
	public int getGotoPage() {
		String text = txtGoto.getText().trim();
		if (text.length() == 0) {
			return 0;
		}
		try {
			// Parsed as a double and truncated, so "3.0" and "3.9" both give 3; text that is not a
			// number gives 0.
			return (int) Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
