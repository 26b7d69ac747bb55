/*
 * Shows the results of a project listing check as a two-level grid of groups and their listings,
 * and lets the user fix conflicting sub-codes. The constructor wires grid events and button
 * handlers, and the top part built here supplies a caption and three buttons for automatic
 * recoding and rechecking. A filter hides every row whose original sub-code had no conflict, and
 * the sub-code column gets its own label and editing support. Double-clicking a listing jumps to
 * it in the project set by setProject. The button handlers call the helper set by setHelper, so
 * both setters must run before the user interacts.
 */
package com.drametia.mole.bid.composite;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.bid.check.project.ListingCheckDataHelper;
import com.drametia.mole.bid.check.project.ListingCheckGroup;
import com.drametia.mole.bid.check.project.ListingCheckResultItem;
import com.drametia.mole.bid.composite.dataviewer.CheckListingGridContentProvider;
import com.drametia.mole.bid.composite.dataviewer.CheckListingGridEditingSupport;
import com.drametia.mole.bid.composite.dataviewer.CheckListingGridGroupDataViewer;
import com.drametia.mole.bid.composite.dataviewer.CheckListingGridItemDataViewer;
import com.drametia.mole.bid.composite.dataviewer.CheckListingGridLabelProvider;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CheckListingGridComposite extends BaseGridComposite {
	
	/**
	 * Used only to find the double-clicked listing; while it is null, double-clicking does
	 * nothing.
	 */
	private Project project;

	private Button autoRecode;
	private Button autoRecodeAll;
	private Button recheck;

	/**
	 * Supplies the check data and performs the recoding; every button handler dereferences it.
	 */
	public ListingCheckDataHelper helper;

	public void setProject(Project project) {
		this.project = project;
	}

	public void setHelper(ListingCheckDataHelper helper) {
		this.helper = helper;
	}

	/**
	 * Grid events and button listeners are attached after the base constructor returns, so they
	 * work on the viewer and buttons that already exist.
	 */
	public CheckListingGridComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		buildGridEvent();
		buildButtonEvent();
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// Returning null gives the composite no bottom area.
		return null;
	}

	/**
	 * Builds a four-column row: the caption spans all four columns, then an empty label grabs the
	 * spare width so the three buttons sit at the right.
	 */
	@Override
	public Control createTopPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);

		Label label = new Label(composite, SWT.NONE);
		label.setText("说明：工程中以下清单存在问题，建议修改（红色表示后缀码存在重复）");
		GridDataFactory.fillDefaults().grab(true, false).span(4, 1).applyTo(label);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(new HLabel(composite, SWT.NONE));

		autoRecode = new HButton(composite, SWT.NONE);
		autoRecode.setText("自动重编码");
		autoRecode.setToolTipText("自动对所有冲突的清单进行重编后缀码");

		autoRecodeAll = new HButton(composite, SWT.NONE);
		autoRecodeAll.setText("自动工程重编码");
		autoRecodeAll.setToolTipText("自动对工程中所有清单进行重编后缀码");

		recheck = new HButton(composite, SWT.NONE);
		recheck.setText("重新检查");
		recheck.setToolTipText("重新检查工程是否存在清单重码");
		return composite;
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CheckListingGridContentProvider());
	}

	@Override
	public void setDataViewer() {
		// Groups and result items get different data viewers, so each row type supplies its own
		// cell values.
		columnGenerator.registDataViewer(ListingCheckGroup.class, new CheckListingGridGroupDataViewer());
		columnGenerator.registDataViewer(ListingCheckResultItem.class,
				new CheckListingGridItemDataViewer(this.getShell()));
	}
	
	private void buildGridEvent() {
		Grid grid = gridTreeViewer.getGrid();
		grid.setToolTipText("双击或回车定位到所选项目");
		
		setProviderToColumn();

		// The filter is checked for every element the content provider returns, so groups and
		// listings are both screened by isDisplayed.
		gridTreeViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return isDisplayed(element);
			}
		});

		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				doGridDoubleClickAction(grid);
			}
		});

	}

	/**
	 * Replaces the label and editing support of the column keyed "listing.subCode"; the grid
	 * scheme must define that column, or the lookup yields no viewer to configure.
	 */
	private void setProviderToColumn() {
		final String subCodeColumnFieldName = "listing.subCode";
		CheckListingGridLabelProvider provider = new CheckListingGridLabelProvider(subCodeColumnFieldName,
				columnGenerator.getDataViewers());
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers()
				.get(subCodeColumnFieldName);
		gridViewerColumn.setLabelProvider(provider);
		gridViewerColumn.setEditingSupport(new CheckListingGridEditingSupport(gridTreeViewer, subCodeColumnFieldName,
				columnGenerator.getDataViewers()));
	}

	/**
	 * Acts only when exactly one row is selected and it holds a listing. The listing's ID path is
	 * resolved in the project, and the jump happens only if the item still exists and its root is
	 * the project; otherwise the user is told to run the check again.
	 */
	private void doGridDoubleClickAction(Grid grid) {
		if (grid.getSelectionCount() == 1) {
			GridItem item = grid.getSelection()[0];
			Object element = item.getData();
			if (element instanceof ListingCheckResultItem) {
				ListingCheckResultItem resultItem = (ListingCheckResultItem) element;
				String idPath = resultItem.getListing().getIDPath();
				if (project != null && idPath != null) {
					BaseItem baseItem = project.getItemByIDPath(idPath);
					if (baseItem == null) {
						openInformation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
						return;
					}

					IBaseItem root = baseItem.getRoot();
					if (!(root instanceof Project)) {
						openInformation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
						return;
					}

					Locator.locateItem(project, idPath);
					// Reselects the focus cell after locating, so the focused cell is selected
					// again.
					Point focusCell = grid.getFocusCell();
					if (focusCell != null) {
						grid.selectCell(focusCell);
					}
				}
			}
		}
	}

	/**
	 * A group is shown only if at least one of its listings had a conflict originally; an empty
	 * group is hidden. A listing is shown when it had a conflict originally, and any other element
	 * is always shown.
	 */
	private boolean isDisplayed(Object element) {
		if (element instanceof ListingCheckGroup) {
			List<ListingCheckResultItem> checkListings = ((ListingCheckGroup) element).getCheckListings();
			for (ListingCheckResultItem item : checkListings) {
				if (!item.isOrigNotConflict()) {
					return true;
				}
			}
			return false;
		} else if (element instanceof ListingCheckResultItem) {
			ListingCheckResultItem item = (ListingCheckResultItem) element;
			return !item.isOrigNotConflict();
		}
		return true;
	}
	
	/**
	 * The null checks skip any button that does not exist when this runs, so a missing button just
	 * gets no listener.
	 */
	private void buildButtonEvent() {
		if (autoRecode != null) {
			autoRecode.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					autoResetSubCode();
				}
			});
		}

		if (autoRecodeAll != null) {
			autoRecodeAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Recoding the whole project runs only after the user confirms, because the
					// dialog warns it cannot be undone.
					if (DialogAssistant.openConfirm("确定要对整个工程进行清单自动重编码吗？此操作将不可撤销")) {
						autoResetProjectSubCode();
					}
				}
			});
		}

		if (recheck != null) {
			recheck.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					recheck();
				}
			});
		}
	}

	/**
	 * After the helper recodes the conflicting listings, other project views are refreshed and the
	 * grid is cleared of selection and redrawn to show the new codes.
	 */
	private void autoResetSubCode() {
		helper.autoResetSubCode();
		ProjectViewUtils.refreshViewsExceptReport();
		openInformation("自动重编码成功!");
		this.grid.deselectAll();
		this.gridTreeViewer.refresh();
	}

	private void autoResetProjectSubCode() {
	   helper.autoResetProjectSubCode();
		ProjectViewUtils.refreshViewsExceptReport();
		openInformation("自动工程重编码成功!");
        this.grid.deselectAll();
        this.gridTreeViewer.refresh();
	}
	
	/**
	 * Replaces the grid input with a fresh result from the helper; expandAll then opens every
	 * group so its listings are visible at once.
	 */
	private void recheck() {
        grid.deselectAll();
        setInput(helper.checkListingData());
        gridTreeViewer.refresh();
        gridTreeViewer.expandAll();
    }

}
