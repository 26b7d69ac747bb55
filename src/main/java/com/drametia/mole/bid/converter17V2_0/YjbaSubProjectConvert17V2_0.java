/*
 * Writes one cost summary row per single-item project for Yjba. The row holds the project's
 * 1-based position under its owner, its name and template name, the summed JE and AQWMF of its
 * exported unit projects, and its TZSY. config.isExportFBJ chooses whether the sums use each
 * unit's bid cost total or its FBJHJ result value.
 */
package com.drametia.mole.bid.converter17V2_0;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17V1_2.BidSubProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 单项工程提数: 各单项工程金额合计、其中安全文明费
 */
public class YjbaSubProjectConvert17V2_0 extends BidSubProjectConverter17V1_2
{

	public YjbaSubProjectConvert17V2_0(ConvertConfig config) {
		super(config);
	}
	@Override
	protected List<BaseItem> getExportUnitProjects(SubProject subproject){
		return super.getExportUnitProjects(subproject);
	}
	
	/**
	 * XH is the index in the owner plus one, so the third child writes 3. Only indexes 0 and 1 of
	 * the value list are read.
	 */
	@Override
	protected void wrieDXGCFYMX(HierarchicalStreamWriter writer, SubProject subproject, int dec) {
		//序号
		writerStr(writer,"XH",String.valueOf(((BaseItem)subproject.getOwner()).indexOf(subproject)+1));
		//单项工程名称
		writerStr(writer,"DXGCMC",subproject.getName());
		//采用单项工程的模板名称
		writerStr(writer,"ZBMBMC",subproject.getZbTempName());
		IProjectParam projectParam=((Project)subproject.getRoot()).getProjectParam();
		List<Double> exportValues = null;
		List<BaseItem> unitProjects = getExportUnitProjects(subproject);
		if (config.isExportFBJ()) {
			exportValues = getExportFBJValues(unitProjects, projectParam);
		} else {
			exportValues = getExportValues(unitProjects, projectParam);
		}
		//金额合计
		writerDec(writer,"JE", exportValues.get(0), dec);
		//其中安全文明费
		writerDec(writer,"AQWMF", exportValues.get(1), dec);
		writerStr(writer, "TZSY", getTZSY(subproject));
	}
	
	
	/**
	 * Empty input returns three zeros; otherwise the list has two elements. Non-UnitProject items
	 * are skipped. Each total is rounded to its unit's Total precision before summing: at
	 * precision 2, 100.456 and 200.004 become 100.46 and 200.0, giving 300.46. AQWMF values are
	 * added unrounded here.
	 */
	public List<Double> getExportValues(List<BaseItem> unitProjects, IProjectParam projectParam) {
		if (CollectionUtil.isEmpty(unitProjects))
			return CollectionUtil.createList(0d,0d,0d);
		double total = 0d, aqwmf = 0d;
		int totalDec;
		for (BaseItem bItem : unitProjects) {
			if (!(bItem instanceof UnitProject))
				continue;
			UnitProject unit = (UnitProject) bItem;
			totalDec = projectParam.getPrecision(unit, "Total");
			total += FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unit),totalDec);
			aqwmf += getAQWMF(unit);
		}
		return CollectionUtil.createList(total, aqwmf);
	}
	
	/**
	 * Uses the same shape and per-unit rounding as getExportValues, but the total is each unit's
	 * FBJHJ result value and the fee comes from getFBJAQWMF.
	 */
	private List<Double> getExportFBJValues(List<BaseItem> unitProjects, IProjectParam projectParam) {
		if (CollectionUtil.isEmpty(unitProjects))
			return CollectionUtil.createList(0d,0d,0d);
		double total = 0d, aqwmf = 0d;
		int totalDec;
		for (BaseItem bItem : unitProjects) {
			if (!(bItem instanceof UnitProject))
				continue;
			UnitProject unit = (UnitProject) bItem;
			totalDec = projectParam.getPrecision(unit, "Total");
			total += FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", unit.getResultValueSet()),totalDec);
			aqwmf += getFBJAQWMF(unit);
		}
		return CollectionUtil.createList(total, aqwmf);
	}
}
