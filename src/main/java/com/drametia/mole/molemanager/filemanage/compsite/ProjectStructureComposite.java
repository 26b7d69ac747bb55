/*
 * Shows project-structure templates as PrjInfo rows in a grid built on BaseGridComposite, passing
 * the scheme file name to the base constructor. The base class hooks are overridden so that there
 * is no top area and no cell selection, and checking a row unchecks every other row. A data viewer
 * maps the PrjInfo columns, and a CommonContentProvider supplies the rows. Callers read a template
 * back either by row index or from the current selection, and get null when the grid is empty or a
 * row's data isn't a PrjInfo.
 */
package com.drametia.mole.molemanager.filemanage.compsite;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.molemanager.filemanage.PrjInfo;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * @Description:展示多种工程结构模版的区域
 *
 */
public class ProjectStructureComposite extends BaseGridComposite {
	/**
	 * 工程结构模板方案名称
	 */
	private static final String PRJSTRUCT_SCHEME = "unitPrjStrucScheme.xml";

	/**
	 * @param parent
	 */
	public ProjectStructureComposite(Composite parent) {
		super(parent, PRJSTRUCT_SCHEME, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	/*
	 * 顶部区域的UI，此处不需要
	 */
	public Control createTopPart(Composite parent) {
		return null;
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		// The base viewer must exist first, because the line below works on the grid it sets up.
		super.buildGridTreeViewer(parent);
		// 取消Grid中Cell的选择
		grid.setCellSelectionEnabled(false);
	}

	/*
	 * 单选：取消其他行的勾选
	 */
	protected void addCheckListener(int index) {
		// Unchecks every row except the one at index, so at most one row stays checked; the row at
		// index keeps whatever check state it already had, and an index outside the range unchecks
		// every row.
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			if (i == index) {
				continue;
			}
			items[i].setChecked(false);
		}
	}

	/**
	 * Left empty, so a mouse-down on a row triggers nothing from this class.
	 */
	protected void addMouseDownListiner(int index) {
	}

	/*
	 * 设置需要展示的类的数据项
	 */
	public void setDataViewer() {

		columnGenerator.registDataViewer(PrjInfo.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object rowElement, String fieldName) {
				// Row objects that aren't PrjInfo are returned as they are, so the object itself
				// becomes the cell value.
				if (!(rowElement instanceof PrjInfo)) {
					return rowElement;
				}
				// Field names are matched ignoring case: the "name" column shows the template
				// value and the "more" column a fixed label, while any other field falls through
				// to the default EasyDataViewer lookup.
				if ("name".equalsIgnoreCase(fieldName)) {
					return ((PrjInfo) rowElement).getTemplate();
				}
				if ("more".equalsIgnoreCase(fieldName)) {
					return "工程结构";
				}
				return super.getFieldValue(rowElement, fieldName);
			}
		});
	}

	/*
	 * 设置内容提供者
	 */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	/**
	 * 获取索引对应的工程模板
	 * 
	 * @param index
	 * @return
	 */
	public PrjInfo getPrjTemplet(int index) {
		// Only the empty grid is guarded here, so index must lie between 0 and getItemCount() - 1.
		if (grid.getItemCount() == 0) {
			return null;
		}
		Object object = grid.getItem(index).getData();
		if (object == null || !(object instanceof PrjInfo)) {
			return null;
		}
		return (PrjInfo) object;
	}

	/**
	 * 得到当前选中的工程模板
	 * 
	 * @return
	 */
	public PrjInfo getSelectPrjTemplet() {
		// Only the first selected item is used, even when several rows are selected.
		if (CollectionUtil.isEmpty(grid.getSelection())) {
			return null;
		}

		GridItem item = grid.getSelection()[0];
		if (item == null) {
			return null;
		}
		Object object = item.getData();
		if (object == null || !(object instanceof PrjInfo)) {
			return null;
		}
		return (PrjInfo) object;
	}
}
