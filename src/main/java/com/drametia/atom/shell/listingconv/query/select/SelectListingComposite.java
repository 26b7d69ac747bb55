/*
 * Lays out a top row with a read-only library combo, a search box and an optional operation
 * toolbar, above a sash that splits a lazily loaded chapter tree from a three-column listing table
 * in a 1:2 ratio. Choosing a library reloads the root chapters and clears the table. Selecting a
 * chapter, or pressing Enter in the search box, fills the table with page 1 of the listing
 * service's results. setListingDBs must run before anything loads, since the library code is found
 * by indexing listingDBs with the combo index. A double click, or a call to insertSelection,
 * passes each selected row with the current operation type to the receiver.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.shell.listingconv.query.OperationToolBar;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Picks listings of a listing library: the library, its chapter tree, the listings of the chosen
 * chapter or of a quick search; a double click hands the listing to the receiver.
 */
public class SelectListingComposite extends Composite {

	/**
	 * Every query in this class asks for page 1 with this many rows.
	 */
	private static final int PAGE_SIZE = 500;

	private OptionParams optionParams;

	/**
	 * Parallel to the combo items: combo index i picks element i here. It is empty until
	 * setListingDBs is called.
	 */
	private ListingDBDef[] listingDBs = new ListingDBDef[0];

	private Combo cmbDB;

	private Text txtSearch;

	private TreeViewer chapterViewer;

	private TableViewer listingViewer;

	private OperationToolBar toolBar;

	/**
	 * Used as the operation type when no toolbar exists; with a toolbar, getOperationType returns
	 * the toolbar's value instead.
	 */
	private OperationType operationType = OperationType.ADD;

	private ISelectionDialogReceiver selectionReceiver;

	/**
	 * When true, locateListing queues its search and selection with asyncExec instead of running
	 * them at once.
	 */
	private boolean asynLocatObject = true;

	public SelectListingComposite(Composite parent, OptionParams optionParams) {
		super(parent, SWT.NONE);
		this.optionParams = optionParams;
		setLayout(new GridLayout(1, false));
		createTopPart();
		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		createChapterTree(sash);
		createListingTable(sash);
		sash.setWeights(new int[] { 1, 2 });
	}

	private void createTopPart() {
		Composite top = new Composite(this, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three grid columns when a toolbar will be added, otherwise two, so that the combo, the
		// search text and the toolbar share one row.
		top.setLayout(new GridLayout(optionParams != null && optionParams.hasToolBar() ? 3 : 2, false));
		cmbDB = new Combo(top, SWT.READ_ONLY);
		cmbDB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadChapters();
			}
		});
		txtSearch = new Text(top, SWT.BORDER | SWT.SEARCH);
		txtSearch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSearch.setMessage("输入编码或名称后回车查询");
		// Enter triggers the default-selection event, and the search runs with the trimmed text.
		txtSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				search(txtSearch.getText().trim());
			}
		});
		if (optionParams != null && optionParams.hasToolBar()) {
			toolBar = new OperationToolBar(top, SWT.NONE, SWT.RIGHT);
			toolBar.setOperationType(operationType);
		}
	}

	private void createChapterTree(Composite parent) {
		chapterViewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);
		// Chapters load lazily: getChildren and hasChildren both ask the service for the chapter's
		// children by its code, so expanding a node queries the service again. The root list comes
		// from queryChapters(null).
		chapterViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object inputElement) {
				return ((List<?>) inputElement).toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return queryChapters(((Chapter) parentElement).getChapterCode()).toArray();
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return !queryChapters(((Chapter) element).getChapterCode()).isEmpty();
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		chapterViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Chapter chapter = (Chapter) element;
				// Example: a chapter with code 01 and name Earthwork shows as "01 Earthwork".
				return chapter.getChapterCode() + " " + chapter.getChapterName();
			}
		});
		chapterViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				Object chapter = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// An empty selection gives null, which the instanceof check skips, so the table
				// keeps its rows.
				if (chapter instanceof Chapter) {
					showListings(getService().queryList(getDBCode(), ((Chapter) chapter).getChapterCode(),
							new RequestPage(PAGE_SIZE, 1)));
				}
			}
		});
	}

	private void createListingTable(Composite parent) {
		// Multi-selection is used when optionParams asks for it; insertSelection then forwards
		// every selected row.
		int style = SWT.BORDER | SWT.FULL_SELECTION | (optionParams != null && optionParams.isMulti() ? SWT.MULTI : SWT.SINGLE);
		listingViewer = new TableViewer(parent, style);
		Table table = listingViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { "编码", "名称", "单位" };
		int[] widths = { 110, 220, 60 };
		// The column order must match the index mapping in ListingLabelProvider: 0 code, 1 name, 2
		// unit.
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		listingViewer.setContentProvider(ArrayContentProvider.getInstance());
		listingViewer.setLabelProvider(new ListingLabelProvider());
		listingViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				insertSelection();
			}
		});
	}

	public void insertSelection() {
		// Without a receiver, a double click does nothing.
		if (selectionReceiver == null) {
			return;
		}
		for (Object element : getSelectedElements()) {
			selectionReceiver.insertSelection(element, getOperationType());
		}
	}

	private IListingService getService() {
		// Looks the service up on every call; queryChapters and search treat a null service as
		// nothing to query.
		return ServiceFactory.createService(IListingService.class);
	}

	private String getDBCode() {
		// Returns null when nothing is selected (index -1) or when the index is beyond listingDBs;
		// callers then skip the query.
		int index = cmbDB.getSelectionIndex();
		if (index < 0 || index >= listingDBs.length) {
			return null;
		}
		return listingDBs[index].getListingDBDef();
	}

	private List<Chapter> queryChapters(String parentCode) {
		String dbCode = getDBCode();
		IListingService service = getService();
		// With no library or no service, the tree gets an empty list instead of failing.
		if (dbCode == null || service == null) {
			return Collections.emptyList();
		}
		List<Chapter> chapters = service.queryChapters(dbCode, parentCode);
		return chapters == null ? Collections.<Chapter> emptyList() : chapters;
	}

	private void loadChapters() {
		// Root chapters are requested with a null parent code. The table is emptied because its
		// rows came from the previous library.
		chapterViewer.setInput(queryChapters(null));
		listingViewer.setInput(Collections.emptyList());
	}

	private void search(String key) {
		IListingService service = getService();
		// Empty text, no selected library or no service leaves the table unchanged.
		if (key.length() == 0 || getDBCode() == null || service == null) {
			return;
		}
		showListings(service.quickQuery(getDBCode(), key, new RequestPage(PAGE_SIZE, 1)));
	}

	private void showListings(IResponseDataNPage page) {
		// A null page, or page data that is not a List, shows an empty table.
		Object data = page == null ? null : page.getData();
		listingViewer.setInput(data instanceof List ? data : Collections.emptyList());
	}

	public void setListingDBs(int selectIndex, ListingDBDef[] dbs) {
		// A null array becomes an empty one, so the bounds check in getDBCode keeps working.
		this.listingDBs = dbs == null ? new ListingDBDef[0] : dbs;
		cmbDB.removeAll();
		for (ListingDBDef db : listingDBs) {
			cmbDB.add(db.getName());
		}
		// An out-of-range index such as -1 fills the combo but selects nothing and loads nothing.
		// Combo.select does not fire selection listeners, so loadChapters is called here directly.
		if (selectIndex >= 0 && selectIndex < listingDBs.length) {
			cmbDB.select(selectIndex);
			loadChapters();
		}
	}

	public void locateListing(final Listing listing) {
		if (listing == null || listing.getCode() == null) {
			return;
		}
		// Searches by the listing's code, cut to its first Listing.CODE_LENGTH characters when it
		// is longer, then selects and reveals the first row shown.
		Runnable locate = new Runnable() {
			public void run() {
				// Needed because a queued run may arrive after the composite has been disposed.
				if (isDisposed()) {
					return;
				}
				String code = listing.getCode();
				search(code.length() > Listing.CODE_LENGTH ? code.substring(0, Listing.CODE_LENGTH) : code);
				// Reads the rows back through the ArrayContentProvider set in createListingTable.
				// If search returned early, these are the rows already shown, and the first of
				// them is selected.
				Object[] shown = ((ArrayContentProvider) listingViewer.getContentProvider())
						.getElements(listingViewer.getInput());
				if (shown.length > 0) {
					listingViewer.setSelection(new StructuredSelection(shown[0]), true);
				}
			}
		};
		if (asynLocatObject) {
			getDisplay().asyncExec(locate);
		} else {
			locate.run();
		}
	}

	public void setAsynLocatObject(boolean asynLocatObject) {
		this.asynLocatObject = asynLocatObject;
	}

	public List<Object> getSelectedElements() {
		List<Object> result = new ArrayList<Object>();
		// Copies the selection into a new list the caller may change, in the viewer's selection
		// order.
		for (Object element : ((IStructuredSelection) listingViewer.getSelection()).toList()) {
			result.add(element);
		}
		return result;
	}

	public void setSelectionReceiver(ISelectionDialogReceiver selectionReceiver) {
		this.selectionReceiver = selectionReceiver;
	}

	public OperationType getOperationType() {
		// The toolbar's value, which the user can change, takes priority over the stored field.
		return toolBar != null ? toolBar.getOperationType() : operationType;
	}

	public void setOperationType(OperationType operationType) {
		// Also stored in the field, so getOperationType has a value when there is no toolbar.
		this.operationType = operationType;
		if (toolBar != null) {
			toolBar.setOperationType(operationType);
		}
	}

	private static class ListingLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof ListingDataModel)) {
				return "";
			}
			ListingDataModel model = (ListingDataModel) element;
			// Column 0 shows the number, 1 the name and any other index the unit. A null field, or
			// a row that is not a ListingDataModel, shows empty text.
			String text = columnIndex == 0 ? model.getNumber() : columnIndex == 1 ? model.getName() : model.getUnit();
			return text == null ? "" : text;
		}
	}
}
