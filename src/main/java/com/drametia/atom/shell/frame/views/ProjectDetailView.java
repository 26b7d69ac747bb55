/*
 * Builds a sash with the navigation tree on the left and, on the right, a tab folder holding the
 * listing tab, the equipment tab and a report tab. Both a tree selection and a tab switch call
 * showSelected, which feeds the selected node only to the visible tab, so hidden tabs stay stale
 * until they are shown. The project is not held but looked up from the secondary id on every call,
 * so a closed project reads as null. The title, the dirty flag and focus keep
 * ProjectHelperManager's active project in step with this view.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.CTabItem.EquipmentCTabItem;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.ItemTreeCTabItem;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The view of one open project in the project perspective; its secondary id is the project's
 * index in ProjectHelperManager. Left the navigation tree, right the tabs showing the items of the
 * selected node.
 */
public class ProjectDetailView extends ViewPart implements IViewNeedRefresh {

	public static final String ID = "com.drametia.atom.shell.frame.views.ProjectDetailView";

	private ProjectTreeComposite projectTreeComposite;

	private CTabFolder tabFolder;

	private GrpListingCTabItem grpListingTab;

	private EquipmentCTabItem equipmentTab;

	private CTabItem reportTab;

	/**
	 * Mirrors the project's dirty state for the title; it changes only in setDirty and
	 * createPartControl.
	 */
	private boolean dirty;

	/**
	 * The name without the dirty mark, kept so setDirty can rebuild the title.
	 */
	private String title = "";

	/**
	 * One listener is shared by all detail views. The static block registers it with
	 * ProjectHelperManager once per class load, and each view also adds it to its own page.
	 */
	private static final ProjectViewUIListener UI_LISTENER = new ProjectViewUIListener();

	static {
		ProjectHelperManager.getInstance().addListener(UI_LISTENER);
	}

	@Override
	public void createPartControl(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		projectTreeComposite = new ProjectTreeComposite(sash, SWT.NONE);
		tabFolder = new CTabFolder(sash, SWT.BORDER | SWT.BOTTOM);
		grpListingTab = new GrpListingCTabItem(tabFolder, SWT.NONE);
		equipmentTab = new EquipmentCTabItem(tabFolder, SWT.NONE);
		reportTab = new CTabItem(tabFolder, SWT.NONE);
		reportTab.setText("报表");
		tabFolder.setSelection(grpListingTab);
		// The tree gets a quarter of the width and the tabs three quarters.
		sash.setWeights(new int[] { 1, 3 });

		projectTreeComposite.getGridTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				showSelected();
			}
		});
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showSelected();
			}
		});

		getSite().getPage().addPartListener(UI_LISTENER);
		Project project = getProject();
		projectTreeComposite.setProject(project);
		if (project != null) {
			dirty = project.isDirty();
			updataPartTitle(project.getName());
		}
		// Fills the listing tab once at start, before any selection or tab event has arrived.
		showSelected();
	}

	private void showSelected() {
		CTabItem item = getFocusTabItem();
		CostItem selected = getSelectedItem();
		if (item == grpListingTab) {
			grpListingTab.setCostItem(selected);
		} else if (item == equipmentTab) {
			equipmentTab.setCostItem(selected);
		} else if (item == reportTab && reportTab.getControl() == null && getProject() != null) {
			reportTab.setControl(new ReportComposite(tabFolder, SWT.NONE, getProject()));
		}
	}

	public int getProjectIndex() {
		// The secondary id is the project's index as text, so "2" gives 2. No site, no secondary
		// id or a non-number gives -1, which matches no project.
		String secondaryId = getViewSite() == null ? null : getViewSite().getSecondaryId();
		if (secondaryId == null) {
			return -1;
		}
		try {
			return Integer.parseInt(secondaryId);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Project getProject() {
		ProjectHelper helper = ProjectHelperManager.getInstance().getProjectHelper(getProjectIndex());
		return helper == null ? null : helper.getProject();
	}

	@Override
	public void setFocus() {
		// Focusing this view makes its project the active one, so the shared utilities and actions
		// act on it.
		int index = getProjectIndex();
		if (index >= 0 && ProjectHelperManager.getInstance().getProjectHelper(index) != null) {
			ProjectHelperManager.getInstance().setActiveProjectBrfID(index);
		}
		if (projectTreeComposite != null && !projectTreeComposite.isDisposed()) {
			projectTreeComposite.setFocus();
		}
	}

	public void updataPartTitle(String name) {
		this.title = name == null ? "" : name;
		// For example, name "A" shows as "*A" while dirty and as "A" when clean.
		setPartName(dirty ? "*" + title : title);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		updataPartTitle(title);
	}

	public boolean isDirty() {
		return dirty;
	}

	public CTabItem getFocusTabItem() {
		if (tabFolder == null || tabFolder.isDisposed()) {
			return null;
		}
		return tabFolder.getSelection();
	}

	public CTabItem[] getTabItems() {
		return tabFolder.getItems();
	}

	public ProjectTreeComposite getProjectTreeComposite() {
		return projectTreeComposite;
	}

	public CostItem getSelectedItem() {
		if (projectTreeComposite == null || projectTreeComposite.isDisposed()) {
			// Before the tree exists, or after it is disposed, the whole project stands for the
			// selection.
			return getProject();
		}
		return projectTreeComposite.getSelectedItem();
	}

	public boolean locate(BaseItem item) {
		BaseItem node = item;
		// Climbs owners to the nearest node the navigation tree shows (project, sub project, unit
		// project or spec listing); for example, a quota under a spec listing stops at that
		// listing.
		while (node != null && !(node instanceof Project || node instanceof SubProject || node instanceof UnitProject
				|| node instanceof SpecListing)) {
			node = node.getOwner() instanceof BaseItem ? (BaseItem) node.getOwner() : null;
		}
		if (node != null) {
			// Selecting in the tree fires the selection listener, which refills the visible tab
			// for that node.
			projectTreeComposite.getGridTreeViewer().setSelection(new StructuredSelection(node), true);
		}
		for (CTabItem tab : tabFolder.getItems()) {
			if (tab instanceof ItemTreeCTabItem) {
				// CTabFolder.setSelection raises no selection event, so showSelected is called
				// directly to fill the tab before reveal searches it.
				tabFolder.setSelection(tab);
				showSelected();
				if (((ItemTreeCTabItem) tab).reveal(item)) {
					return true;
				}
			}
		}
		// No item tab contained the item, so the view falls back to the listing tab and reports
		// failure.
		tabFolder.setSelection(grpListingTab);
		showSelected();
		return false;
	}

	public void refreshView() {
		// Only the visible tab is refreshed here; refreshTabItems refreshes all of them.
		refreshProjectTree();
		CTabItem item = getFocusTabItem();
		if (item instanceof IViewNeedRefresh) {
			((IViewNeedRefresh) item).refreshView();
		}
	}

	public void refreshProjectTree() {
		if (projectTreeComposite != null && !projectTreeComposite.isDisposed()) {
			projectTreeComposite.refresh();
		}
	}

	public void refreshTabItems() {
		if (tabFolder == null || tabFolder.isDisposed()) {
			return;
		}
		for (CTabItem item : tabFolder.getItems()) {
			if (item instanceof IViewNeedRefresh) {
				((IViewNeedRefresh) item).refreshView();
			}
		}
	}
}
