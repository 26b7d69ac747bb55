/*
 * Grid cell values for caption rows: the name column gets the caption's indented full title, and
 * every other field goes through the default lookup.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/** Cells of a caption (分部标题) row: the caption shows its indented title in the name column. */
public class CaptionDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof Caption && "name".equals(fieldName)) {
			return ((Caption) obj).getFullTagNameInIndent();
		}
		return super.getFieldValue(obj, fieldName);
	}
}
