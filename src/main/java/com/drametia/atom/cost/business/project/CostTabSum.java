/*
 * Builds a summed cost table for an owner item by reading the matching tables of that item or of
 * its spec listings and turning their lines into child rows. getSourceTabs chooses the tables
 * through getTabOf. mergeCostTabs folds lines with the same code into one row through createRow
 * and addFrom, while sumCalcInExportXml instead copies every line as its own nested row.
 * Subclasses override createRow to carry extra line data, and getTabOf or getSourceTabs to read
 * other tables. Rows are made with no owner or code, so they never gather source tables
 * themselves.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

/**
 * The cost table of one code summed over a unit project: one row per fee line, the totals of the lines
 * of that code in the spec listings' tables added up (or the unit's own table when fees are taken per unit).
 */
public class CostTabSum extends CalcCostItem {

	private static final String[] FOUR_LBF_PREFIXES = { "JL_", "YL_", "BL_", "DL_" };

	/**
	 * Marked transient, so Java serialization leaves it out. A row without it has no source
	 * tables.
	 */
	private transient CostItem sumOwner;

	private String tabCode;

	/**
	 * Starts at 1. fillFrom replaces it from FlatCalcCostItem lines, and copyTree sets it for sub
	 * rows.
	 */
	private int level = 1;

	private String unit;

	private boolean totalRow;

	private double baseExpressionValue;

	private double jlTotal;

	private double ylTotal;

	private double blTotal;

	private double dlTotal;

	public CostTabSum() {
	}

	public CostTabSum(CostItem owner, String code) {
		this.sumOwner = owner;
		this.tabCode = code;
		setCode(code);
	}

	/** A row taking over the data of a fee line. */
	public CostTabSum(FlatCalcCostItem line) {
		fillFrom(line);
	}

	public CostItem getSumOwner() {
		return sumOwner;
	}

	public String getTabCode() {
		return tabCode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Double getBaseExpressionValue() {
		return Double.valueOf(baseExpressionValue);
	}

	public void setBaseExpressionValue(double baseExpressionValue) {
		this.baseExpressionValue = baseExpressionValue;
	}

	public double getJlTotal() {
		return jlTotal;
	}

	public void setJlTotal(Double jlTotal) {
		// A null total is stored as zero, as in the other three setters.
		this.jlTotal = jlTotal == null ? 0 : jlTotal.doubleValue();
	}

	public double getYlTotal() {
		return ylTotal;
	}

	public void setYlTotal(Double ylTotal) {
		this.ylTotal = ylTotal == null ? 0 : ylTotal.doubleValue();
	}

	public double getBlTotal() {
		return blTotal;
	}

	public void setBlTotal(Double blTotal) {
		this.blTotal = blTotal == null ? 0 : blTotal.doubleValue();
	}

	public double getDlTotal() {
		return dlTotal;
	}

	public void setDlTotal(Double dlTotal) {
		this.dlTotal = dlTotal == null ? 0 : dlTotal.doubleValue();
	}

	/** Copies the data of a fee line into this row. */
	protected void fillFrom(CalcCostItem line) {
		setSno(line.getSno());
		setCode(line.getCode());
		setName(line.getName());
		setRate(line.getRate());
		setDefaultRate(line.getDefaultRate());
		setBaseExpression(line.getBaseExpression());
		setUnits(line.getUnits());
		setWorkContent(line.getWorkContent());
		setComment(line.getComment());
		setXMTZ(line.getXMTZ());
		setJSGZ(line.getJSGZ());
		setRemark(line.getRemark());
		setCtrlTotal(line.getCtrlTotal());
		unit = line.getUnits();
		baseExpressionValue = line.getBaseValue();
		setTotal(line.getTotal());
		if (line instanceof FlatCalcCostItem) {
			// Other kinds of line leave the level as it was, which is 1 for a new row.
			level = ((FlatCalcCostItem) line).getLevel();
		}
	}

	/** Whether the row is the sum line of its table. */
	public boolean isTotalRow() {
		return totalRow;
	}

	/** Adds a line of the same code from another table into this row. */
	protected void addFrom(CalcCostItem line) {
		// Only base value, total and control total are summed. Name, rate and the rest stay those
		// of the first line of the code.
		baseExpressionValue += line.getBaseValue();
		setTotal(getTotal() + line.getTotal());
		setCtrlTotal(getCtrlTotal() + line.getCtrlTotal());
	}

	/** A new row for a fee line of this kind of table. */
	protected CostTabSum createRow(CalcCostItem line) {
		CostTabSum row = new CostTabSum();
		row.fillFrom(line);
		return row;
	}

	/** The table of the code in an item: its own table of that code, an extra cost table, or the measures' table. */
	protected CostTab getTabOf(CostItem item, String code) {
		if (item instanceof SpecListing) {
			SpecListing spec = (SpecListing) item;
			CostTab tab = spec.getCostTabByCode(code);
			if (tab != null) {
				return tab;
			}
			// With no table of that code, the code is tried as an object name. That can give a
			// cost table directly, or a measures item whose table is used.
			Object obj = spec.getObjectByName(code);
			if (obj instanceof CostTab) {
				return (CostTab) obj;
			}
			if (obj instanceof StepCost) {
				return ((StepCost) obj).getCostTab();
			}
			return null;
		}
		if (item instanceof UnitProject) {
			return ((UnitProject) item).getCostTabByCode(code);
		}
		if (item instanceof Project) {
			return ((Project) item).getCostTabByCode(code);
		}
		if (item instanceof StepCost) {
			return ((StepCost) item).getCostTab();
		}
		return null;
	}

	/** The tables summed: the owner's own table of the code, else those of its spec listings. */
	protected List<CostTab> getSourceTabs() {
		List<CostTab> result = new ArrayList<CostTab>();
		if (sumOwner == null || tabCode == null) {
			return result;
		}
		// For a Project the own-table lookup is skipped and its spec listings are always read.
		// Other owners use their own table when they have one, and read their spec listings only
		// otherwise.
		if (!(sumOwner instanceof Project)) {
			CostTab own = getTabOf(sumOwner, tabCode);
			if (own != null) {
				result.add(own);
				return result;
			}
		}
		for (SpecListing spec : sumOwner.getChildrenByClass(SpecListing.class)) {
			CostTab tab = getTabOf(spec, tabCode);
			if (tab != null) {
				result.add(tab);
			}
		}
		return result;
	}

	/** One row per line code over all source tables, in the order first seen; rows of the same code are summed. */
	public void mergeCostTabs() {
		clear();
		Map<String, CostTabSum> rows = new LinkedHashMap<String, CostTabSum>();
		double total = 0;
		for (CostTab tab : getSourceTabs()) {
			for (CalcCostItem line : linesOf(tab)) {
				// Lines are matched by code, or by name when the code is null. Lines with neither
				// share the null key and merge into one row.
				String key = line.getCode() != null ? line.getCode() : line.getName();
				CostTabSum row = rows.get(key);
				if (row == null) {
					row = createRow(line);
					// The sum-line flag comes from the table where the code was first seen.
					row.totalRow = tab.isSumItem(line);
					rows.put(key, row);
					add(row);
				} else {
					row.addFrom(line);
				}
			}
			// The grand total is the sum of table totals, not of the rows. Example: table A has RG
			// 100 and JL_X 10 with total 110, and table B has RG 50 with total 50. The rows are RG
			// 150 and JL_X 10, and the total is 160.
			total += tab.getTotal();
		}
		setTotal(total);
	}

	/** Merges for export; the lines keep their own names either way. */
	public void mergeXmlCostTabs(boolean useModelName) {
		mergeCostTabs();
	}

	public void mergeByCode() {
		mergeCostTabs();
	}

	/** Every line of every source table as its own row (with the sub lines under it), as an export lists them. */
	public void sumCalcInExportXml() {
		clear();
		double total = 0;
		for (CostTab tab : getSourceTabs()) {
			for (BaseItem item : tab.getChildren()) {
				if (item instanceof CalcCostItem) {
					add(copyTree((CalcCostItem) item));
				}
			}
			total += tab.getTotal();
		}
		setTotal(total);
	}

	private CostTabSum copyTree(CalcCostItem line) {
		CostTabSum row = createRow(line);
		for (BaseItem sub : line.getChildren()) {
			if (sub instanceof CalcCostItem) {
				CostTabSum subRow = copyTree((CalcCostItem) sub);
				// The sub row's level comes from its parent row, overriding the level fillFrom
				// copied. A line of level 1 puts its sub lines at 2.
				subRow.setLevel(row.getLevel() + 1);
				row.add(subRow);
			}
		}
		return row;
	}

	/** The lines of a table, sub lines after their line. */
	protected static List<CalcCostItem> linesOf(CostTab tab) {
		List<CalcCostItem> result = new ArrayList<CalcCostItem>();
		collectLines(tab.getChildren(), result);
		return result;
	}

	private static void collectLines(List<BaseItem> items, List<CalcCostItem> result) {
		for (BaseItem item : items) {
			if (item instanceof CalcCostItem) {
				// The walk is pre-order, so each line is followed by its sub lines. A child that
				// is not a CalcCostItem is skipped along with everything under it.
				result.add((CalcCostItem) item);
				collectLines(item.getChildren(), result);
			}
		}
	}

	/** The rows without the four fees (JL_, YL_, BL_, DL_). */
	public List<BaseItem> getChildrenExcludeFLBF() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : getChildren()) {
			if (!isFourLBF(item.getCode())) {
				result.add(item);
			}
		}
		return result;
	}

	static boolean isFourLBF(String code) {
		if (code == null) {
			return false;
		}
		for (String prefix : FOUR_LBF_PREFIXES) {
			// Only a leading prefix counts. "JL_A" matches, "AJL_" does not, and a null code never
			// does.
			if (code.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
