/*
 * Edits a material's number in a grid cell, where the cell shows the data viewer's edit value as
 * text. On commit, the text is split at the first underscore into code and sub-code, looked up in
 * the project's material list, and written to the material only when no other material holds that
 * number. setList must be called first: canEdit refuses every element while the list is null.
 */
package com.drametia.atom.shell.project.material.support;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editing of a material's number (code, "_" and three-digit sub-code) in a grid: a number another
 * material of the project already has is refused.
 */
public class MaterialCodeEditingSupport extends EditingSupport {

	private String fieldName;

	/**
	 * Maps element classes to data viewers; ColumnGenerator.findDataViewer picks the viewer for
	 * the edited element, which then supplies the shown value of fieldName.
	 */
	private Map<Class<?>, AbstractDataViewer> dataViewers;

	/**
	 * Searched for an existing holder of the entered number; while null, no cell can be edited.
	 */
	private MaterialList list;

	/**
	 * A single text editor, created on the first request and reused for every row of the column.
	 */
	private CellEditor editor;

	public MaterialCodeEditingSupport(ColumnViewer viewer, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(viewer);
		this.fieldName = fieldName;
		this.dataViewers = dataViewers;
	}

	public void setList(MaterialList list) {
		this.list = list;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (editor == null) {
			editor = new TextCellEditor((Composite) getViewer().getControl());
		}
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof Material && list != null;
	}

	@Override
	protected Object getValue(Object element) {
		// A null edit value is shown as an empty string, so setValue always compares strings
		// against it.
		Object value = ColumnGenerator.findDataViewer(dataViewers, element).getFieldEditValue(element, fieldName);
		return value == null ? "" : value.toString();
	}

	@Override
	protected void setValue(Object element, Object value) {
		Material material = (Material) element;
		String text = value == null ? "" : value.toString().trim();
		// Blank input never clears the number, and text equal to what is already shown changes
		// nothing and sends no update.
		if (text.length() == 0 || text.equals(getValue(element))) {
			return;
		}
		// Example: "A01_5" gives code "A01" and the sub-code formateSubCode makes of "5"; "A01"
		// gives code "A01" and a null sub-code. Only the first underscore splits, so "A_B_C"
		// passes "B_C" to formateSubCode.
		int index = text.indexOf('_');
		String code = index < 0 ? text : text.substring(0, index);
		String subCode = index < 0 ? null : MateCodeUtil.formateSubCode(text.substring(index + 1));
		Material exist = list.searchMaterial(code, subCode);
		// Finding the edited material itself is no conflict, so entering its own number in another
		// spelling is accepted.
		if (exist != null && exist != material) {
			DialogAssistant.openInfomation("编号" + text + "已被材料“" + exist.getName() + "”使用，请重新输入。");
			return;
		}
		material.setCode(code);
		material.setSubCode(subCode);
		// Refreshes the row so the new code and sub-code show at once.
		getViewer().update(element, null);
	}
}
