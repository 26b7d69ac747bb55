/*
 * Gives a tab a two-column tree of cost items. The subclass picks the top-level list for the
 * selected node, the content provider walks BaseItem children below it, and the label provider
 * shows code and name. The owning view calls setCostItem on selection, which stores the node and
 * rebuilds the input. refreshView rebuilds from the stored node, and reveal selects an item only
 * once some input is set.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;

import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/** A tab of the project detail view showing, as a code/name tree, the items of the node selected in the navigation tree. */
public abstract class ItemTreeCTabItem extends CTabItem implements IViewNeedRefresh {

	private TreeViewer viewer;

	/**
	 * The node last passed to setCostItem; null leaves the tree empty.
	 */
	private CostItem costItem;

	ItemTreeCTabItem(CTabFolder parent, int style, String title) {
		super(parent, style);
		setText(title);
		// The viewer is built on the folder and then handed to the tab by setControl, because a
		// CTabItem's control must be a child of its folder.
		viewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Tree tree = viewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		TreeColumn code = new TreeColumn(tree, SWT.LEFT);
		code.setText("编码");
		code.setWidth(160);
		TreeColumn name = new TreeColumn(tree, SWT.LEFT);
		name.setText("名称");
		name.setWidth(360);
		viewer.setContentProvider(new ItemContentProvider());
		viewer.setLabelProvider(new ItemLabelProvider());
		setControl(tree);
	}

	/**
	 * SWT refuses subclasses of its widgets unless checkSubclass is overridden; the empty body
	 * allows this class and its subclasses.
	 */
	@Override
	protected void checkSubclass() {
	}

	protected abstract List<?> getItems(CostItem selected);

	/**
	 * Subclasses return false to stop the tree below an element. The element still shows, but with
	 * no expand arrow and no children.
	 */
	protected boolean showChildren(Object element) {
		return true;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		refreshView();
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * Returns true only if the viewer kept the selection, that is, when the item is found in the
	 * current tree. An item outside it, a disposed tree or an empty input gives false.
	 */
	public boolean reveal(Object item) {
		if (viewer.getControl().isDisposed() || viewer.getInput() == null) {
			return false;
		}
		viewer.setSelection(new StructuredSelection(item), true);
		return !viewer.getSelection().isEmpty();
	}

	public void refreshView() {
		if (viewer.getControl().isDisposed()) {
			return;
		}
		// A null node sets a null input, which the content provider turns into no rows.
		viewer.setInput(costItem == null ? null : getItems(costItem));
	}

	private class ItemContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object inputElement) {
			// Anything other than a List, null included, yields no top-level rows.
			return inputElement instanceof List ? ((List<?>) inputElement).toArray() : new Object[0];
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof BaseItem && showChildren(parentElement)) {
				return ((BaseItem) parentElement).getChildren().toArray();
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			return element instanceof BaseItem ? ((BaseItem) element).getOwner() : null;
		}

		public boolean hasChildren(Object element) {
			// Uses the same test as getChildren, so an arrow never promises children that
			// getChildren would hide.
			return element instanceof BaseItem && showChildren(element) && ((BaseItem) element).hasChildren();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static class ItemLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof BaseItem)) {
				return "";
			}
			// Column 0 is the code and every other index falls back to the name; null text becomes
			// an empty cell.
			String text = columnIndex == 0 ? ((BaseItem) element).getCode() : ((BaseItem) element).getName();
			return text == null ? "" : text;
		}
	}
}
