/*
 * Turns one unit-project XML node into a UnitProject and fills it with its sections. build reads
 * the unit name and picks a specialty: the first configured unit type, then the G2P_ZYLB rule
 * option, then a fixed default if the result is blank or not supported by the project's cost
 * quota. It then sets the template name and cost table scheme. readNextInfo walks the FBFX and
 * CSXM children and hands each group node to XStream. List-based units convert groups as Caption;
 * other units convert them as GrpListing or StepCost, sharing stepindex on the project controller.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidUnitProConverterV1_0 extends BidBaseConverter {

	public BidUnitProConverterV1_0(ConvertConfig config) {
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return super.unmarshal(reader, context);
	}

	@Override
	protected Object build(HierarchicalStreamReader reader) {
		String name = this.readStrValue(reader,"DWGCMC");

		String zylbValue = "";
		List<String> unitTypes = config.getUnitTypes();
		if(!CollectionUtil.isEmpty(unitTypes)) {
			// Takes the first configured unit type as the candidate specialty, keeping it empty if
			// that entry is blank, and removes the entry from the list returned by getUnitTypes
			// even when it was blank.
			String readUnitType = unitTypes.get(0);
			if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
				zylbValue = readUnitType;
			}
			unitTypes.remove(0);
		}
		// The G2P_ZYLB entry of the project's guid rule options is applied before the blank check
		// below.
		zylbValue = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),"G2P_ZYLB",zylbValue);
		if (StringUtil.isStringEmptyOrNull(zylbValue)) {
			zylbValue = "土建";
		}
		Project project = BidProjectHelper.bidprojectCtrl.getProject();
		List<String> supportUnits =	CostQuotaVerManager.getUnitProject(project.getCostQuotaName());
		// An empty support list also forces the default, so a candidate A checked against supports
		// [B, C], or against an empty list, becomes the fixed default specialty.
		if(CollectionUtil.isEmpty(supportUnits) || !supportUnits.contains(zylbValue)) {
			zylbValue = "土建";
		}
		// The unit is created and registered through the shared project controller, not built
		// locally.
		UnitProject unit = BidProjectHelper.bidprojectCtrl.addUnitProject(name,zylbValue);

		String zbmbmc = this.readStrValue(reader,"ZBMBMC");
		// A blank ZBMBMC falls back to the unit name as the template name.
		zbmbmc = StringUtil.isStringEmptyOrNull(zbmbmc)?name:zbmbmc;
		// A matching system template is applied through changeTZTemp; without a match only the
		// name is stored on the unit.
		GCTZ findSysGCTZ = YJBAHelper.findSysGCTZ(unit,zbmbmc);
		if(findSysGCTZ!=null) {
			YJBAHelper.changeTZTemp(unit,findSysGCTZ.getName());
		} else{
			unit.setZbTempName(zbmbmc);
		}
		String scheme = this.readStrValue(reader,"SCHEMENAME");
		// 没有 不处理
		if(StringUtil.isStringEmptyOrNull(scheme)) {
			return unit;
		}
		unit.setCostTabSchemeName(scheme);

		return unit;
	}

	@Override
	protected void readNextInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Object obj) {
		if (obj == null) {
			return;
		}
		UnitProject unit = (UnitProject) obj;

		// Must run before the children are read, so list units find SPECLISTING_PROJECT in the
		// context and other units start measure numbering from zero.
		initRead(context,unit);

		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("FBFX".equals(nodeName)) {
				readFBFX(reader, context, unit);
			} else if ("CSXM".equals(nodeName)) {
				readCSXM(reader, context, unit);

			}
			// Every child, handled or not, is closed with moveUp, which keeps the reader on the
			// parent's level.
			reader.moveUp();
		}

	}


	/**
	* 清单工程：放入专业清单；否则：重置措施项序号
	*/
	private void initRead(UnmarshallingContext context,UnitProject unitproject){
		if (CostItemUtil.isUnitCost(unitproject)) {
			context.put("SPECLISTING_PROJECT", BidProjectHelper.bidprojectCtrl.getSpecListing(unitproject));
		}else{
			BidProjectHelper.bidprojectCtrl.stepindex = 0;
		}
	}

	/*
	 * 分部分项
	 */
	private void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
		// Non-list units convert each FBGC child as a GrpListing; list units take the Caption path
		// below.
		if (!CostItemUtil.isUnitCost(unitproject)) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("FBGC".equals(nodeName)) {
					context.convertAnother(unitproject, GrpListing.class);
				}
				reader.moveUp();
			}
		} else {
			//清单
			this.readFBFXForUnitCost(reader, context, unitproject);
		}

	}

	private void readFBFXForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context,
										UnitProject unitproject) {
		// BUSINESS_TYPE is overwritten with CS by readCSXMForUnitCost, so the key holds the
		// section currently being read.
		context.put("BUSINESS_TYPE", "FX");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("FBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}
			reader.moveUp();
		}
	}

	private void readCSXM(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
		// 机电设备暂不处理
		if(StringUtil.sameStr("BRT机电设备维保方案",unitproject.getCostTabSchemeName())) {
			return;
		}
		if (!CostItemUtil.isUnitCost(unitproject)) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("CSFBGC".equals(nodeName)) {
					context.convertAnother(unitproject, StepCost.class);
					// stepindex counts converted CSFBGC nodes from the zero set in initRead, so
					// the third group sees 2 while it converts.
					BidProjectHelper.bidprojectCtrl.stepindex ++;
				}
				reader.moveUp();
			}
		} else {
			//清单
			this.readCSXMForUnitCost(reader, context, unitproject);
		}

	}

	private void readCSXMForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context,
										UnitProject unitproject) {
		context.put("BUSINESS_TYPE", "CS");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("CSFBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}
			reader.moveUp();
		}
	}

	@Override
	public boolean canConvert(Class type) {
		// Only the exact UnitProject class matches; subclasses are not handled here.
		return UnitProject.class.equals(type);
	}

}
