/*
 * Searches the active project in a modeless window. Enter or the button collects every item of the
 * chosen kinds whose code or name contains the key, and shows the items in a three-column table. A
 * double click locates the chosen item in the project view. The kinds come from the bit mask of
 * SEARCH_ flags given at construction, which getTypes turns into classes on each search. The
 * project is looked up again for each search and each double click, so both follow whichever
 * project is active at that moment.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.locate.Locator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Finds items of the active project whose code or name contains a text; the kinds searched are
 * the flags given (captions, listings, quotas). A double click shows the item in the project view.
 */
public class CostItemSearchDialog extends Dialog {

	/**
	 * Flags combine with OR: for example, SEARCH_CAPTION | SEARCH_QUOTA = 5 searches captions and
	 * quotas but not listings.
	 */
	public static final int SEARCH_CAPTION = 1;

	public static final int SEARCH_LISTING = 2;

	public static final int SEARCH_QUOTA = 4;

	/**
	 * Bit mask of SEARCH_ flags, fixed for the life of the dialog.
	 */
	private int searchTypes;

	private Text txtKey;

	private TableViewer viewer;

	public CostItemSearchDialog(int searchTypes) {
		// With no parent shell, a modeless style and setBlockOnOpen(false), open() returns at once
		// and the window stays usable next to the main window.
		super((Shell) null);
		this.searchTypes = searchTypes;
		setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("查找");
		newShell.setSize(640, 420);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(3, false));
		new Label(container, SWT.NONE).setText("编码或名称：");
		txtKey = new Text(container, SWT.BORDER);
		txtKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button btnSearch = new Button(container, SWT.PUSH);
		btnSearch.setText("查找");
		// One listener serves both controls: widgetDefaultSelected on the Text fires on Enter, so
		// Enter searches just like a click.
		SelectionAdapter search = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				search();
			}
		};
		btnSearch.addSelectionListener(search);
		txtKey.addSelectionListener(search);
		// Single selection, so getFirstElement in the double-click handler is the only chosen row.
		viewer = new TableViewer(container, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		// The column order here must match the indexes in ItemLabelProvider.getColumnText: 0 kind,
		// 1 code, 2 name.
		String[] titles = { "类别", "编码", "名称" };
		int[] widths = { 60, 140, 360 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ItemLabelProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object item = ((IStructuredSelection) event.getSelection()).getFirstElement();
				Project project = ProjectViewUtils.getActiveProject();
				// The item is located by its ID path in the project active at the time of the
				// double click, not in the one the search ran on.
				if (item instanceof CostItem && project != null) {
					Locator.locateItem(project, ((CostItem) item).getIDPath());
				}
			}
		});
		return container;
	}

	/**
	 * Plain case-sensitive substring match on code or name; a null code or name counts as empty.
	 * Example: key "01" matches code "0102" and name "管道01". No project or an empty key returns an
	 * empty list rather than every item.
	 */
	public List<CostItem> find(Project project, String key) {
		List<CostItem> result = new ArrayList<CostItem>();
		if (project == null || key == null || key.length() == 0) {
			return result;
		}
		for (BaseItem item : project.getChildItemByClass(getTypes())) {
			String code = item.getCode() == null ? "" : item.getCode();
			String name = item.getName() == null ? "" : item.getName();
			if (code.contains(key) || name.contains(key)) {
				result.add((CostItem) item);
			}
		}
		return result;
	}

	/**
	 * Classes follow flag order (caption, listing, quota); with no flag set, the array is empty.
	 */
	private Class<?>[] getTypes() {
		List<Class<?>> types = new ArrayList<Class<?>>();
		if ((searchTypes & SEARCH_CAPTION) != 0) {
			types.add(Caption.class);
		}
		if ((searchTypes & SEARCH_LISTING) != 0) {
			types.add(Listing.class);
		}
		if ((searchTypes & SEARCH_QUOTA) != 0) {
			types.add(Quota.class);
		}
		return types.toArray(new Class<?>[0]);
	}

	private void search() {
		// The key is trimmed, so spaces around it do not take part in the match.
		viewer.setInput(find(ProjectViewUtils.getActiveProject(), txtKey.getText().trim()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button, so the dialog has no OK or Cancel result.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	private static class ItemLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			CostItem item = (CostItem) element;
			if (columnIndex == 0) {
				// Anything that is neither a Caption nor a Listing is labelled a quota, which
				// matches the three classes getTypes can request.
				return item instanceof Caption ? "章节" : item instanceof Listing ? "清单" : "定额";
			}
			String text = columnIndex == 1 ? item.getCode() : item.getName();
			return text == null ? "" : text;
		}
	}
}
