/*
 * Shows the dialog's project as a tree in a plain grid and reports the selected node to a
 * CorrigendumDialog. The constructor stores the dialog before initData, which reads the project
 * from it, hangs that project under a fresh Project used as viewer input, and expands all rows.
 * Every selection change first resets the selected item and then pushes it to the dialog. As a
 * result, the dialog receives null whenever the first selected element is not a spec listing,
 * group listing, step cost or caption.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.project.ProjectTreeCelllRender;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.widgets.Composite;

public class CheckZBProjectTreeComposite extends BaseGridComposite {

	/**
	 * 更正提示对话框
	 */
	private CorrigendumDialog corrigendumDialog;
	/**
	 * 选中的项目项
	 */
	private CostItem selCostem;
	/**
	 * 标签提供者
	 */
	private KWProjectTreeLabelProvider labelProvider;

	public CheckZBProjectTreeComposite(Composite parent, int style,CorrigendumDialog corrigendumDialog
			) {

		// initData needs corrigendumDialog, assigned just before it, and labelProvider, which only
		// createGridPart assigns.
		super(parent, "GridTreeScheme.xml", style);
		this.corrigendumDialog=corrigendumDialog;
		initData();
		this.getNameColumn().setCellRenderer(new ProjectTreeCelllRender());
	}

	/**
	 * The label provider keeps the center grid reference; refresh(true) also updates the labels of
	 * rows already shown.
	 */
	public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {

		labelProvider.setKwDialogCenterComposite(kwDialogCenterComposite);
		getGridTreeViewer().refresh(true);
	}
	
	public void initData(){
		Project proj = corrigendumDialog.getProject();

		labelProvider.setProject(proj);
		// The new Project only serves as input: tree viewers do not draw their input, so the real
		// project becomes the top visible row.
		Project virtualRoot = new Project();
		virtualRoot.add(proj);

		setInput(virtualRoot);

		gridTreeViewer.expandAll();
	}

	protected void buildGridTreeViewer(Composite parent) {

		super.buildGridTreeViewer(parent);
		grid.setHeaderVisible(false);
		grid.setRowHeaderVisible(false);
		// Column headers, row headers and grid lines are hidden so the grid reads as a tree, while
		// single cells stay selectable.
		grid.setCellSelectionEnabled(true);
		grid.setLinesVisible(false);
		grid.setMouseMoveEnable(false);
	}

	public void createGridPart(Composite parent) {

		super.createGridPart(parent);
		// initData uses labelProvider, so it has to exist once this method has run.
		labelProvider = new KWProjectTreeLabelProvider();
		gridTreeViewer.setLabelProvider(labelProvider);
		addTreeViewerListener();
	}

	private void addTreeViewerListener() {

		gridTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				doGridSelectionListener(event);
			}

		});
	}

	protected void doGridSelectionListener(SelectionChangedEvent event) {

		// Reset first, so a selection of any other type, or an empty one, reports null to the
		// dialog.
		selCostem = null;
		ISelection selection = event.getSelection();
		if (!(selection instanceof StructuredSelection)) {
			doChangeSelCostem();
			return;
		}
		StructuredSelection structuredSelection = (StructuredSelection) selection;
		Object firstElement = structuredSelection.getFirstElement();
		if (firstElement == null) {
			doChangeSelCostem();
			return;
		}
		// Each accepted type ends up in the same CostItem field; all other element types leave it
		// null.
		if (firstElement instanceof SpecListing||firstElement instanceof GrpListing) {
			selCostem = (CostItem) firstElement;
		}
		else if (firstElement instanceof StepCost) {
			selCostem = (StepCost) firstElement;
		}
		else if (firstElement instanceof Caption) {
			selCostem = (Caption) firstElement;
		}
		doChangeSelCostem();
	}

	public CostItem getSelCostem() {

		return selCostem;
	}

	private void doChangeSelCostem() {

		corrigendumDialog.setSelCostem(selCostem);
	}

	/**
	 * 设置项目树内容提供者
	 */
	public void setContentProvider() {

		gridTreeViewer.setContentProvider(new ProjectContentProvider());
	}

	private GridColumn getNameColumn() {

		// Falls back to the first column when the scheme defines no "name" column.
		final GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("name");
		if (gridViewerColumn == null) {
			return grid.getColumn(0);
		}
		return gridViewerColumn.getColumn();
	}
	
}
