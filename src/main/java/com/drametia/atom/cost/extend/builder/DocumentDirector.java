/*
 * Creates a Project from a ProjectDataModel and grows the tree under it: sub projects, unit
 * projects and spec listings, each made by its builder and inserted at a given index.
 * createProject fills the material list, equipment list, condition set, UUID, material source
 * parameter and survey, and createNewProject adds price-info survey values on top. Spec listings
 * only get cost tables when their unit project already sits under a Project that has a CostQuota.
 * So the project, its cost quota and the unit must be in place before listings are added if those
 * tables are wanted.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest.MateDB;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

/** Builds the project tree: the project from its data model, and sub projects, unit projects and spec listings under it. */
public class DocumentDirector {

	/**
	 * One builder of each kind is reused for every call; the unit project builder also keeps the
	 * last unit project it built as its own state.
	 */
	private SubProjectBuilder subProjectBuilder = new SubProjectBuilder();
	private UnitProjectBuilder unitProjectBuilder = new UnitProjectBuilder();
	private SpecListingBuilder specListingBuilder = new SpecListingBuilder();

	public Project createProject(ProjectDataModel pdm, CostQuota costQuota) {
		Project project = new Project();
		project.setName(pdm.getName());
		project.setCode(pdm.getCode());
		// With a cost quota the project takes it; without one only the rule file name is recorded
		// as the quota name.
		if (costQuota != null) {
			project.setCostQuota(costQuota);
		} else {
			project.setCostQuotaName(pdm.getRuleFileName());
		}
		project.setCalcType(pdm.getCalcType());
		if (project.getMaterialList() == null) {
			MaterialList materialList = new MaterialList();
			project.setMaterialList(materialList);
			materialList.setOwner(project);
		}
		project.createEquipmentList();
		if (project.getCondSet() == null) {
			project.setCondSet(defCondSet(costQuota, Project.class.getSimpleName()));
		}
		// A null isUnitCost counts as false, which also writes 分部工程取费 into the survey below.
		boolean unitCost = Boolean.TRUE.equals(pdm.isUnitCost());
		project.setUnitCost(unitCost);
		// An existing UUID is kept; a random one is made only when none is set.
		if (project.getPrjUUID() == null) {
			project.setPrjUUID(UUID.randomUUID().toString());
		}
		MateDB mateDB = MateDB.fromName(pdm.getMateDBName());
		if (mateDB != null) {
			project.getProjectParam().setStringParam("materialSourceKey", mateDB.getKey());
		}
		// The survey falls back from the project's own, to the system ProjectSurvey.xml of the
		// quota name, to an empty Survey, so the values below always have a survey to go into.
		Survey survey = project.getSurvey();
		if (survey == null) {
			survey = SurveyUtil.getSystemSurvey("ProjectSurvey.xml", project.getCostQuotaName());
		}
		if (survey == null) {
			survey = new Survey();
		}
		project.setSurvey(survey);
		// Each data model field goes into the survey item of that name; setSurveyValue adds a
		// missing item only for a non-null value.
		SurveyUtil.setSurveyValue(survey, "工程名称", pdm.getName());
		SurveyUtil.setSurveyValue(survey, "工程编号", pdm.getCode());
		SurveyUtil.setSurveyValue(survey, "编制类型", pdm.getType());
		SurveyUtil.setSurveyValue(survey, "地市", pdm.getCity());
		SurveyUtil.setSurveyValue(survey, "区县", pdm.getCounty());
		SurveyUtil.setSurveyValue(survey, "计价方式", pdm.getCalcType());
		SurveyUtil.setSurveyValue(survey, "费用定额", pdm.getRuleFileName());
		SurveyUtil.setSurveyValue(survey, "材料库", pdm.getMateDBName());
		SurveyUtil.setSurveyValue(survey, "密码", pdm.getPassWord());
		SurveyUtil.setSurveyValue(survey, "取费层次", unitCost ? "单位工程取费" : "分部工程取费");
		// Only written when a creation date is present, in yyyy-MM-dd HH:mm:ss form.
		if (pdm.getCreateDate() != null) {
			SurveyUtil.setSurveyValue(survey, "创建时间", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pdm.getCreateDate()));
		}
		pdm.setNewCreate(true);
		return project;
	}

	/**
	 * Returns a clone of the quota's default condition set for the given class name, so edits on
	 * the project don't touch the quota's own set; with no quota or a failed clone, a new set
	 * named after code (for example "Project") is used.
	 */
	private static CondSet defCondSet(CostQuota costQuota, String code) {
		if (costQuota == null) {
			return new CondSet(code, code);
		}
		try {
			return costQuota.getDefCondSet(code).clone();
		} catch (CloneNotSupportedException e) {
			return new CondSet(code, code);
		}
	}

	/**
	 * Same as createProject, plus the 综合价信息价 and 机械台班信息价 survey values, which createProject leaves
	 * unset.
	 */
	public Project createNewProject(ProjectDataModel pdm, CostQuota costQuota) {
		Project project = createProject(pdm, costQuota);
		SurveyUtil.setSurveyValue(project.getSurvey(), "综合价信息价", pdm.getMonFileName());
		SurveyUtil.setSurveyValue(project.getSurvey(), "机械台班信息价", pdm.getJxtb());
		return project;
	}

	/**
	 * The sub project's survey is looked up by the project's cost quota name.
	 */
	public SubProject addSubProject(Project project, String name, int index) {
		SubProject subProject = subProjectBuilder.build(name, project.getCostQuotaName());
		project.insert(index, subProject);
		return subProject;
	}

	/**
	 * Adds a unit project without spec listings; its survey is the one given, or else the system
	 * one for the quota name found through the sub project's root.
	 */
	public UnitProject addUnitProjectWithNoSpec(SubProject subProject, String name, String type, String code,
			Survey survey, int index) {
		UnitProject unitProject = unitProjectBuilder.build(name, type, code, survey, CostQuotaUtil.getCostQuotaName(subProject));
		subProject.insert(index, unitProject);
		return unitProject;
	}

	public UnitProject addUnitProject(SubProject subProject, String name, String type, String code, Survey survey,
			int index, List<String> specNames, String costTabScheme) {
		// The scheme is set before any listing is added, so assembleCostTabs sees it for every
		// listing.
		UnitProject unitProject = addUnitProjectWithNoSpec(subProject, name, type, code, survey, index);
		unitProject.setCostTabSchemeName(costTabScheme);
		if (specNames != null) {
			for (String specName : specNames) {
				addSpecListing(unitProject, specName, -1);
			}
		}
		return unitProject;
	}

	/**
	 * Builds the listing with a caption row and inserts it before assembling, so it is already
	 * part of the tree when its cost tables are assembled.
	 */
	public SpecListing addSpecListing(UnitProject unitProject, String name, int index) {
		SpecListing specListing = specListingBuilder.build(name, true, CostQuotaUtil.getCostQuotaName(unitProject));
		unitProject.insert(index, specListing);
		assembleCostTabs(unitProject, specListing);
		return specListing;
	}

	/**
	 * Same as addSpecListing, but without the level-0 caption inside the listings group.
	 */
	public SpecListing addSpecListingWithNoCaption(UnitProject unitProject, String name, int index) {
		SpecListing specListing = specListingBuilder.build(name, false, CostQuotaUtil.getCostQuotaName(unitProject));
		unitProject.insert(index, specListing);
		assembleCostTabs(unitProject, specListing);
		return specListing;
	}

	/** Gives the spec listing and its measures the cost tables of the project's cost quota (by the unit's scheme). */
	private void assembleCostTabs(UnitProject unitProject, SpecListing specListing) {
		// Returns without adding tables when the unit is not under a Project or that project has
		// no cost quota.
		IBaseItem root = unitProject.getRoot();
		CostQuota costQuota = root instanceof Project ? ((Project) root).getCostQuota() : null;
		if (costQuota == null) {
			return;
		}
		String scheme = unitProject.getCostTabSchemeName();
		CostTabAssembler.assemble(specListing, costQuota, scheme);
		// The measures child is looked up by the name "CS"; it gets tables with the same scheme
		// only if it is a StepCost.
		IScript cs = specListing.getObjectByName("CS");
		if (cs instanceof StepCost) {
			CostTabAssembler.assemble((StepCost) cs, costQuota, scheme);
		}
	}
}
