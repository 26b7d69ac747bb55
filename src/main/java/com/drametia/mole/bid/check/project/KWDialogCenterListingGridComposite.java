/*
 * A grid panel in the corrigendum dialog that shows the listing check data belonging to the
 * selected cost item. setZbListingGroups merges the item lists of groups that share an index path
 * into a map sorted by PathComparator. setSelCostem asks getPath for a pattern for the selected
 * item and shows the items of every path the pattern fully matches. setZbListingGroups must run
 * before any lookup, because the map stays null until that call.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class KWDialogCenterListingGridComposite extends KWGridComposite {

	private KWZBListingDataViewer kwzbListingDataViewer;
	private Map<String, List<CheckZBListingData>> path2ListMap;

	public KWDialogCenterListingGridComposite(Composite parent, int style, CorrigendumDialog corrigendumDialog) {
		super(parent, "checkKWDialogListingGridScheme.xml", corrigendumDialog, style);
		// Turns off cell selection so that selection in the grid works by row.
		grid.setCellSelectionEnabled(false);
	}

	public void setZbListingGroups(List<CheckDataGroup<CheckZBListingData>> zbListingGroups) {
		// The map is rebuilt on every call, so earlier groups are discarded. Null or empty input
		// leaves the map empty, and groups with the same path are joined in input order.
		path2ListMap = new TreeMap<String, List<CheckZBListingData>>(new PathComparator());
		if (CollectionUtil.isEmpty(zbListingGroups)) {
			return;
		}
		for (CheckDataGroup<CheckZBListingData> checkDataGroup : zbListingGroups) {
			String path = checkDataGroup.getIndexPath();
			List<CheckZBListingData> list = path2ListMap.get(path);
			if (list == null) {
				list = new ArrayList<CheckZBListingData>();
				path2ListMap.put(path, list);
			}
			list.addAll(checkDataGroup.getItems());
		}
	}

	public void setSelCostem(CostItem selCostem) {
		List<CheckZBListingData> list = getZBListingData(selCostem);
		// A null result from the lookup is passed straight to the viewer as its input.
		gridTreeViewer.setInput(list);
	}

	/**
	 * 寻找到与节点相关的资料
	 * 
	 * @param selCostem
	 *            选择的造价对象
	 */
	public List<CheckZBListingData> getZBListingData(CostItem selCostem) {
		// Returns null both for no selection and when getPath gives no pattern.
		if (selCostem == null) {
			return null;
		}
		Pattern pattern = getPath(selCostem);

		if (pattern == null) {
			return null;
		}

		List<CheckZBListingData> list = new ArrayList<CheckZBListingData>();
		for (Map.Entry<String, List<CheckZBListingData>> entry : path2ListMap.entrySet()) {
			String xpath = entry.getKey();
			// The whole key must match, and the results follow the map's PathComparator order.
			if (pattern.matcher(xpath).matches()) {
				list.addAll(entry.getValue());
			}
		}
		return list;
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new KWZBDataContentProvider());
	}

	@Override
	public void setDataViewer() {
		kwzbListingDataViewer = new KWZBListingDataViewer();
		// One viewer serves both the listing rows and CheckZBData rows.
		registDataViewer(kwzbListingDataViewer, CheckZBListingData.class, CheckZBData.class);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite btnCom = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 5, 5, 5).numColumns(2).applyTo(btnCom);
		// Right-aligns the button strip while letting it take the full width.
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(btnCom);

		createExpandAndCollapseBtn(btnCom);

		return btnCom;
	}

}
