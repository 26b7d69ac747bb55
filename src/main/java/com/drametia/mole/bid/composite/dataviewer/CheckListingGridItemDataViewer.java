/*
 * Handles edits to listing rows, validating a new sub-code before it is applied.
 */
package com.drametia.mole.bid.composite.dataviewer;

import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.check.project.ListingCheckResultItem;

import org.eclipse.swt.widgets.Shell;

public class CheckListingGridItemDataViewer extends EasyDataViewer {

	private Shell shell;

	public CheckListingGridItemDataViewer(Shell shell) {
		this.shell = shell;
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		if ("listing.subCode".equals(fieldName) && obj instanceof ListingCheckResultItem) {
			ListingCheckResultItem item = (ListingCheckResultItem) obj;
			String oldSubCode = item.getSubCode();
			String newSubCode = ((String) element).replaceAll("　", " ").trim();
			if (oldSubCode.equals(newSubCode))
				return AbstractDataViewer.RefreshType.NONE;
			if (modifySubcode(item, newSubCode)) {
                ProjectViewUtils.refreshViewsExceptReport();
				return AbstractDataViewer.RefreshType.TABLE;
			}
			return AbstractDataViewer.RefreshType.NONE;
		}
		super.setFieldValue(obj, fieldName, element);
		return AbstractDataViewer.RefreshType.TABLE;
	}

	/**
	 * Returns true only when the code is valid and the listing accepts it; each failure shows its
	 * own message: wrong format, or a clash with another code.
	 */
	private boolean modifySubcode(ListingCheckResultItem item, String newSubCode) {
		if (isNewSubCodeValid(newSubCode)) {
			if (item.modifySubCode(newSubCode)) {
				return true;
			}
			DialogAssistant.openInfomation("该后缀码存在冲突,修改失败");
		} else {
			DialogAssistant.openInfomation("后缀码需为三位数字");
		}
		return false;
	}

	private boolean isNewSubCodeValid(String value) {
		// The whole string must be exactly three digits: "012" passes, while "12" and "0123" fail.
		return value.matches("\\d{3}");
	}

}
