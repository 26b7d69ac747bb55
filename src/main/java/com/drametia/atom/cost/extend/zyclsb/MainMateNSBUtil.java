/*
 * Computes report figures from a project's material list. Every figure walks the Material children
 * of the item's root project, filters them by resource type, the main-material flag and the isJg
 * flag, adds one chosen price per material for the item's id, and rounds to two decimals. The
 * material cost counts only the material types. The share figure adds each main material's and
 * equipment's percentage of that cost. PriceGetter constants let one loop sum total, audited or
 * standard-price amounts.
 */
package com.drametia.atom.cost.extend.zyclsb;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.core.costlib.script.FuncMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Main materials and equipment (主要材料设备): their costs, the material cost (材料费) and each one's share of it. */
public class MainMateNSBUtil {

	/**
	 * Resource types counted as material by isCLMate; the other type constants are matched on
	 * their own.
	 */
	private static final List<String> CL_TYPES = Arrays.asList(new String[] { "C", "Z", "CB", "CS", "CZ", "G" });
	private static final String SB_TYPE = "SB";
	private static final String RG_TYPE = "R";
	private static final String JX_TYPE = "J";

	/**
	 * Every sum and ratio is rounded to this many decimals.
	 */
	private static final int SUM_DEC = 2;

	private interface PriceGetter {
		double get(Material material, long id);
	}

	private static final PriceGetter TOTAL = new PriceGetter() {
		public double get(Material material, long id) {
			return material.getTotalPrice(id);
		}
	};

	private static final PriceGetter AUDIT_TOTAL = new PriceGetter() {
		public double get(Material material, long id) {
			return material.getSQTotalPrice(id);
		}
	};

	/**
	 * Rounds each material before adding, so the sum can differ from rounding once: two amounts of
	 * 0.004 give 0.00 + 0.00 = 0, while their sum 0.008 would round to 0.01.
	 */
	private static final PriceGetter STANDARD_TOTAL = new PriceGetter() {
		public double get(Material material, long id) {
			return FuncMath.roundFloatTo(material.getStandardPrice() * material.getQty(id), SUM_DEC);
		}
	};

	public boolean isCLMate(Material material) {
		return material != null && CL_TYPES.contains(material.getRCJType());
	}

	private boolean isSBMate(Material material) {
		return SB_TYPE.equals(material.getRCJType());
	}

	/**
	 * With withJG false, materials flagged isJg are left out.
	 */
	private boolean isMainCLSB(Material material, boolean withJG) {
		return material.isMainMate() && (isCLMate(material) || isSBMate(material)) && (withJG || !material.isJg());
	}

	/**
	 * Returns an empty list when the item is null, when its root is not a Project, or when the
	 * project has no material list, so callers then sum to 0.
	 */
	private List<Material> getMaterials(IBaseItem item) {
		IBaseItem root = item == null ? null : item.getRoot();
		if (!(root instanceof Project)) {
			return new ArrayList<Material>();
		}
		MaterialList materialList = ((Project) root).getMaterialList();
		if (materialList == null) {
			return new ArrayList<Material>();
		}
		return materialList.getChildrenByClass(Material.class);
	}

	public double getMateTotal(Material material, long id) {
		return material.getTotalPrice(id);
	}

	private double getCLF(CostItem item) {
		double total = 0;
		for (Material material : getMaterials(item)) {
			if (isCLMate(material)) {
				// Prices come for the item's own id, so a unit project sums its amounts from the
				// shared project list.
				total += material.getTotalPrice(item.getId());
			}
		}
		return FuncMath.roundFloatTo(total, SUM_DEC);
	}

	public double getProjectCLF(Project project) {
		return getCLF(project);
	}

	public double getProjectCLF(UnitProject unitProject) {
		return getCLF(unitProject);
	}

	public double calcMateRatio(Material material, long id, double clf) {
		if (clf == 0) {
			return 0;
		}
		// The result is a percentage of clf: 250 out of a clf of 1000 gives 25.0. A clf of 0
		// returns 0 instead of dividing by it.
		return FuncMath.roundFloatTo(getMateTotal(material, id) / clf * 100, SUM_DEC);
	}

	public double calcZYCLSBTotalRatioLevel(CostItem costItem, Double clf) {
		if (clf == null || clf.doubleValue() == 0) {
			return 0;
		}
		double ratio = 0;
		for (Material material : getMaterials(costItem)) {
			// Includes isJg materials here. Each ratio is rounded before it is added, so three
			// materials each worth a third of clf give 33.33 each and a total of 99.99, not 100.
			if (isMainCLSB(material, true)) {
				ratio += calcMateRatio(material, costItem.getId(), clf.doubleValue());
			}
		}
		return FuncMath.roundFloatTo(ratio, SUM_DEC);
	}

	public double calcZYCLSBTotalRatio(Project project, Double clf) {
		return calcZYCLSBTotalRatioLevel(project, clf);
	}

	public double calcZYCLSBRatio(UnitProject unitProject, double clf) {
		return calcZYCLSBTotalRatioLevel(unitProject, Double.valueOf(clf));
	}

	/**
	 * With mainOnly false, every material of the type counts. A null type never matches because
	 * equals is called on the constant.
	 */
	private double sum(Project project, String type, boolean mainOnly, PriceGetter getter) {
		double total = 0;
		for (Material material : getMaterials(project)) {
			if (type.equals(material.getRCJType()) && (!mainOnly || material.isMainMate())) {
				total += getter.get(material, project.getId());
			}
		}
		return FuncMath.roundFloatTo(total, SUM_DEC);
	}

	private double sumCLSB(Project project, boolean withJG, PriceGetter getter) {
		double total = 0;
		for (Material material : getMaterials(project)) {
			if (isMainCLSB(material, withJG)) {
				total += getter.get(material, project.getId());
			}
		}
		return FuncMath.roundFloatTo(total, SUM_DEC);
	}

	public double getRGF(Project project) {
		return sum(project, RG_TYPE, false, TOTAL);
	}

	public double getAuditRGF(Project project) {
		return sum(project, RG_TYPE, false, AUDIT_TOTAL);
	}

	public double getZYJXF(Project project) {
		return sum(project, JX_TYPE, true, TOTAL);
	}

	public double getAuditZYJXF(Project project) {
		return sum(project, JX_TYPE, true, AUDIT_TOTAL);
	}

	/**
	 * Sums the standard-price amounts of main materials of the JX_TYPE type.
	 */
	public double getZYJXJZF(Project project) {
		return sum(project, JX_TYPE, true, STANDARD_TOTAL);
	}

	public double getZYCLSBF(Project project, boolean withJG) {
		return sumCLSB(project, withJG, TOTAL);
	}

	public double getAuditZYCLSBFTotal(Project project, boolean withJG) {
		return sumCLSB(project, withJG, AUDIT_TOTAL);
	}

	public double getZYCLSBJZF(Project project, boolean withJG) {
		return sumCLSB(project, withJG, STANDARD_TOTAL);
	}
}
