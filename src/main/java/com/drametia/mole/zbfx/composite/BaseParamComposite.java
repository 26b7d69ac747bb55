/*
 * Shows Param rows in a grid and turns a double-click on a row into a call to an
 * ISelectionReceiver. The call passes the row's data together with the operation type taken from
 * the top toolbar. The toolbar holds three radio items for adding, inserting and replacing, so the
 * receiver learns both what was picked and how to apply it. Selection lookups fall back to the
 * grid's focus item when nothing is selected.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.atom.shell.listingconv.query.OperationToolBar;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Param;
import com.drametia.mole.zbfx.intf.ISelectionReceiver;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class BaseParamComposite extends BaseGridComposite {
	private AbstractDataViewer paramDataViewer = new EasyDataViewer();
	private OperationToolBar toolBar;
	private ISelectionReceiver selectionReceiver;
	
	public BaseParamComposite(Composite parent, String scheme) {
		super(parent, scheme, SWT.NONE);
		registDataViewer(paramDataViewer, new Class[]{Param.class});
		getGrid().addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				mouse2Click();
			}
		});
	}

	/**
	 * Stops when no row is found or no receiver has been set; otherwise the receiver decides what
	 * to do with the row data.
	 */
	protected void mouse2Click() {
		GridItem item = getSelectItem();
		if (item == null)
			return;
		Object obj = item.getData();
		if (selectionReceiver == null)
			return;
		selectionReceiver.insertSelection(obj, toolBar.getOperationType());
	}
	
	public void setSelectionReceive(ISelectionReceiver selectionReceiver) {
		this.selectionReceiver = selectionReceiver;
	}

	@Override
	public Control createTopPart(Composite parent) {
		// Radio items in one SWT toolbar act as a group, so at most one of tolItmAdd, tolItmInsert
		// and tolItmReplace is selected at a time.
		toolBar = new OperationToolBar(parent, SWT.NONE, SWT.RIGHT) {
			
			@Override
			protected void createToolBar(Composite parent, int toolBarStyle) {
				ToolBar toolBar = new ToolBar(parent, toolBarStyle);
				tolItmAdd = new ToolItem(toolBar, SWT.RADIO);
				tolItmAdd.setText("添加");
				tolItmAdd.setImage(ShareIcons.getIcons("添加.png"));
				
				tolItmInsert = new ToolItem(toolBar, SWT.RADIO);
				tolItmInsert.setText("插入");
				tolItmInsert.setImage(ShareIcons.getIcons("插入.png"));
				
				tolItmReplace = new ToolItem(toolBar, SWT.RADIO);
				tolItmReplace.setText("替换");
				tolItmReplace.setImage(ShareIcons.getIcons("replace.png"));
				this.setToolItemStatus();
			}
		};
		return toolBar;
	}

	public GridItem[] getSelectItems() {
		return getGrid().getSelection();
	}

	/**
	 * Prefers the first selected row; with an empty selection it returns the focus item, which can
	 * be null.
	 */
	public GridItem getSelectItem() {
		GridItem[] selectItems = getSelectItems();
		if (CollectionUtil.isEmpty(selectItems)) {
			return grid.getFocusItem();
		} else {
			return selectItems[0];
		}
	}

	/**
	 * Returns null when there is no row or its data is not a Param, so callers need only a null
	 * check.
	 */
	public Param getSelectParam() {
		GridItem item = getSelectItem();
		if (item == null)
			return null;
		Object obj = item.getData();
		if (obj == null || !(obj instanceof Param))
			return null;
		return (Param)obj;
	}
}
