/*
 * Flattens the source tables of a cost summary into rows. build asks a CostTabSum for the tables
 * that the owner and the table code reach. It then either walks each table's tree depth-first into
 * levelled rows or folds all their lines into one row per code. The tables' totals are summed into
 * a new CostItem that copies the owner's code and name, and each coded row's value is added to
 * that item's result set. Every setCostItem call rebuilds the rows from scratch, and the getters
 * return new lists built from the rows of the last call.
 */
package com.drametia.atom.cost.extend.sumcost;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A cost summary table (e.g. 造价汇总, ZJHZ) of a unit project or a project as flat rows, line by line or merged by line code. */
public class FlatSumCost {

	/**
	 * getChildrenExcludeFLBF drops rows whose code starts with any of these prefixes.
	 */
	private static final String[] FOUR_LBF_PREFIXES = { "JL_", "YL_", "BL_", "DL_" };

	private String tabCode;

	/**
	 * Null until a setCostItem call has run build.
	 */
	private CostItem costItem;

	/**
	 * Holds the rows in build order. Only FlatSumCostItem rows are ever added, which the cast in
	 * build relies on.
	 */
	private List<BaseItem> children = new ArrayList<BaseItem>();

	public FlatSumCost(String tabCode) {
		this.tabCode = tabCode;
	}

	/** Reaches the summary's source tables and their lines. */
	private static class SourceTabs extends CostTabSum {
		/**
		 * Exists only to expose CostTabSum's getSourceTabs and linesOf to build.
		 */
		SourceTabs(CostItem owner, String code) {
			super(owner, code);
		}

		List<CostTab> tabs() {
			return getSourceTabs();
		}

		static List<CalcCostItem> lines(CostTab tab) {
			return linesOf(tab);
		}
	}

	/**
	 * An audit that is null or not a BaseAudit counts as 0, because instanceof is false for null.
	 */
	private static double auditTotalOf(CalcCostItem line) {
		IAudit audit = line.getAudit();
		return audit instanceof BaseAudit ? ((BaseAudit) audit).getAuditTotal() : 0;
	}

	/**
	 * Level 1 marks a line at the top of its table; addLines gives each child its parent's level
	 * plus one.
	 */
	private static FlatSumCostItem newRow(CalcCostItem line, int level) {
		FlatSumCostItem row = new FlatSumCostItem();
		row.setCode(line.getCode());
		row.setName(line.getName());
		row.setLevel(level);
		row.setTotal(line.getTotal());
		row.setAuditValue(auditTotalOf(line));
		return row;
	}

	public void setCostItem(UnitProject unitProject) {
		setCostItem(unitProject, false);
	}

	public void setCostItem(UnitProject unitProject, boolean merge) {
		build(unitProject, merge);
	}

	/**
	 * A project always merges, so lines with the same code in all its unit tables become a single
	 * row.
	 */
	public void setCostItem(Project project) {
		build(project, true);
	}

	private void build(CostItem owner, boolean merge) {
		// Clearing first keeps a repeated call from appending to the rows of the previous call.
		children.clear();
		SourceTabs source = new SourceTabs(owner, tabCode);
		double total = 0;
		Map<String, FlatSumCostItem> rows = new LinkedHashMap<String, FlatSumCostItem>();
		for (CostTab tab : source.tabs()) {
			if (merge) {
				for (CalcCostItem line : SourceTabs.lines(tab)) {
					// Lines without a code are keyed by their name. For example, line "A" with 100
					// in one table and 50 in another gives one row of 150, named after the first
					// line.
					String key = line.getCode() != null ? line.getCode() : line.getName();
					FlatSumCostItem row = rows.get(key);
					if (row == null) {
						row = newRow(line, 1);
						rows.put(key, row);
						children.add(row);
					} else {
						row.addValue(line.getTotal());
						row.addAuditValue(auditTotalOf(line));
					}
				}
			} else {
				// Without merging, every line is kept, duplicates included.
				addLines(tab.getChildren(), 1);
			}
			// The total comes from the tables' own totals rather than from the rows, so it is the
			// same in both modes.
			total += tab.getTotal();
		}
		costItem = new CostItem();
		costItem.setCode(owner.getCode());
		costItem.setName(owner.getName());
		costItem.setTotal(total);
		for (BaseItem item : children) {
			FlatSumCostItem row = (FlatSumCostItem) item;
			// Rows without a code stay in children but get no entry in the result set.
			if (row.getCode() != null && row.getCode().length() > 0) {
				costItem.getResultValueSet().add(row.getCode(), row.getValue());
			}
		}
	}

	/**
	 * Adds the parent row before its subtree, so the rows read in tree order. Children that are
	 * not CalcCostItem are skipped together with everything beneath them.
	 */
	private void addLines(List<BaseItem> lines, int level) {
		for (BaseItem item : lines) {
			if (item instanceof CalcCostItem) {
				CalcCostItem line = (CalcCostItem) item;
				children.add(newRow(line, level));
				addLines(line.getChildren(), level + 1);
			}
		}
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public List<BaseItem> getChildren() {
		// Returns a new list, so callers cannot add rows to or remove rows from this summary.
		return new ArrayList<BaseItem>(children);
	}

	public List<BaseItem> getChildrenExcludeFLBF() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : children) {
			if (!isFourLBF(item.getCode())) {
				result.add(item);
			}
		}
		return result;
	}

	private static boolean isFourLBF(String code) {
		if (code == null) {
			return false;
		}
		for (String prefix : FOUR_LBF_PREFIXES) {
			if (code.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
