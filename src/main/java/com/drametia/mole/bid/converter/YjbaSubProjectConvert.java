/*
 * Writes one sub project as a DXGC node restricted to the unit projects whose ZYLB matches the
 * configured export category. marshal stores that filtered list in unitProjects before handing
 * over to the parent converter. The overrides here that read unitProjects (getExportUnitProjects,
 * getExportSBF and wrieDXGCFYMX) use the list from the latest marshal call. writeDWGCF writes one
 * FYXM fee row per unit project in the list it is given, with amounts taken from either the FBJ
 * values or the bid totals.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class YjbaSubProjectConvert extends BidSubProjectConverter {
	private List<BaseItem> unitProjects;

	public YjbaSubProjectConvert(ConvertConfig config) {
		super(config);
	}

	@Override
	protected List<BaseItem> getExportUnitProjects(SubProject subproject) {
		return unitProjects;
	}

	@Override
	protected double getExportSBF(SubProject subproject) {
		List<BaseItem> unitProject = getExportUnitProjects(subproject);

		double sbf = 0;
		for (BaseItem baseItem : unitProject) {
			// The cast holds because getUnitProjects keeps only UnitProject entries.
			sbf += getAllSBF((UnitProject) baseItem);
		}
		return sbf;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// This must run before super.marshal; otherwise the overrides that read unitProjects would
		// see the previous sub project's list, or null.
		unitProjects = getUnitProjects((SubProject)source,config);
		super.marshal(source, writer, context);
	}

	/**
	 * 浙江扩展: 根据导出的专业类别获取所有子单位子项
	 * 
	 * @return 所给专业对应的单位工程
	 */
	public static List<BaseItem> getUnitProjects(SubProject sub,
			ConvertConfig config) {
		List<BaseItem> result = new ArrayList<BaseItem>();

		// 当前单项工程下无子项时直接返回
		if (!sub.hasChildren()) {
			return result;
		}

		for (BaseItem bItem : sub.getChildren()) {
			if (!(bItem instanceof UnitProject)) {
				continue;
			}
			UnitProject unit = (UnitProject) bItem;
			// 找到子单位对应当前所给专业
			String uZylb = getZYLB(unit, config);
			// Children that are not unit projects are dropped, and the category comparison ignores
			// case.
			if (StringUtil.sameStrIgnoreCase(config.getExptZylb(), uZylb)) {
				result.add(bItem);
			}
		}

		return result;
	}

	@Override
	protected void wrieDXGCFYMX(HierarchicalStreamWriter writer,
			SubProject subproject, int dec) {
		// XH is the sub project's position among its owner's children plus one, so the first sub
		// project is numbered 1.
		writerStr(writer, "XH", String.valueOf(((BaseItem) subproject.getOwner())
				.indexOf(subproject) + 1));
		writerStr(writer, "DXGCMC", subproject.getName());

		IProjectParam projectParam = ((Project) subproject.getRoot()).getProjectParam();
		List<Double> exportValues = null;
		if (config.isExportFBJ()) {
			// The sums run over the already filtered unitProjects, and the category check inside
			// them repeats the same filter with the same config, so every entry counts.
			exportValues = getExportFBJValues(unitProjects, projectParam,
					config.getExptZylb());
		} else {
			exportValues = getExportValues(unitProjects, projectParam,
					config.getExptZylb());
		}
		writerDec(writer, "JE", exportValues.get(0), dec);
		writerDec(writer, "AQWMF", exportValues.get(1), 0);
		writerDec(writer, "GF", exportValues.get(2), 0);
	}

	/**
	 * Same sums as the project converter: each unit's total is rounded to its Total precision, GF
	 * and AQWMF are added unrounded, and the result is [total, AQWMF, GF], or three zeros for an
	 * empty list.
	 */
	public List<Double> getExportValues(List<BaseItem> unitProjects,
			IProjectParam projectParam, String zylb) {
		if (CollectionUtil.isEmpty(unitProjects)) {
			return CollectionUtil.createList(0d, 0d, 0d);
		}

		double total = 0d;
		double aqwmf = 0d;
		double gf = 0d;
		for (BaseItem bItem : unitProjects) {
			if (!(bItem instanceof UnitProject)) {
				continue;
			}
			UnitProject unit = (UnitProject) bItem;
			String uZylb = getZYLB(unit, config);
			if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
				int totalDec = projectParam.getPrecision(unit, "Total");
				total += FuncMath.roundFloatTo(
						CostItemUtil.getBidCostItemTotal(unit), totalDec);
				gf += CostItemUtil.getBidCostItemGFTotal(unit);
				aqwmf += getAQWMF(unit);
			}
		}
		return CollectionUtil.createList(total, aqwmf, gf);
	}

	/**
	 * Same as getExportValues, except that JE comes from each unit's FBJHJ result value, and GF
	 * and AQWMF come from the FBJ helpers.
	 */
	public List<Double> getExportFBJValues(List<BaseItem> unitProjects,
			IProjectParam projectParam, String zylb) {
		if (CollectionUtil.isEmpty(unitProjects)) {
			return CollectionUtil.createList(0d, 0d, 0d);
		}

		double total = 0d;
		double aqwmf = 0d;
		double gf = 0d;
		for (BaseItem bItem : unitProjects) {
			if (!(bItem instanceof UnitProject)) {
				continue;
			}
			UnitProject unit = (UnitProject) bItem;
			String uZylb = getZYLB(unit, config);
			if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
				int totalDec = projectParam.getPrecision(unit, "Total");
				total += FuncMath.roundFloatTo(
						ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()),
						totalDec);
				gf += getFBJGF(unit);
				aqwmf += getFBJAQWMF(unit);
			}
		}
		return CollectionUtil.createList(total, aqwmf, gf);
	}

	@Override
	protected void writeDWGCF(HierarchicalStreamWriter writer, SubProject subproject,
			List<BaseItem> items) {
		Project project = (Project)subproject.getRoot();
		// The precision is taken once from a fresh UnitProject, so every row uses that one value
		// rather than each unit's own Total precision.
		int totalDec=project.getProjectParam().getPrecision(new UnitProject(), "Total");
		writer.startNode("DXGCF");
		for (int i = 0; i <= items.size() - 1; i++) {
			UnitProject unitproject = (UnitProject) items.get(i);
			writer.startNode("FYXM");
			writerStr(writer, "XH", String.valueOf(i + 1));
			writerStr(writer, "XMMC", unitproject.getName());
			writerStr(writer, "FL", "0");
			
			if (config.isExportFBJ()) {
				writerDec(writer, "JE", ValueSetUtil.getValue("FBJHJ", unitproject.getResultValueSet()), totalDec);
				writerStr(writer, "JSBF", "");
				writerDec(writer, "AQWMF", getFBJAQWMF(unitproject),totalDec);
				writerDec(writer, "GF", getFBJGF(unitproject),totalDec);
			} else {
				double sbfhj = getAllSBF(unitproject);
				// 金额默认包含设备费
				double totalWithoutSBF = FuncMath.roundFloatTo(
						CostItemUtil.getBidCostItemTotal(unitproject),
						totalDec);
				// 2016 之前的格式且不导出设备费时，金额扣除设备费
				if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()
						&& !config.isExportSBF()) {
					totalWithoutSBF = FuncMath.roundFloatTo(
							CostItemUtil.getBidCostItemTotal(unitproject)
									- sbfhj, totalDec);
				}
				
				writerDec(writer, "JE", totalWithoutSBF, totalDec);
				writerStr(writer, "JSBF", "");
				writerDec(writer, "AQWMF", getAQWMF(unitproject), totalDec);
				// In this branch GF is the unit's GFHJ value, not the bid GF total used in the
				// summaries.
				writerDec(writer, "GF", unitproject.getValueByName("GFHJ"), totalDec);
			}
			writer.endNode();
		}
		writer.endNode();		
	}

	/**
	 * Looks up the unit's 单位工程类别 condition in the P2G_ZYLB option of the guide rule options for
	 * this config.
	 */
	public static String getZYLB(UnitProject unit, ConvertConfig config) {
		return BidConverterUtil.getOptionValue(
				BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB", unit
						.getCondSet().getCondValue("单位工程类别"));
	}
}
