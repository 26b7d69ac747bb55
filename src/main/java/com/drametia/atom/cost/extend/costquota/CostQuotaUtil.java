/*
 * Derives facts about a cost quota from its name: its year from the first 08/13/16/17 in the name
 * and its area from 福建 or 厦门. The CostItem overloads resolve the name through the item's root
 * Project and get null otherwise, which makes every check false. It also loads cost quota XML
 * files from the system cost quota path and matches unit types to the quota's condition options.
 * It sets a unit's type from its sub type and looks up a rate in the SDGCFRate.properties table.
 */
package com.drametia.atom.cost.extend.costquota;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tells a cost quota (费用定额) apart by its name: its year (08/13/16/17) and its area (福建/厦门). */
public class CostQuotaUtil {

	private static final String COST_QUOTA_FILE_EXTENSION = ".xml";

	private static final String UNIT_SUB_TYPE_COND = "单位工程子类别";

	private static final String SDGCF_RATE_FILE = "SDGCFRate.properties";

	/**
	 * find takes the first two-digit match anywhere: in "2017" it scans 20, 01, then 17, giving
	 * 2017; "2008" gives 2008.
	 */
	private static final Pattern YEAR_PATTERN = Pattern.compile("(08|13|16|17)");

	/**
	 * Null for a null item or an item whose root is not a Project.
	 */
	public static String getCostQuotaName(CostItem costItem) {
		if (costItem == null) {
			return null;
		}
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			return ((Project) root).getCostQuotaName();
		}
		return null;
	}

	/**
	 * Case-insensitive, so "A.XML" and "A.xml" both give "A".
	 */
	private static String stripExtension(String name) {
		if (name != null && name.toLowerCase().endsWith(COST_QUOTA_FILE_EXTENSION)) {
			return name.substring(0, name.length() - COST_QUOTA_FILE_EXTENSION.length());
		}
		return name;
	}

	/**
	 * Quota "A" or "A.xml" is read from cost-quota-path/A/A.xml; null or blank names give null.
	 */
	public static File getCostQuotaFilePath(String costQuotaName) {
		String name = stripExtension(costQuotaName);
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		return new File(new File(SystemPathInfo.getCostQuatoFilePath(), name), name + COST_QUOTA_FILE_EXTENSION);
	}

	public static CostQuota readCostQuotaFrom(String costQuotaName) {
		File file = getCostQuotaFilePath(costQuotaName);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			Object obj = PersistentUtil.loadFromXML(file);
			if (!(obj instanceof CostQuota)) {
				return null;
			}
			CostQuota costQuota = (CostQuota) obj;
			// A loaded quota without a name takes the file name without its extension.
			if (costQuota.getName() == null) {
				costQuota.setName(stripExtension(costQuotaName));
			}
			return costQuota;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null name contains nothing, so area checks on it are false.
	 */
	private static boolean nameContains(String costQuotaName, String part) {
		return costQuotaName != null && costQuotaName.contains(part);
	}

	public static String getCostQuotaYear(String costQuotaName) {
		if (costQuotaName == null) {
			return null;
		}
		Matcher matcher = YEAR_PATTERN.matcher(costQuotaName);
		if (matcher.find()) {
			return "20" + matcher.group(1);
		}
		return null;
	}

	public static String getCostQuotaYear(CostItem costItem) {
		return getCostQuotaYear(getCostQuotaName(costItem));
	}

	/**
	 * Inclusive: a 2016 quota checked against 2016 gives true; a name without a year gives false.
	 */
	public static boolean isAfterCostQuotaYear(String costQuotaName, int year) {
		String costQuotaYear = getCostQuotaYear(costQuotaName);
		return costQuotaYear != null && Integer.parseInt(costQuotaYear) >= year;
	}

	public static boolean isAfterCostQuotaYear(CostItem costItem, int year) {
		return isAfterCostQuotaYear(getCostQuotaName(costItem), year);
	}

	/**
	 * Each year check is an exact match on the derived year, so a name with no year is none of
	 * them.
	 */
	public static boolean is08CostQuota(String costQuotaName) {
		return "2008".equals(getCostQuotaYear(costQuotaName));
	}

	public static boolean is08CostQuota(CostItem costItem) {
		return is08CostQuota(getCostQuotaName(costItem));
	}

	public static boolean is13CostQuota(String costQuotaName) {
		return "2013".equals(getCostQuotaYear(costQuotaName));
	}

	public static boolean is13CostQuota(CostItem costItem) {
		return is13CostQuota(getCostQuotaName(costItem));
	}

	public static boolean is16CostQuota(String costQuotaName) {
		return "2016".equals(getCostQuotaYear(costQuotaName));
	}

	public static boolean is16CostQuota(CostItem costItem) {
		return is16CostQuota(getCostQuotaName(costItem));
	}

	public static boolean is17CostQuota(String costQuotaName) {
		return "2017".equals(getCostQuotaYear(costQuotaName));
	}

	public static boolean is17CostQuota(CostItem costItem) {
		return is17CostQuota(getCostQuotaName(costItem));
	}

	public static boolean is16Or17CostQuota(String costQuotaName) {
		return is16CostQuota(costQuotaName) || is17CostQuota(costQuotaName);
	}

	public static boolean is16Or17CostQuota(CostItem costItem) {
		return is16Or17CostQuota(getCostQuotaName(costItem));
	}

	public static boolean isXMCostQuota(String costQuotaName) {
		return nameContains(costQuotaName, "厦门");
	}

	public static boolean isXMCostQuota(CostItem costItem) {
		return isXMCostQuota(getCostQuotaName(costItem));
	}

	public static boolean isFJCostQuota(String costQuotaName) {
		return nameContains(costQuotaName, "福建");
	}

	public static boolean isFJCostQuota(CostItem costItem) {
		return isFJCostQuota(getCostQuotaName(costItem));
	}

	/**
	 * Year and area must both match, e.g. a 13 quota whose name also contains 福建.
	 */
	public static boolean is13FJCostQuota(CostItem costItem) {
		String name = getCostQuotaName(costItem);
		return is13CostQuota(name) && isFJCostQuota(name);
	}

	public static boolean is16XMCostQuota(CostItem costItem) {
		String name = getCostQuotaName(costItem);
		return is16CostQuota(name) && isXMCostQuota(name);
	}

	public static boolean is17XMCostQuota(CostItem costItem) {
		String name = getCostQuotaName(costItem);
		return is17CostQuota(name) && isXMCostQuota(name);
	}

	public static Option getCondSetOption(Project project, UnitProject unitProject, String condName) {
		if (project == null || project.getCostQuota() == null) {
			return null;
		}
		// A missing unit passes a null condition set to the quota's option lookup.
		return project.getCostQuota().getCondOption(condName, unitProject == null ? null : unitProject.getCondSet());
	}

	/**
	 * Returns the option name equal to the trimmed type, else the first non-empty name that
	 * contains it or is contained in it, else the original untrimmed type. With names {"建筑工程",
	 * "安装工程"}, " 建筑 " gives "建筑工程". Null inputs, or a quota without a UNIT_TYPE_COND option,
	 * return type unchanged.
	 */
	public static String convertUnitType(String type, CostQuota costQuota) {
		if (type == null || costQuota == null) {
			return type;
		}
		Option option = costQuota.getCondOption(UnitProject.UNIT_TYPE_COND, null);
		if (option == null) {
			return type;
		}
		List<String> names = new ArrayList<String>();
		option.getNameList(names);
		String trimmed = type.trim();
		if (names.contains(trimmed)) {
			return trimmed;
		}
		for (String name : names) {
			if (name != null && name.length() > 0 && (name.contains(trimmed) || trimmed.contains(name))) {
				return name;
			}
		}
		return type;
	}

	/**
	 * Finds the first 单位工程子类别 option with a type whose names include the unit's sub type. That
	 * type is written both into the UNIT_TYPE_COND condition and into the unit project type. No
	 * match, or a missing sub type, leaves the unit unchanged.
	 */
	public static void set16UnitProjectType(UnitProject unitProject, Project project) {
		if (unitProject == null || project == null || project.getCostQuota() == null || unitProject.getCondSet() == null) {
			return;
		}
		String subType = unitProject.getCondSet().getCondValue(UNIT_SUB_TYPE_COND);
		if (subType == null) {
			return;
		}
		for (Option option : project.getCostQuota().getCondOptions()) {
			if (!UNIT_SUB_TYPE_COND.equals(option.getName()) || option.getType() == null) {
				continue;
			}
			List<String> names = new ArrayList<String>();
			option.getNameList(names);
			if (names.contains(subType)) {
				unitProject.getCondSet().setCondValue(UnitProject.UNIT_TYPE_COND, option.getType());
				unitProject.setUnitProjectType(option.getType());
				return;
			}
		}
	}

	/**
	 * Parses the percent after removing "%", so "35%" gives 35. A null, unparsable or non-positive
	 * value, or a missing or unreadable table file, gives 0.
	 */
	public static double calcSDGCFRate(String sdgcbl) {
		if (sdgcbl == null) {
			return 0;
		}
		double percent;
		try {
			percent = Double.parseDouble(sdgcbl.replace("%", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
		if (percent <= 0) {
			return 0;
		}
		Properties table = new Properties();
		File file = new File(SystemPathInfo.getSystemDataFilePath(), SDGCF_RATE_FILE);
		if (!file.isFile()) {
			return 0;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			table.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Picks the smallest numeric key not below the percent: with keys 30, 40 and 50, a percent
		// of 35 or 40 takes the rate of key 40. A percent above every key leaves the rate at 0,
		// and non-numeric keys are skipped.
		double bestBound = Double.MAX_VALUE;
		double rate = 0;
		for (String key : table.stringPropertyNames()) {
			try {
				double bound = Double.parseDouble(key.trim());
				if (bound >= percent && bound < bestBound) {
					bestBound = bound;
					rate = Double.parseDouble(table.getProperty(key).trim());
				}
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return rate;
	}
}
