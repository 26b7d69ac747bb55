/*
 * Wraps a grid tree viewer that fills the composite. It is fed a one-element list holding the
 * project, so the project itself is the visible root. setProject swaps that root, and
 * getSelectedItem turns the current selection back into a cost item for the tabs.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;

import java.util.Collections;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/** The navigation tree of a project detail view: sub projects, unit projects and their items. */
public class ProjectTreeComposite extends Composite {

	private GridTreeViewer gridTreeViewer;

	/**
	 * Root of the tree; also the fallback answer of getSelectedItem.
	 */
	private Project project;

	public ProjectTreeComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		gridTreeViewer = new GridTreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		gridTreeViewer.setContentProvider(new ProjectContentProvider());
		gridTreeViewer.setLabelProvider(new ProjectLabelProvider());
	}

	public void setProject(Project project) {
		this.project = project;
		if (project == null) {
			// An empty list rather than null gives the viewer a valid input with no rows.
			gridTreeViewer.setInput(Collections.emptyList());
			return;
		}
		gridTreeViewer.setInput(Collections.singletonList(project));
		// Opens the first levels at once, so the project's structure below it shows without
		// clicking.
		gridTreeViewer.expandToLevel(3);
	}

	public Project getProject() {
		return project;
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public CostItem getSelectedItem() {
		IStructuredSelection selection = (IStructuredSelection) gridTreeViewer.getSelection();
		Object element = selection.getFirstElement();
		if (element instanceof CostItem) {
			return (CostItem) element;
		}
		// With nothing selected, or a selection that is not a CostItem, the whole project stands
		// for the selection; this is null when no project is set.
		return project;
	}

	public void refresh() {
		if (!gridTreeViewer.getControl().isDisposed()) {
			gridTreeViewer.refresh();
		}
	}
}
