/*
 * Walks a cost project tree so that every project, unit project and either each SpecListing or
 * each level-0 Caption carries a GCTZ, building missing ones through YJBABuilder and aligning
 * existing ones with the shared system template manager. Every template lookup goes through the
 * one static GCTZManager, so its templates and version decide all matching. Other entry points
 * switch a node's template (changeTZTemp), copy survey values into GCTZ items, and gather or
 * filter the GCTZs of a project. updateTZSY is the common last step after any change; it stamps
 * the owning item's id onto the GCTZ and each of its items.
 */
package com.drametia.mole.bid.helper;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YJBAHelper {

	/**
	 * Loaded once when the class is loaded, for XML2017_v2_0; every lookup, clone and version
	 * comparison below uses this instance.
	 */
	private static GCTZManager sysTZManager = GCTZtemplate.getInstance().getTzManager(
			XML_TYPE.XML2017_v2_0);

	/**
	 * Used by getEditType to keep only the part before the first comma, and by getTzxm to split
	 * template names into separate options.
	 */
	private static final String SPLIT = ",";

	/**
	 * Only the project and its unit projects get their own GCTZ built or adjusted here; SubProject
	 * GCTZs are not touched, only the UnitProjects found under them.
	 */
	public static void buildProjectGCTZ(Project project) {
		if (project == null) {
			return;
		}
		GCTZ gctz = project.getGctz();
		if (gctz != null) {
			adjustPrjGCTZBySysGCTZ(project);
		} else {
			YJBABuilder.buildProjectGCTZ(project);
		}

		List<SubProject> subProjects = project.getChildrenByClass(SubProject.class);
		if (!CollectionUtil.isEmpty(subProjects)) {
			buildSubChildGCTZ(subProjects, project);
		}
	}

	private static void buildSubChildGCTZ(List<SubProject> subProjects, Project project) {
		for (SubProject subProject : subProjects) {
			List<UnitProject> unitProjects = subProject.getChildrenByClass(UnitProject.class);
			if (!CollectionUtil.isEmpty(unitProjects)) {
				buildUnitChildGCTZ(unitProjects, project);
			}
		}
	}

	/**
	 * isUnitCost is read once from the project and decides the lower level for every unit: false
	 * means SpecListing children, true means level-0 Captions inside GrpListings.
	 */
	private static void buildUnitChildGCTZ(List<UnitProject> unitProjects, Project project) {

		boolean unitCost = project.isUnitCost();
		for (UnitProject unitProject : unitProjects) {

			GCTZ gctz = unitProject.getGctz();
			if (gctz != null) {
				adjustPrjGCTZBySysGCTZ(unitProject);
			} else {
				YJBABuilder.buildUnitProjectGCTZ(unitProject);
			}

			if (!unitCost) {
				buildSpecCostFBGCTZ(unitProject);
			} else {
				buildUnitCostGCTZ(unitProject);
			}

		}
	}

	private static void buildSpecCostFBGCTZ(UnitProject unitProject) {
		List<SpecListing> specs = unitProject.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs)) {
			return;
		}
		for (SpecListing spec : specs) {
			GCTZ gctz = spec.getGctz();
			if (gctz != null) {
				adjustPrjGCTZBySysGCTZ(spec);
			} else {
				YJBABuilder.buildSpecListingGCTZ(spec);
			}
		}
	}

	private static void buildUnitCostGCTZ(UnitProject unitProject) {
		List<GrpListing> grps = unitProject.getChildrenByClass(GrpListing.class);
		if (CollectionUtil.isEmpty(grps)) {
			return;
		}
		for (GrpListing grpListing : grps) {
			// Only level-0 items are visited, and among them only Captions; any other CostItem at
			// that level is skipped.
			List<CostItem> lv0Items = CalcUtil.getItems(grpListing, 0);
			if (CollectionUtil.isEmpty(lv0Items)) {
				continue;
			}
			for (CostItem costItem : lv0Items) {
				if (!(costItem instanceof Caption)) {
					continue;
				}
				Caption cap = (Caption) costItem;
				GCTZ gctz = cap.getGctz();
				if (gctz != null) {
					adjustPrjGCTZBySysGCTZ(cap);
				} else {
					YJBABuilder.buildCaptionGCTZ(cap);
				}
			}
		}
	}

	/**
	 * Project-level types and null give an empty list. A Caption yields its related listings, a
	 * SpecListing yields the Listing children of each of its GrpListings, and any other item
	 * yields its own Listing children.
	 */
	public static List<Listing> getListingByCostItem(CostItem item) {
		List<Listing> listings = new ArrayList<>();
		if (item == null) {
			return listings;
		}

		if (item == null || item instanceof Project || item instanceof UnitProject || item instanceof SubProject) {
			return listings;
		}
		if (item instanceof Caption) {
			Caption caption = (Caption) item;
			List<Listing> children = caption.getRelatedListing();
			if (children != null) {
				listings.addAll(children);
			}
		} else if (item instanceof SpecListing) {
			SpecListing spec = (SpecListing) item;
			List<GrpListing> grpList = spec.getChildrenByClass(GrpListing.class);
			if (CollectionUtil.isEmpty(grpList)) {
				return listings;
			}

			for (GrpListing grpListing : grpList) {
				List<Listing> children = grpListing.getChildrenByClass(Listing.class);
				if (children != null) {
					listings.addAll(children);
				}
			}
		} else {
			// Here the returned list replaces the freshly created one instead of being copied into
			// it.
			BaseItem baseItem = item;
			listings = baseItem.getChildrenByClass(Listing.class);
		}
		return listings;
	}

	/**
	 * Only SubProject, UnitProject, SpecListing and Caption store a template name; a Project or
	 * any other type gives null.
	 */
	public static String getTempName(CostItem costItem) {
		if (costItem instanceof SubProject) {
			return ((SubProject) costItem).getZbTempName();
		}
		if (costItem instanceof UnitProject) {
			return ((UnitProject) costItem).getZbTempName();
		}
		if (costItem instanceof SpecListing) {
			return ((SpecListing) costItem).getZbTempName();
		}
		if (costItem instanceof Caption) {
			return ((Caption) costItem).getZbTempName();
		}

		return null;
	}

	/**
	 * A SubProject's GCTZ is resolved through YJBABuilder rather than read from a field; types
	 * outside these five give null.
	 */
	public static GCTZ getGCTZ(CostItem costItem) {
		if (costItem instanceof Project) {
			Project project = (Project) costItem;
			return project.getGctz();
		}
		if (costItem instanceof SubProject) {
			SubProject subProject = (SubProject) costItem;
			return YJBABuilder.getSubProjectGCTZ(subProject);
		}
		if (costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) costItem;
			return unitProject.getGctz();
		}
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			return specListing.getGctz();
		}
		if (costItem instanceof Caption) {
			Caption caption = (Caption) costItem;
			return caption.getGctz();
		}

		return null;
	}

	/**
	 * There is no SubProject branch, so for a SubProject nothing is stored. updateTZSY still runs
	 * and stamps ids on whatever getGCTZ returns for the item.
	 */
	public static void setGCTZ(CostItem costItem, GCTZ gctz) {
		if (costItem instanceof Project) {
			Project project = (Project) costItem;
			project.setGctz(gctz);
		} else if (costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) costItem;
			unitProject.setGctz(gctz);
		} else if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			specListing.setGctz(gctz);
		} else if (costItem instanceof Caption) {
			Caption caption = (Caption) costItem;
			caption.setGctz(gctz);
		}
		updateTZSY(costItem);
	}

	/**
	 * Each target gets its own clone of the source GCTZ. If cloning throws, the stack trace is
	 * printed and null is passed to setGCTZ for that target.
	 */
	public static void applyGCTZ(CostItem srcItem, CostItem...applyItems) {
		if (srcItem == null || CollectionUtil.isEmpty(applyItems)) {
			return;
		}
		GCTZ srcGCTZ = getGCTZ(srcItem);
		if(srcGCTZ == null) {
			return;
		}
		for (CostItem applyItem : applyItems) {
			GCTZ cloneGCTZ = null;
			try {
				cloneGCTZ = (GCTZ) srcGCTZ.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			setGCTZ(applyItem, cloneGCTZ);
		}
	}

	/**
	 * Order matters here. The shortened template name is stored first, so it changes even when
	 * null is returned. retainTZValue must read the current items before they are cleared.
	 * YJBABuilder.syscGCTZ then receives the emptied current GCTZ and the filled system clone. The
	 * return value is the system clone, not the item's own GCTZ.
	 */
	public static GCTZ changeTZTemp(CostItem cItem, String newTempName) {
		setTempName2CostItem(cItem, newTempName);

		GCTZ sysGCTZ = getSysGCTZ(cItem, newTempName);

		GCTZ curGZTZ = getGCTZ(cItem);
		if (sysGCTZ == null || curGZTZ == null) {
			return null;
		}
		retainTZValue(sysGCTZ, curGZTZ);
		curGZTZ.getTzxms().clear();
		YJBABuilder.syscGCTZ(curGZTZ, sysGCTZ);
		updateTZSY(cItem);
		setGCTZName2CostItem(cItem, sysGCTZ);
		return sysGCTZ;
	}

	/**
	 * Values move by item name: each current tznr is copied onto the system item with the same
	 * tzmc. Names missing from the system template lose their value, and "地下层数" is skipped so the
	 * template's own entry stays as it is.
	 */
	private static void retainTZValue(GCTZ sysGCTZ, GCTZ curGZTZ) {
		List<TZXM> tzxms = curGZTZ.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)) {
			return;
		}
		for (TZXM tzxm : tzxms) {
			String tzmc = tzxm.getTzmc();
			if (StringUtil.sameStr(tzmc, "地下层数")) {
				continue;
			}
			TZXM sysTZXM = sysGCTZ.getTZXMByName(tzmc);
			if (sysTZXM == null) {
				continue;
			}
			sysTZXM.setTznr(tzxm.getTznr());
		}
	}

	private static void setGCTZName2CostItem(CostItem cItem, GCTZ sysGCTZ) {
		String gctzName = sysGCTZ.getName();
		GCTZ gctz = null;
		if (cItem instanceof SpecListing) {
			SpecListing spec = (SpecListing) cItem;
			gctz = spec.getGctz();
		} else if (cItem instanceof Caption) {
			Caption cap = (Caption) cItem;
			gctz = cap.getGctz();
		} else if (cItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) cItem;
			gctz = unitProject.getGctz();
		} else if (cItem instanceof SubProject) {
			SubProject subProject = (SubProject) cItem;
			gctz = YJBABuilder.getSubProjectGCTZ(subProject);
		}

		if (gctz != null) {
			gctz.setName(gctzName);
		}
	}

	/**
	 * Only the text before the first comma counts, so "A,B" resolves like "A". Enum.valueOf throws
	 * IllegalArgumentException for an unknown constant name; null or empty input returns null.
	 */
	public static TZXMtype getEditType(String dataType) {
		if (StringUtil.isStringEmptyOrNull(dataType)) {
			return null;
		}
		if (dataType.contains(SPLIT)) {
			String[] types = dataType.split(SPLIT);
			dataType = types[0];
		}
		return TZXMtype.valueOf(dataType);
	}

	public static void setTempName2CostItem(CostItem cItem, String newTempName) {
		newTempName = transTempName(newTempName);

		if (cItem instanceof SpecListing) {
			((SpecListing) cItem).setZbTempName(newTempName);
		}
		if (cItem instanceof Caption) {
			((Caption) cItem).setZbTempName(newTempName);
		}
		if (cItem instanceof UnitProject) {
			((UnitProject) cItem).setZbTempName(newTempName);
		}
		if (cItem instanceof SubProject) {
			((SubProject) cItem).setZbTempName(newTempName);
		}
	}

	/**
	 * Keeps the last dot-separated segment: "a.b.c" becomes "c" and "abc" stays "abc". "a." splits
	 * to the single element "a", so the input is returned unchanged. A null argument fails at
	 * split.
	 */
	public static String transTempName(String newTempName) {
		String[] newTmpNames = newTempName.split("\\.");
		newTempName = !CollectionUtil.isEmpty(newTmpNames) && newTmpNames.length > 1
				? newTmpNames[newTmpNames.length - 1]
				: newTempName;
		return newTempName;
	}

	/**
	 * This reverses the shortening done by transTempName for Caption and SpecListing only, by
	 * matching the stored short name against "分部" templates. If no template matches, the short
	 * name is returned.
	 */
	public static String getFullTemplateName(CostItem cItem) {
		String tempName = getTempName(cItem);
		if (StringUtil.isStringEmptyOrNull(tempName)) {
			return tempName;
		}
		if (!(cItem instanceof Caption) && !(cItem instanceof SpecListing)) {
			return tempName;
		}
		GCTZ findGCTZ = sysTZManager.getCloneGCTZbyMatchName("分部", tempName);
		if (findGCTZ == null) {
			return tempName;
		}
		return findGCTZ.getName();
	}

	public static List<GCTZ> getSysGCTZs(String type) {
		return sysTZManager.getGCTZByType(type);
	}

	/**
	 * 按层级和名称查找对应的系统工程特征
	 */
	public static GCTZ findSysGCTZ(CostItem cItem, String keyName) {
		String levName = getLevName(cItem);
		GCTZ sysGCTZ = sysTZManager.getGCTZByMatchName(levName, keyName);
		if (sysGCTZ == null) {
			return null;
		}
		return sysGCTZ;
	}

	/**
	 * Project and every other type not listed fall into the default "单位工程" level.
	 */
	public static String getLevName(CostItem cItem) {
		String levName = "单位工程";
		if (cItem instanceof SpecListing || cItem instanceof Caption) {
			levName = "分部";
		} else if (cItem instanceof SubProject) {
			levName = "单项工程";
		}
		return levName;
	}

	public static GCTZ findSysGCTZ(String levName, String keyName) {
		GCTZ sysGCTZ = sysTZManager.getGCTZByMatchName(levName, keyName);
		if (sysGCTZ == null) {
			return null;
		}
		return sysGCTZ;
	}

	/**
	 * Like getLevName, a SubProject maps to 单项工程 here.
	 */
	private static GCTZ getSysGCTZ(CostItem cItem, String newTempName) {
		// Repeats getLevName's mapping but fetches the template with getCloneGCTZbyType, by its
		// exact type and name, instead of by matching.
		String levName = "单位工程";
		if (cItem instanceof SpecListing || cItem instanceof Caption) {
			levName = "分部";
		} else if (cItem instanceof SubProject) {
			levName = "单项工程";
		}
		GCTZ sysGCTZ = sysTZManager.getCloneGCTZbyType(levName, newTempName);
		if (sysGCTZ == null) {
			return null;
		}
		return sysGCTZ;
	}

	/**
	 * Returns null for Project, GrpListing and StepCost, and when the level has no templates. At
	 * the "单位工程" level the first template is dropped before the names are taken from each GCTZ's
	 * "name" field.
	 */
	public static List<String> getTZTemps(CostItem cItem) {
		if ((cItem instanceof Project) || (cItem instanceof GrpListing) || (cItem instanceof StepCost)) {
			return null;
		}
		String levName = getLevName(cItem);
		List<GCTZ> gctzs = sysTZManager.getGCTZByType(levName);
		if (CollectionUtil.isEmpty(gctzs)) {
			return null;
		}
		if (StringUtil.sameStr(levName, "单位工程")) {
			gctzs.remove(0);
		}
		return CollectionUtil.getFieldList(gctzs, "name", String.class);
	}

	/**
	 * Callers pass only items whose GCTZ is not null. A GCTZ with no items but a known template
	 * name is rebuilt through changeTZTemp. A GCTZ whose version equals the manager's is left as
	 * it is. Otherwise its items are merged into the matching system items, and the ids are
	 * stamped again because the merged list holds system items.
	 */
	private static void adjustPrjGCTZBySysGCTZ(CostItem costItem) {
		updateTZSY(costItem);
		GCTZ prjGctz = getGCTZ(costItem);
		List<TZXM> tzxms = prjGctz.getTzxms();

		String zbName = getFullTemplateName(costItem);
		if (CollectionUtil.isEmpty(tzxms) && !StringUtil.isEmpty(zbName)) {
			changeTZTemp(costItem, zbName);
			return;
		}
		if (StringUtil.sameStr(prjGctz.getVersion(), sysTZManager.getVersion())) {
			return;
		}

		String feeProjectType = prjGctz.getFeeProjectType();
		String tzName = prjGctz.getName();
		List<TZXM> sysTZXMs = null;

		// A feeProjectType of "工程" uses the combined common item list; any other type needs a GCTZ
		// name to find its template by match.
		if (StringUtil.sameStr(feeProjectType, "工程")) {
			sysTZXMs = getSysTzxms();
		} else {
			if (StringUtil.isEmpty(tzName)) {
				return;
			}
			GCTZ sysGCTZ = sysTZManager.getCloneGCTZbyMatchName(feeProjectType, tzName);
			sysTZXMs = sysGCTZ == null ? null : sysGCTZ.getTzxms();
		}

		if (CollectionUtil.isEmpty(sysTZXMs)) {
			return;
		}

		adjustPrjGCTZXMBySysGCTZXM(prjGctz, sysTZXMs);

		updateTZSY(costItem);
	}

	/**
	 * Concatenates the common "工程", "单项工程" and "单位工程"/"通用" template items in that order. The sub
	 * and unit items are tagged with their second type after being added; the list holds the same
	 * objects, so the tags still apply, while the "工程" items stay untagged.
	 */
	private static List<TZXM> getSysTzxms() {
		List<TZXM> tzxms = new ArrayList<>();

		GCTZ comPrjTZ = sysTZManager.getCloneGCTZbyType("工程");
		if (comPrjTZ != null) {
			tzxms.addAll(comPrjTZ.getTzxms());
		}
		GCTZ comSubTZ = sysTZManager.getCloneGCTZbyType("单项工程");
		if (comSubTZ != null) {
			tzxms.addAll(comSubTZ.getTzxms());
		}
		setTzxm2rdType(comSubTZ, GCTZSecondProjectType.SUBPROJECT);
		GCTZ comUnitTZ = sysTZManager.getCloneGCTZbyType("单位工程", "通用");
		if (comUnitTZ != null) {
			tzxms.addAll(comUnitTZ.getTzxms());
		}
		setTzxm2rdType(comUnitTZ, GCTZSecondProjectType.UNITPROJECT);

		return tzxms;
	}

	private static void setTzxm2rdType(GCTZ comSubTZ, GCTZSecondProjectType type) {
		if (comSubTZ == null) {
			return;
		}
		List<TZXM> tzxms = comSubTZ.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)) {
			return;
		}
		for (TZXM tzxm : tzxms) {
			tzxm.setSecType(type);
		}
	}

	/**
	 * The system list becomes the result. Each system item takes tznr and tzbm from the project
	 * item with the same tzmc. Both lists are cast to TZXM2018, so any other subtype throws
	 * ClassCastException.
	 */
	private static void adjustPrjGCTZXMBySysGCTZXM(GCTZ prjGctz, List<TZXM> sysTZXMs) {
		if (CollectionUtil.isEmpty(sysTZXMs)) {
			return;
		}
		List<TZXM> prjTZXMs = prjGctz.getTzxms();
		if (CollectionUtil.isEmpty(prjTZXMs)) {
			return;
		}

		Iterator<TZXM> sysTZXMIterator = sysTZXMs.iterator();
		while (sysTZXMIterator.hasNext()) {
			TZXM2018 sysTZXM = (TZXM2018) sysTZXMIterator.next();
			TZXM2018 findPrjTZXM = (TZXM2018) prjGctz.getTZXMByName(sysTZXM.getTzmc());
			if (findPrjTZXM == null) {
				continue;
			}
			sysTZXM.setTznr(findPrjTZXM.getTznr());
			sysTZXM.setTzbm(findPrjTZXM.getTzbm());
		}

		// Project items named like "地下二层" (one of the characters 一 to 七 between "地下" and "层") are
		// appended to the result. Every other project item absent from the template is dropped
		// when the list is replaced.
		for (TZXM prjTZXM : prjTZXMs) {
			String tzmc = prjTZXM.getTzmc();
			if (StringUtil.isStringEmptyOrNull(tzmc) || !tzmc.matches("地下[一二三四五六七]层")) {
				continue;
			}
			sysTZXMs.add(prjTZXM);
		}

		prjGctz.setTzxms(sysTZXMs);
	}

	/**
	 * Builds a standalone GCTZ describing the template choice; it is returned to the caller and
	 * not attached to the item. A Project gets null.
	 */
	public static GCTZ addTempTz(CostItem costItem) {
		if (costItem instanceof Project) {
			return null;
		}
		GCTZ gctz = new GCTZ();
		gctz.setName("指标模板");
		gctz.setFeeProjectType("指标模板");
		gctz.setTzxms(getTzxm(costItem));

		return gctz;
	}

	/**
	 * The single item holds the current template name as its value and the item id as tzsy.
	 * Caption and SpecListing get a tree picker, other items a single option list.
	 */
	private static List<TZXM> getTzxm(CostItem costItem) {
		List<TZXM> tzxms = new ArrayList<>();
		TZXM2018 tzxm = new TZXM2018();
		tzxms.add(tzxm);
		tzxm.setTzmc("指标模板");
		tzxm.setTzbm("指标模板");
		tzxm.setTznr(getTempName(costItem));
		tzxm.setTznrSplit(".");
		tzxm.setTzsy(costItem.getId());
		if ((costItem instanceof Caption) || (costItem instanceof SpecListing)) {
			tzxm.setWidgetType("POP_TREE");
		} else {
			tzxm.setWidgetType("SINGLE_OPTION");
		}

		List<String> tzTemps = getTZTemps(costItem);
		if (CollectionUtil.isEmpty(tzTemps)) {
			return tzxms;
		}
		List<String> allTZTemps = new ArrayList<>();
		// Names are split on the escaped comma and flattened, so templates "A,B" and "C" give the
		// options A, B, C. With no templates, options stay unset.
		for (String tzTemp : tzTemps) {
			String[] splitNames = tzTemp.split("\\"+SPLIT);
			allTZTemps.addAll(CollectionUtil.asList(splitNames));
		}
		tzxm.setOptions(allTZTemps);
		return tzxms;
	}

	/**
	 * Overload choice follows the static type. A Project-typed argument goes to the next method,
	 * which also walks unit projects; a CostItem-typed one updates only that node.
	 */
	public static void applySurveyToGCTZ(CostItem costItem) {
		if (costItem instanceof Project) {
			applyProSurveyToGCTZ((Project) costItem);
		} else if (costItem instanceof UnitProject) {
			applyUnitSurveyToGCTZ((UnitProject) costItem);
		}
	}

	public static void applySurveyToGCTZ(Project project) {
		if (project == null) {
			return;
		}
		applyProSurveyToGCTZ(project);

		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(unitProjects)) {
			return;
		}
		for (UnitProject unitProject : unitProjects) {
			applyUnitSurveyToGCTZ(unitProject);
		}
	}

	public static void applyProSurveyToGCTZ(Project project) {
		Survey survey = project.getSurvey();
		GCTZ gctz = project.getGctz();
		if (survey == null || gctz == null) {
			return;
		}
		setValueFromProjectSurvey(survey, gctz);
	}

	public static void applyUnitSurveyToGCTZ(UnitProject unitProject) {
		Survey survey = unitProject.getSurvey();
		GCTZ unitTZ = unitProject.getGctz();
		if (survey == null || unitTZ == null) {
			return;
		}
		setValueJZMJFromSurvey(survey, unitTZ);
	}

	/**
	 * Fills the location, then the preparer and checker fields, then the area, in that order.
	 */
	private static void setValueFromProjectSurvey(Survey survey, GCTZ prjGCTZ) {
		setAreaTZXM(survey, prjGCTZ);
		setBZRNFHR(survey, prjGCTZ);
		setPrjJJMJ(survey, prjGCTZ);
	}

	/**
	 * The survey's "总建筑面积" goes into both tznr and expr of the item found by matching "面积". An
	 * empty survey value leaves it unchanged.
	 */
	private static void setPrjJJMJ(Survey survey, GCTZ gctz) {
		TZXM jjmjTZXM = gctz.getTZXMByMatchName("面积");
		if (jjmjTZXM != null) {
			String jjmj = SurveyUtil.getSurveyItemValue(survey, "总建筑面积");
			if (StringUtil.isEmpty(jjmj)) {
				return;
			}
			jjmjTZXM.setTznr(jjmj);
			jjmjTZXM.setExpr(jjmj);
		}
	}

	/**
	 * The first option containing both the city and the county is chosen, and its dots are
	 * removed: "X.Y" is stored as "XY". If either survey value is empty, the second test resets
	 * matcher to false, so nothing is set.
	 */
	protected static void setAreaTZXM(Survey survey, GCTZ gctz) {
		TZXM2018 tzxm = (TZXM2018) gctz.getTZXMByName("工程所在地");
		if (tzxm == null) {
			return;
		}
		String city = StringUtil.getStringWhetherNull(SurveyUtil.getSurveyItemValue(survey, "地市"));
		String country = StringUtil.getStringWhetherNull(SurveyUtil.getSurveyItemValue(survey, "区县"));
		boolean matchCity = !StringUtil.isStringEmptyOrNull(city);
		boolean matchCountry = !StringUtil.isStringEmptyOrNull(country);
		List<OptionItem> options = tzxm.getOptionItems();
		if (CollectionUtil.isEmpty(options)) {
			return;
		}
		for (OptionItem optionItem : options) {
			boolean matcher = false;
			String option = optionItem.getName();
			if (StringUtil.isEmpty(option)) {
				continue;
			}
			if (matchCity && option.contains(city)) {
				matcher = true;
			}
			// Because of the else branch, a city match alone never survives; matcher ends true
			// only when the county also matches.
			if (matcher && matchCountry && option.contains(country)) {
				matcher = true;
			} else {
				matcher = false;
			}
			if(matcher) {
				tzxm.setTznr(option.replaceAll("\\.", ""));
				break;
			}
		}
	}

	/**
	 * Each target is looked up by the longer name first, then by the shorter one. A value is
	 * written only when both the target and the survey value exist, so empty survey entries never
	 * blank an existing value.
	 */
	protected static void setBZRNFHR(Survey survey, GCTZ commonGCTZ) {
		TZXM bzrTZXM = commonGCTZ.getTZXMByName("编制人员");
		bzrTZXM = bzrTZXM == null ? commonGCTZ.getTZXMByName("编制人") : bzrTZXM;

		TZXM fhrTZXM = commonGCTZ.getTZXMByName("复核人员");
		fhrTZXM = fhrTZXM == null ? commonGCTZ.getTZXMByName("复核人") : fhrTZXM;

		TZXM bzrNOTZXM = commonGCTZ.getTZXMByName("编制人员资格证书号");
		bzrNOTZXM = bzrNOTZXM == null ? commonGCTZ.getTZXMByName("编制人证书号") : bzrNOTZXM;

		TZXM fhrNOTZXM = commonGCTZ.getTZXMByName("复核人员资格证书号");
		fhrNOTZXM = fhrNOTZXM == null ? commonGCTZ.getTZXMByName("复核人证书号") : fhrNOTZXM;

		String bzr = SurveyUtil.getSurveyItemValue(survey, "编制人");
		if(bzrTZXM != null && !StringUtil.isEmpty(bzr)) {
			bzrTZXM.setTznr(bzr);
		}

		String fhr = SurveyUtil.getSurveyItemValue(survey, "复核人");
		if(fhrTZXM != null && !StringUtil.isEmpty(fhr)) {
			fhrTZXM.setTznr(fhr);
		}

		String bzr_no = SurveyUtil.getSurveyItemValue(survey, "编制人证书号");
		if(bzrNOTZXM != null && !StringUtil.isEmpty(bzr_no)) {
			bzrNOTZXM.setTznr(bzr_no);
		}

		String fhr_no = SurveyUtil.getSurveyItemValue(survey, "复核人证书号");
		if(fhrNOTZXM != null && !StringUtil.isEmpty(fhr_no)) {
			fhrNOTZXM.setTznr(fhr_no);
		}
	}

	/**
	 * Unit projects read "建筑面积" rather than the project's "总建筑面积"; expr and tznr are set to the
	 * same text.
	 */
	private static void setValueJZMJFromSurvey(Survey survey, GCTZ unitTZ) {
		String jzmj = SurveyUtil.getSurveyItemValue(survey, "建筑面积");
		if (StringUtil.isStringEmptyOrNull(jzmj)) {
			return;
		}
		TZXM matchTZXM = unitTZ.getTZXMByMatchName("面积");
		if (matchTZXM == null) {
			return;
		}
		matchTZXM.setExpr(jzmj);
		matchTZXM.setTznr(jzmj);
	}

	/**
	 * Collects the project GCTZ, then the unit project GCTZs, then either level-0 Captions or
	 * SpecListings depending on isUnitCost. Null GCTZs are skipped, and SubProject GCTZs are not
	 * gathered.
	 */
	public static List<GCTZ> collectAllTZS(Project project) {
		List<GCTZ> gctzs = new ArrayList<>();
		GCTZ gctz = project.getGctz();
		if (gctz != null) {
			gctzs.add(gctz);
		}

		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if (!CollectionUtil.isEmpty(unitProjects)) {
			for (UnitProject unitProject : unitProjects) {
				GCTZ unitGctz = unitProject.getGctz();
				if (unitGctz == null) {
					continue;
				}
				gctzs.add(unitGctz);
			}
		}

		if (project.isUnitCost()) {
			List<Caption> caps = project.getChildrenByClass(Caption.class);
			if (CollectionUtil.isEmpty(caps)) {
				return gctzs;
			}
			for (Caption caption : caps) {
				// Captions below level 0, and those owned by a StepCost, are not counted as
				// unit-cost sections.
				if (caption.getLevel() != 0 || (caption.getOwner() instanceof StepCost)) {
					continue;
				}
				GCTZ capGctz = caption.getGctz();
				if (capGctz == null) {
					continue;
				}

				gctzs.add(capGctz);
			}
		} else {
			List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
			if (CollectionUtil.isEmpty(specListings)) {
				return gctzs;
			}
			for (SpecListing specListing : specListings) {
				GCTZ specGctz = specListing.getGctz();
				if (specGctz == null) {
					continue;
				}
				gctzs.add(specGctz);
			}
		}

		return gctzs;
	}

	/**
	 * Filters collectAllTZS by feeProjectType using StringUtil.sameStr; an empty project gives an
	 * empty list, not null.
	 */
	public static List<GCTZ> getGCTZByType(String unitProjectType, Project project) {
		List<GCTZ> result = new ArrayList<>();
		List<GCTZ> gctzs = collectAllTZS(project);
		if (CollectionUtil.isEmpty(gctzs)) {
			return result;
		}
		for (GCTZ gctz : gctzs) {
			if (StringUtil.sameStr(unitProjectType, gctz.getFeeProjectType())) {
				result.add(gctz);
			}
		}
		return result;
	}

	/**
	 * A missing GCTZ is built once through YJBABuilder and read again; if it is still missing,
	 * nothing happens. The item's id is then written to the GCTZ and to every item it holds.
	 */
	public static void updateTZSY(CostItem costItem) {
		GCTZ gctz = getGCTZ(costItem);
		if (gctz == null) {
			YJBABuilder.buildCostItemGCTZ(costItem);
			gctz = getGCTZ(costItem);
		}
		if(gctz == null) {
			return;
		}
		gctz.setTzsy(costItem.getId());
		List<TZXM> tzxms = gctz.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)) {
			return;
		}
		for (TZXM tzxm : tzxms) {
			tzxm.setTzsy(costItem.getId());
		}
	}
}
