/*
 * Builds a UnitProject under the SubProject held in the unmarshalling context from one XStream
 * element, and it only reads: marshal writes nothing. unmarshal first reads the unit's name, type
 * and area and creates the unit through a DocumentDirector. It then walks the child nodes: survey
 * data, listing groups (entity list as FX, technical measures as CS) and condition values. Listing
 * groups go either into one spec listing per specialty node or, for unit-cost subprojects, into a
 * single spec listing with one caption per specialty. Each ITEM is handed to the Listing converter
 * with its parent placed in the context.
 */
package com.drametia.mole.sl.convert;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * UnitProject的解析
 * 
 */
public class SLUnitProjectConverter implements Converter {

	private static final String VALUE = "VALUE";
	private static final String CONDS_ITEM = "CONDSITEM";
	private static final String TOTAL_BUILD_AREA = "总建筑面积";
	private static final String AREA = "AREA";
	private static final String SPEC_ENG = "SPECENG";
	private static final String ITEM = "ITEM";
	private static final String LST_CONDS = "LSTCONDS";
	private static final String TECH_MEASURE_COST = "TECHMEASURECOST";
	private static final String ENTITY_LIST = "ENTITYLIST";
	private static final String UP_SURVEY = "UPSURVEY";
	private static final String NAME = "NAME";
	private static final String UNIT_ENG_TYPE = "UNITENGTYPE";
	/**
	 * Same text as AREA: AREA is matched against child node names inside the survey node, while
	 * UNIT_AREA is read from the unit element itself.
	 */
	private static final String UNIT_AREA = "AREA";

	public static final String DEFAULT_UNIT_TYPE = "土建";

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
	}

	/**
	 * Precondition: the parent converter must have stored the SubProject under the context key
	 * "subproject", and its owner must be a Project.
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {

		// 从父层中，获取上层级对象
		SubProject subProject = (SubProject) context.get("subproject");
		String name = ConvertUtil.readString(reader, NAME);
		String type = ConvertUtil.readString(reader, UNIT_ENG_TYPE);
		String area = ConvertUtil.readString(reader, UNIT_AREA);

		// 单位工程类别没有，默认为土建
		if (StringUtil.isStringEmptyOrNull(type))
			type = DEFAULT_UNIT_TYPE;

		// 按定额转换单位工程类别
		Project project = (Project) subProject.getOwner();
		// An empty type is defaulted first and then converted, so the default is also mapped to
		// the project's cost quota.
		type = CostQuotaUtil.convertUnitType(type, project.getCostQuota());

		DocumentDirector director = new DocumentDirector();
		// The unit starts with no spec listings; they are added either just below for unit-cost
		// subprojects or per SPECENG node in readPartOfSpecListing.
		UnitProject unitProject = director.addUnitProjectWithNoSpec(subProject,
				name, type, null, null, -1);

		// 设置单位面积
		Survey survey = unitProject.getSurvey();
		// The unit element's own area goes to the building-area item; an AREA child under UPSURVEY
		// later writes to the separate total-building-area item.
		ConvertUtil.setSurveyItemValue(survey, "建筑面积", area);

		// 单位工程费用时，直接增加一个专业清单
		SpecListing specListing = null;
		// specListing stays null otherwise, and readPartOfGroup uses that null to choose
		// per-specialty parsing.
		if (CostItemUtil.isUnitCost(subProject))
			specListing = director.addSpecListingWithNoCaption(unitProject, name,
					-1);

		while (reader.hasMoreChildren()) {
			reader.moveDown();

			// Upper-casing makes matching case-insensitive; unmatched children are skipped.
			String nodeName = reader.getNodeName().toUpperCase();

			if (UP_SURVEY.equals(nodeName))
				readSurvey(reader, context, unitProject);
			else if (ENTITY_LIST.equals(nodeName))
				readPartOfGroup(reader, context, unitProject, director,
						"FX", specListing);
			else if (TECH_MEASURE_COST.equals(nodeName))
				readPartOfGroup(reader, context, unitProject, director,
						"CS", specListing);
			else if (LST_CONDS.equals(nodeName))
				readConds(reader, context, unitProject);

			// Each moveDown must be paired with moveUp so the reader returns to the unit element
			// before the next child.
			reader.moveUp();
		}

		return unitProject;
	}

	/**
	 * 解析一个Group
	 * 
	 * @param reader
	 */
	private void readPartOfGroup(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitProject,
			DocumentDirector director, String buss, SpecListing specListing) {

		// 没有专业清单时按专业逐个解析，否则在已有专业清单下增加章
		if (specListing == null)
			readPartOfSpecListing(reader, context, unitProject, director, buss);
		else
			readPartOfCaption(reader, context, specListing, buss);

	}

	/**
	 * 单位工程费用在解析时，需要增加【类别】
	 * 
	 * @param reader
	 * @param context
	 * @param specListing
	 * @param buss
	 */
	private void readPartOfCaption(HierarchicalStreamReader reader,
			UnmarshallingContext context, SpecListing specListing, String buss) {

		// For each SPECENG node, a level-0 caption is added to the FX or CS item of the single
		// spec listing, and the node's ITEMs are then added to that same item after the caption,
		// not inside it.
		while (reader.hasMoreChildren()) {
			reader.moveDown();

			if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
				addCaption(reader, (CostItem) specListing.getObjectByName(buss));
				readListings(reader, context, (BaseItem) specListing
						.getObjectByName(buss));
			}

			reader.moveUp();
		}
	}

	/**
	 * The caption takes NAME and CODE from the current SPECENG node.
	 */
	private void addCaption(HierarchicalStreamReader reader, CostItem costItem) {
		Caption caption = new Caption();
		caption.setLevel(0);
		caption.setName(ConvertUtil.readString(reader, NAME));
		caption.setCode(ConvertUtil.readString(reader, "CODE"));

		costItem.add(caption);
	}

	/**
	 * 解析SpecListing（FX、CS），父节点是Group节点
	 * 
	 * @param reader
	 * @param context
	 * @param unitProject
	 * @param director
	 */
	private void readPartOfSpecListing(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitProject,
			DocumentDirector director, String name) {

		// nodeNumber is the 1-based position of the SPECENG node within this group.
		int nodeNumber = 0;
		while (reader.hasMoreChildren()) {
			reader.moveDown();

			if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
				nodeNumber += 1;

				SpecListing specListing = null;
				// An existing spec listing at the same position is reused, else one is created.
				// For example, an ENTITYLIST with two SPECENG nodes on an empty unit creates
				// listings 1 and 2. A following TECHMEASURECOST with two nodes finds subSize 2 and
				// reuses items 0 and 1, so CS listings pair with FX listings by order.
				if (unitProject.subSize() < nodeNumber)
					specListing = director.addSpecListing(unitProject, ConvertUtil
							.readString(reader, NAME), -1);
				else
					specListing = (SpecListing) unitProject.getItem(nodeNumber - 1);

				// 开始读取清单项
				if (specListing != null)
					readListings(reader, context, (BaseItem) specListing
							.getObjectByName(name));
			}

			reader.moveUp();
		}

	}

	/**
	 * 读取同名的Listing
	 * 
	 * @param reader
	 * @param context
	 * @param parent
	 */
	private void readListings(HierarchicalStreamReader reader,
			UnmarshallingContext context, BaseItem parent) {
		// With no parent, the children are not visited; the caller's moveUp still closes the group
		// node.
		if (parent == null)
			return;

		while (reader.hasMoreChildren()) {
			reader.moveDown();

			if (ITEM.equals(reader.getNodeName().toUpperCase())) {
				// The parent goes into the context under the key FX for every ITEM, even in a CS
				// group, and is placed right before each conversion.
				context.put("FX", parent);
				context.convertAnother(parent, Listing.class);
			}

			reader.moveUp();
		}
	}

	private void readSurvey(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitProject) {

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Only AREA children are used; the value is stored as the total building area.
			if (AREA.equals(reader.getNodeName().toUpperCase())) {
				ConvertUtil.setSurveyItemValue(unitProject.getSurvey(),
						TOTAL_BUILD_AREA, reader.getValue());
			}
			reader.moveUp();
		}
	}

	/**
	 * 条件数据的解析
	 * 
	 * @param reader
	 * @param context
	 * @param unitProject
	 */
	private void readConds(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitProject) {
		CondSet cs = unitProject.getCondSet();
		Project project = (Project) unitProject.getRoot();
		// Conditions are looked up in the unit's own set first, then in the project's set; a name
		// found in neither is ignored.
		CondSet allcs = project.getCondSet();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (CONDS_ITEM.equals(reader.getNodeName().toUpperCase())) {
				String name = ConvertUtil.readString(reader, NAME);

				boolean flag = setCond(cs, name, project, unitProject, reader);
				if (!flag)
					setCond(allcs, name, project, unitProject, reader);
			}
			reader.moveUp();
		}

	}

	private boolean setCond(CondSet cs, String name, Project project,
			UnitProject unit, HierarchicalStreamReader reader) {
		boolean result = false;

		// Returns true only when the name exists in this set; the value comes from the VALUE of
		// the current CONDSITEM node.
		int index = cs.indexOfName(name);
		if (index >= 0) {
			String value = ConvertUtil.readString(reader, VALUE);

			// 按定额转换单位工程类别
			if (StringUtil.sameStr(name, "单位工程类别"))
				value = CostQuotaUtil.convertUnitType(value, project
						.getCostQuota());
			cs.getCond(index).setValue(value);

			// 16定额时，根据单位工程子类别设置单位工程类型
			if ("单位工程子类别".equals(name)
					&& CostQuotaUtil.is16CostQuota(project.getCostQuotaName()))
				CostQuotaUtil.set16UnitProjectType(unit, project);

			result = true;
		}

		return result;
	}

	@Override
	public boolean canConvert(Class type) {
		// Only the exact UnitProject class matches, not subclasses.
		if (UnitProject.class == type)
			return true;

		return false;
	}

}
