/*
 * Plain mutable description of one scheme column, which grid code reads to build, size, align and
 * style that column.
 */
package com.drametia.basic.ui.grid.config;

/** One column of a grid scheme: the field it shows, title, width, alignment code, style and flags. */
public class ColumnProperty {

	private String fieldName;
	private String title;
	/**
	 * A new column starts 80 wide, left-aligned and visible, with tree, editable and check off
	 * until a scheme sets them.
	 */
	private int width = 80;
	/**
	 * Kept as text, not as an Align; Align.getAlignByCode turns it into an SWT style and falls
	 * back to LEFT for any code it does not know.
	 */
	private String alignment = "left";
	private String styleName;
	private boolean visible = true;
	private boolean tree;
	private boolean editable;
	private boolean check;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** The alignment code (left, center, right), see Align.getAlignByCode. */
	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Whether the column carries the tree (expand/collapse) of the rows. */
	public boolean isTree() {
		return tree;
	}

	public void setTree(boolean tree) {
		this.tree = tree;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** Whether the column shows a yes/no (check) value. */
	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
