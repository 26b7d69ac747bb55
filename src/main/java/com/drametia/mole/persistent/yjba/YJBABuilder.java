/*
 * Every template comes from the GCTZ manager of the XML2017 v2.0 type, and every result carries
 * that manager's version. Project features merge the item lists of three templates, with each item
 * tagged with the level it came from. Unit, spec-listing and caption features each take one
 * template found by name, falling back to empty features of their level. Those four builds replace
 * the node's features on every call, whereas sub-project features are made once and then reused
 * from the project's map.
 */
package com.drametia.mole.persistent.yjba;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.trans.util.XML_TYPE;

import java.util.List;
import java.util.Map;

/**
 * Builds the project features (工程特征, 业绩备案) of a tree node from the system templates of the 2.0
 * guide: the project gets the project, sub-project and common unit items; a unit project, spec
 * listing or caption gets the template its template name (or unit type) names; a sub project keeps
 * its features in the project's map by id. Every item is stamped with the node's id.
 */
public class YJBABuilder {
	private static final String TYPE_PROJECT = "工程";
	private static final String TYPE_SUBPROJECT = "单项工程";
	private static final String TYPE_UNITPROJECT = "单位工程";
	private static final String TYPE_PART = "分部";
	private static final String COMMON_UNIT_NAME = "通用";

	/**
	 * The manager is looked up again on each use rather than held in a field.
	 */
	private static GCTZManager getManager() {
		return GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v2_0);
	}

	public static void buildProjectGCTZ(Project project) {
		GCTZManager manager = getManager();
		GCTZ gctz = new GCTZ(TYPE_PROJECT);
		gctz.setVersion(manager.getVersion());
		// The project template supplies the name. When it is missing, the level name is used and
		// no project items are added.
		GCTZ prjTZ = manager.getCloneGCTZbyType(TYPE_PROJECT);
		gctz.setName(prjTZ == null ? TYPE_PROJECT : prjTZ.getName());
		// Items from the three templates are appended in this order: project, sub project, common
		// unit. Each is tagged with its second project type so the levels stay distinguishable in
		// one list.
		addItems(gctz, prjTZ, GCTZSecondProjectType.PROJECT);
		addItems(gctz, manager.getCloneGCTZbyType(TYPE_SUBPROJECT), GCTZSecondProjectType.SUBPROJECT);
		addItems(gctz, manager.getCloneGCTZbyType(TYPE_UNITPROJECT, COMMON_UNIT_NAME), GCTZSecondProjectType.COMMON_UNIT);
		stamp(gctz, project);
		project.setGctz(gctz);
	}

	/** The features of the sub project, made from the sub-project template on first use. */
	public static GCTZ getSubProjectGCTZ(SubProject subProject) {
		// A sub project whose root is not a Project has nowhere to keep features, so it gets null.
		if (!(subProject.getRoot() instanceof Project)) {
			return null;
		}
		Map<Long, GCTZ> gctzMap = ((Project) subProject.getRoot()).getGctzMap();
		// Features are keyed by the sub project's id. A hit returns the stored features unchanged,
		// so later template changes do not reach it.
		GCTZ gctz = gctzMap.get(subProject.getId());
		if (gctz == null) {
			gctz = fromTemplate(getManager().getCloneGCTZbyType(TYPE_SUBPROJECT), TYPE_SUBPROJECT);
			stamp(gctz, subProject);
			gctzMap.put(subProject.getId(), gctz);
		}
		return gctz;
	}

	public static void buildUnitProjectGCTZ(UnitProject unitProject) {
		GCTZManager manager = getManager();
		GCTZ template = null;
		// Lookup order is the template name, then the unit project type, then the plain
		// unit-project template, then empty features. For example, a blank template name and a
		// type with no matching template end on the plain unit-project template.
		if (!isEmpty(unitProject.getZbTempName())) {
			template = manager.getCloneGCTZbyMatchName(TYPE_UNITPROJECT, unitProject.getZbTempName());
		}
		if (template == null && !isEmpty(unitProject.getUnitProjectType())) {
			template = manager.getCloneGCTZbyMatchName(TYPE_UNITPROJECT, unitProject.getUnitProjectType());
		}
		if (template == null) {
			template = manager.getCloneGCTZbyType(TYPE_UNITPROJECT);
		}
		GCTZ gctz = fromTemplate(template, TYPE_UNITPROJECT);
		stamp(gctz, unitProject);
		unitProject.setGctz(gctz);
	}

	public static void buildSpecListingGCTZ(SpecListing specListing) {
		GCTZ gctz = buildPartGCTZ(specListing.getZbTempName());
		// Stamping after building makes the features and all their items carry the listing's id.
		stamp(gctz, specListing);
		specListing.setGctz(gctz);
	}

	public static void buildCaptionGCTZ(Caption caption) {
		GCTZ gctz = buildPartGCTZ(caption.getZbTempName());
		stamp(gctz, caption);
		caption.setGctz(gctz);
	}

	/** Builds the features of any node that has them. */
	public static void buildCostItemGCTZ(CostItem costItem) {
		if (costItem instanceof Project) {
			buildProjectGCTZ((Project) costItem);
		} else if (costItem instanceof SubProject) {
			// For a sub project, features are only created when absent and existing ones are kept,
			// unlike the other node types, which are rebuilt. Cost items of any other type are
			// ignored.
			getSubProjectGCTZ((SubProject) costItem);
		} else if (costItem instanceof UnitProject) {
			buildUnitProjectGCTZ((UnitProject) costItem);
		} else if (costItem instanceof SpecListing) {
			buildSpecListingGCTZ((SpecListing) costItem);
		} else if (costItem instanceof Caption) {
			buildCaptionGCTZ((Caption) costItem);
		}
	}

	/** Makes the current features those of the template: its name, type, version and (copied) items. */
	public static void syscGCTZ(GCTZ curGCTZ, GCTZ sysGCTZ) {
		curGCTZ.setName(sysGCTZ.getName());
		curGCTZ.setFeeProjectType(sysGCTZ.getFeeProjectType());
		// A template without a version takes the manager's current version.
		curGCTZ.setVersion(sysGCTZ.getVersion() != null ? sysGCTZ.getVersion() : getManager().getVersion());
		// Existing items are discarded. The copies are re-stamped with the current features' tzsy
		// so they belong to this node rather than to the template's.
		curGCTZ.getTzxms().clear();
		for (TZXM tzxm : sysGCTZ.getTzxms()) {
			TZXM copy;
			try {
				copy = tzxm.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
			copy.setTzsy(curGCTZ.getTzsy());
			curGCTZ.getTzxms().add(copy);
		}
	}

	private static GCTZ buildPartGCTZ(String tempName) {
		// A blank name skips the lookup, and both a blank name and no match give empty features of
		// the part level.
		GCTZ template = isEmpty(tempName) ? null : getManager().getCloneGCTZbyMatchName(TYPE_PART, tempName);
		return fromTemplate(template, TYPE_PART);
	}

	/** The template itself (already a copy) with the current version, or empty features of the type. */
	private static GCTZ fromTemplate(GCTZ template, String type) {
		GCTZ gctz = template == null ? new GCTZ(type) : template;
		// The fee project type defaults to the level name. The version is overwritten even when
		// the template already has one.
		if (gctz.getFeeProjectType() == null) {
			gctz.setFeeProjectType(type);
		}
		gctz.setVersion(getManager().getVersion());
		return gctz;
	}

	private static void addItems(GCTZ gctz, GCTZ template, GCTZSecondProjectType secType) {
		if (template == null) {
			return;
		}
		List<TZXM> tzxms = template.getTzxms();
		for (TZXM tzxm : tzxms) {
			// The template's own item objects are tagged and moved into the target, not copied, so
			// they stay shared with the template object passed in.
			tzxm.setSecType(secType);
			gctz.getTzxms().add(tzxm);
		}
	}

	private static void stamp(GCTZ gctz, CostItem costItem) {
		// tzsy links the features and each item to the node through its id.
		gctz.setTzsy(costItem.getId());
		for (TZXM tzxm : gctz.getTzxms()) {
			tzxm.setTzsy(costItem.getId());
		}
	}

	private static boolean isEmpty(String text) {
		// Whitespace-only text counts as empty.
		return text == null || text.trim().length() == 0;
	}
}
