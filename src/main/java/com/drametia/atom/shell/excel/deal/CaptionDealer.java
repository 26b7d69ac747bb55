/*
 * Imports a title row. The name comes from the name column, or from the number column when that is
 * empty, and nothing happens when both are empty or specs are not imported. Either branch clears
 * the current listing, so later quota rows are not put under a listing above the title.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import org.apache.poi.ss.usermodel.Row;

/**
 * A spec title row becomes a caption of the group; under a unit project root, unless captions are
 * asked for, it becomes a spec listing (joined with one of the same name when specs combine).
 */
public class CaptionDealer implements IRowDealer {

	private SpecialExcelImportConfig config;

	public CaptionDealer(SpecialExcelImportConfig config) {
		this.config = config;
	}

	public void dealRow(Row row, SheetContext context) {
		String name = HSSFUtil.getValue(row, context.getNameIndex());
		if (name.length() == 0) {
			name = HSSFUtil.getValue(row, context.getNumberIndex());
		}
		if (name.length() == 0 || !config.isImportSpec()) {
			return;
		}
		CostItem root = context.getRoot();
		if (root instanceof UnitProject && !config.isCaptionType()) {
			UnitProject unitProject = (UnitProject) root;
			SpecListing spec = null;
			if (config.isAutoCombineSpec()) {
				// There is no break, so the last spec of that name wins when several match.
				for (SpecListing exist : unitProject.getChildrenByClass(SpecListing.class)) {
					if (name.equals(exist.getName())) {
						spec = exist;
					}
				}
			}
			if (spec == null) {
				spec = new DocumentDirector().addSpecListingWithNoCaption(unitProject, name, -1);
			}
			// The group becomes the container for later rows, and ImportTarget.getContainer
			// returns it first.
			context.setCurrentSpec(ImportTarget.groupOf(spec, context.getImportPosition()));
			context.setCurrentListing(null);
			return;
		}
		Caption caption = new Caption();
		caption.setName(name);
		caption.setLevel(getLevel(HSSFUtil.getValue(row, context.getNumberIndex())));
		ImportTarget.getContainer(context).add(caption);
		context.setCurrentListing(null);
	}

	/**
	 * The level is one more than the number of dots: "2.3.1" gives 3, and an empty number gives 1.
	 */
	private static int getLevel(String number) {
		int level = 1;
		for (int i = 0; i < number.length(); i++) {
			if (number.charAt(i) == '.') {
				level++;
			}
		}
		return level;
	}

	public void dealAllDataGot(SheetContext context) {
	}
}
