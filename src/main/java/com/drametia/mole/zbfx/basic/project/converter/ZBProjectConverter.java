/*
 * Extends the bid project converter to add project-level cost totals to the export. writeGCZJZC
 * lets the parent write its output first, then adds ten totals read from the project's result
 * value set, each through writerDec. writeZJHZ and writeSumDetail each scan a list of summary
 * items by their Chinese names and write the matched values as attributes. Either method leaves an
 * empty string for any name that is absent. getSurveyItems builds the fee detail survey, whose
 * items have the same type as the list writeSumDetail reads.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.sumcost.FlatSumCost;
import com.drametia.atom.cost.extend.sumcost.FlatSumCostItem;
import com.drametia.atom.shell.flatsumcostview.FeeSurveyManager;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.List;

public class ZBProjectConverter extends BidProjectConverter17V1_2 {
	/**
	 * Rounding argument given to writerDec for every total in writeGCZJZC.
	 */
	private static final int GCZJZC_ROUND = 2;

	public ZBProjectConverter(
			ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeGCZJZC(HierarchicalStreamWriter writer, Survey survey,
			String totalValue, String jgclf) {
		// The parent's output comes first, so the totals below follow it in the order written
		// here.
		super.writeGCZJZC(writer, survey, totalValue, jgclf);
		ValueSet vs = project.getResultValueSet();
		Double fxhj = vs.getValue("FXHJ");// 分项合计
		Double cshj = vs.getValue("CSHJ");// 措施合计
		Double qthj = vs.getValue("QTHJ");// 其他合计
		writerDec(writer, "FXHJ", fxhj, GCZJZC_ROUND);
		writerDec(writer, "CSHJ", cshj, GCZJZC_ROUND);
		writerDec(writer, "QTHJ", qthj, GCZJZC_ROUND);

		Double rgf = vs.getValue("RGFHJ");// 人工费合计
		Double clf = vs.getValue("CLFHJ");// 材料费合计
		Double jxf = vs.getValue("JJFHJ");// 机械费合计
		Double qgf = vs.getValue("QGF");// 企管费
		Double lr = vs.getValue("LR");// 利润
		Double sj = vs.getValue("SJ");// 税金
		Double sbf = vs.getValue("SBF");// SBF
		writerDec(writer, "RGFHJ", rgf, GCZJZC_ROUND);
		writerDec(writer, "CLFHJ", clf, GCZJZC_ROUND);
		writerDec(writer, "JJFHJ", jxf, GCZJZC_ROUND);
		writerDec(writer, "QGF", qgf, GCZJZC_ROUND);
		writerDec(writer, "LR", lr, GCZJZC_ROUND);
		writerDec(writer, "SJ", sj, GCZJZC_ROUND);
		writerDec(writer, "SBF", sbf, GCZJZC_ROUND);
	}

	protected void writeZJHZ(HierarchicalStreamWriter writer,
			List<BaseItem> list) {
		// Each value stays empty when no item carries the matching name, so all three attributes
		// are still written.
		String fbfxgcf = "";
		String csxmf = "";
		String qtxmf = "";
		for (BaseItem item : list) {
			// Items of any other type are passed over and change nothing.
			if (!(item instanceof FlatSumCostItem)) {
				continue;
			}
			FlatSumCostItem sumItem = (FlatSumCostItem) item;
			if ("分部分项工程费".equalsIgnoreCase(sumItem.getName())) {
				// The value is rounded to a whole number, half up: 1234.5 becomes "1235" and
				// 1234.49 becomes "1234". A later item with the same name replaces an earlier one.
				fbfxgcf = new BigDecimal(sumItem.getValue()).setScale(0,
						BigDecimal.ROUND_HALF_UP).toString();
				continue;
			}
			if ("措施项目费".equalsIgnoreCase(sumItem.getName())) {
				csxmf = new BigDecimal(sumItem.getValue()).setScale(0,
						BigDecimal.ROUND_HALF_UP).toString();
				continue;
			}
			if ("其他项目费".equalsIgnoreCase(sumItem.getName())) {
				qtxmf = new BigDecimal(sumItem.getValue()).setScale(0,
						BigDecimal.ROUND_HALF_UP).toString();
				continue;
			}
		}
		writer.addAttribute("FBFXGCF", fbfxgcf);
		writer.addAttribute("CSXMF", csxmf);
		writer.addAttribute("QTXMF", qtxmf);
	}

	protected void writeSumDetail(HierarchicalStreamWriter writer,
			List<SurveyItem> list) {
		// Unlike in writeZJHZ, these values are written exactly as the items give them, with no
		// rounding.
		String rgf = "";
		String clsbf = "";
		String sgjjf = "";
		String qyglf = "";
		String lr = "";
		String sj = "";
		for (SurveyItem item : list) {
			if ("人工费".equalsIgnoreCase(item.getName())) {
				rgf = item.getValue();
				continue;
			}
			if ("材料设备费".equalsIgnoreCase(item.getName())) {
				clsbf = item.getValue();
				continue;
			}
			if ("施工机具使用费".equalsIgnoreCase(item.getName())) {
				sgjjf = item.getValue();
				continue;
			}
			if ("企管费".equalsIgnoreCase(item.getName())) {
				qyglf = item.getValue();
				continue;
			}
			if ("利润".equalsIgnoreCase(item.getName())) {
				lr = item.getValue();
				continue;
			}
			if ("税金".equalsIgnoreCase(item.getName())) {
				sj = item.getValue();
				continue;
			}
		}
		// Two output names differ from the item names: 材料设备费 is written as CLF and 施工机具使用费 as JXF.
		writer.addAttribute("RGF", rgf);
		writer.addAttribute("CLF", clsbf);
		writer.addAttribute("JXF", sgjjf);
		writer.addAttribute("QGF", qyglf);
		writer.addAttribute("LR", lr);
		writer.addAttribute("SJ", sj);
	}

	/**
	 * The survey is given the project cost item as owner only while it calculates. The owner is
	 * cleared before the items are returned.
	 */
	protected List<SurveyItem> getSurveyItems(Project project) {
		// The local sum cost wraps the project, and its cost item is used both to look up the
		// survey and as the survey's owner.
		FlatSumCost flatSumCost = new FlatSumCost("ZJHZ");
		flatSumCost.setCostItem(project);
		CostItem projectItem = flatSumCost.getCostItem();
		// The survey is looked up by the project's cost item and the template name
		// "FeeDetaiSurvey.xml".
		Survey survey = FeeSurveyManager.getManager().getFeeSurvey(projectItem,
				"FeeDetaiSurvey.xml");
		survey.setOwner(projectItem);
		// calcSurvey runs between setting and clearing the owner, so the calculation sees the
		// project's cost item.
		survey.calcSurvey();
		survey.setOwner(null);
		return survey.getSurveyItems();
	}
	
}
