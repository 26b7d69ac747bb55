/*
 * Supplies fonts, row height, style lookups, background colors and platform queries to the grid
 * framework through IGridUIService. Most values come from the UIParam singleton or SystemPathInfo
 * paths. The constructor loads the color-tag scheme into the shared ColorTagManager, and
 * getBackground later turns each BaseItem's color tag into a cell color.
 */
package com.drametia.mole.molemanager.frame.addon;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.ui.grid.SwitchControl;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.colortag.ColorTagManager;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.grid.intf.ISwitch;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class GridUIProviderImpl implements IGridUIService {

	/**
	 * Passed through unchanged by getCustomStyleName, like UNEDITABLE_CELL.
	 */
	public final static String AUDIT_STYLE = "AUDIT_CELL";

	/**
	 * The user's colorTagSchema.xml wins when it exists; otherwise the system copy is loaded
	 * without a further existence check.
	 */
	public GridUIProviderImpl() {

		File userColorSchema = new File(SystemPathInfo.getUserGridSchemePath(),
				"colorTagSchema.xml");
		if (FileUtil.fileExist(userColorSchema)) {
			ColorTagManager.getColorTagMgr().load(userColorSchema);
		} else {
			File sysColorSchema = new File(
					SystemPathInfo.getSystemGridSchemePath(),
					"colorTagSchema.xml");
			ColorTagManager.getColorTagMgr().load(sysColorSchema);
		}
	}

	/**
	 * Uses the same UIParam name and height as getGridSelectFont; the two differ only in weight,
	 * normal here and bold there.
	 */
	public Font getGridFont() {
		UIParam uiParam = UIParam.getInstance();
		String fontName = uiParam.getParameter(UIParam.GRID_FONT_NAME);
		int fontHeight = uiParam.getInteger(UIParam.GRID_FONT_HEIGHT);
		return ResourceManager.getFont(fontName, fontHeight, SWT.NORMAL);
	}

	public Font getGridSelectFont() {
		UIParam uiParam = UIParam.getInstance();
		String fontName = uiParam.getParameter(UIParam.GRID_FONT_NAME);
		int fontHeight = uiParam.getInteger(UIParam.GRID_FONT_HEIGHT);
		return ResourceManager.getFont(fontName, fontHeight, SWT.BOLD);
	}

	public String getGridFontName() {
		return UIParam.getInstance().getParameter(UIParam.GRID_FONT_NAME);
	}

	public String getGridFontHeight() {
		return UIParam.getInstance().getParameter(UIParam.GRID_FONT_HEIGHT);
	}

	/**
	 * GridItemTextHeight (default 12) is scaled for DPI and given 8 pixels of padding, so a scale
	 * that leaves 12 unchanged yields a 20-pixel row.
	 */
	public int getGridItemHeight() {
		return DPIScaleUtils.decideSize(UIParam.getInstance().getInteger(
				UIParam.GRID_ITEM_TEXT_HEIGHT)) + 8;
	}

	/**
	 * The special style names are checked first so they win over class-based styles. For Listing,
	 * Quota and Caption creators the fully qualified class name is returned, which matches the
	 * style keys UIParam uses. Anything else gives null.
	 */
	public String getCustomStyleName(Object element, String styleName) {
		if ("UNEDITABLE_CELL".equals(styleName)) {
			return styleName;
		}
		if (AUDIT_STYLE.equals(styleName)) {
			return styleName;
		}
		if (element instanceof GridItemCreator) {
			GridItemCreator creator = (GridItemCreator) element;
			Class<?> createType = creator.getCreateType();
			if (Listing.class == createType || Quota.class == createType
					|| Caption.class == createType) {
				return createType.getName();
			}
		}
		return null;
	}

	/**
	 * Tooltips follow a global boolean parameter that defaults to false.
	 */
	public boolean showToolTip() {
		return GlobalParams.getParams().getBoolParam(
				"GRID_ACTIVE_KEY_CALCSELECTMATE_CHK", false);
	}

	public ColumnStyleProperty getClassStyle(String className, String styleName) {
		return UIParam.getInstance().getClassStyle(className, styleName);
	}

	public ColumnStyleProperty getStyleByName(String styleName) {
		return UIParam.getInstance().getStyleByName(styleName);
	}

	public String getDefaultGridSchemaPath() {
		File gridFolder = FileUtil.build(SystemPathInfo.getWorkBenchPath(),
				"表格配置");
		return gridFolder.getPath();
	}

	public String getUserGridSchemaPath() {
		return SystemPathInfo.getUserGridSchemePath();
	}

	public int getScrollCount(Event event) {
		return ServiceFactory
				.createService(IOSSupportService.class).getScrollCount(event);
	}

	/**
	 * Items that are not BaseItem are ignored; false is passed to both expand and collapse.
	 */
	public void doSetGridItemExpand(Object data, boolean expand) {
		if (!(data instanceof BaseItem)) {
			return;
		}

		BaseItem baseItem = (BaseItem) data;
		if (expand) {
			baseItem.expand(false);
		} else {
			baseItem.collapse(false);
		}
	}

	// 回车后，开关状态改变
	public void doCellKeyPress(Composite parent, CellEditor editor, KeyEvent e) {
		// On Enter, walks up from parent (parent included) to the nearest ISwitch ancestor and
		// toggles it once; nothing happens if no ancestor is a switch.
		if (e.character == SWT.CR) {
			Composite switchComp = parent;
			while (switchComp != null) {
				if (switchComp instanceof ISwitch) {
					SwitchControl.doSwitch((ISwitch) switchComp);
					return;
				}
				switchComp = switchComp.getParent();
			}
		}
	}

	public Rectangle getWindowRect(Control control) {
		return ServiceFactory
				.createService(IOSSupportService.class).getWindowRect(control);
	}
	@Override
	public Color getBackground(Object element) {
		// A TreeNode is unwrapped to its BaseItem data so color tags also apply to items shown in
		// trees.
		if (element instanceof TreeNode) {
			TreeNode tNode = (TreeNode) element;
			Object data = tNode.getData();
			if (data instanceof BaseItem) {
				element = data;
			}
		}
		if (element instanceof BaseItem) {
			String rgb = new ColorTagProc().getValue((BaseItem) element);
			int[] value = ColorUtils.toColorArray(rgb);
			// A null array means the tag gave no usable color, so the interface default decides.
			if (value != null) {
				return ResourceManager.getColor(value[0], value[1], value[2]);
			}
		}
		return IGridUIService.super.getBackground(element);
	}
}
