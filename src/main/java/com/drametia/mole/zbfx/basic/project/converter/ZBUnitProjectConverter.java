/*
 * Converts a unit project into bid XML through XStream, extending the 17 V1_2 unit project
 * converter. It adds summary totals to the unit project's attributes and hands blank sections to
 * ZBConverterUtil. writeGLJHZ builds the labour, material, machine and equipment summary: it sorts
 * the project's materials for this unit and passes each one to writeMaterialNode.
 * writeMaterialNode in turn calls writeMateQty and writeMateHJ, so child fields always appear in
 * one fixed order.
 */
package com.drametia.mole.zbfx.basic.project.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidUnitProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.zbfx.basic.util.ZBConverterUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 单位工程
 */
public class ZBUnitProjectConverter extends BidUnitProjectConverter17V1_2 {
	/**
	 * Precision passed to writerDec for the unit project totals in writeAttr.
	 */
	private static final int UNIT_ROUND = 2;

	public ZBUnitProjectConverter(ConvertConfig config) {
		super(config);
	}

	/**
	 * 导出空的费用分析
	 * 
	 * @param writer
	 */
	protected void writeEmptyFBFX(HierarchicalStreamWriter writer, boolean quotaPriceType) {
		// quotaPriceType is passed through unchanged, so ZBConverterUtil can shape the blank node
		// to the pricing type.
		ZBConverterUtil.writeBlankNode4FBFX(writer, config, quotaPriceType);
	}

	/**
	 * 导出空的分部工程
	 * 
	 * @param writer
	 */
	protected void writeEmptyFBGC(HierarchicalStreamWriter writer, SpecListing specListing) {
		// Unlike the FBFX and CSXM variants, the pricing type is not passed in but derived from
		// the spec listing with CostItemUtil.isQuotaPricingType.
		ZBConverterUtil.writeFBGC(writer, config, CostItemUtil.isQuotaPricingType(specListing));
	}

	/**
	 * 导出空的措施项目
	 * 
	 * @param writer
	 */
	protected void writeEmptyCSXM(HierarchicalStreamWriter writer, boolean quotaPriceType) {
		ZBConverterUtil.writeBlankNode4CSXM(writer, config, quotaPriceType);
	}

	/**
	 * 导出空的措施工程
	 * 
	 * @param writer
	 */
	protected void writeEmptyCSGC(HierarchicalStreamWriter writer, SpecListing specListing) {
		ZBConverterUtil.writeEmptyCSGC(writer, config, CostItemUtil.isQuotaPricingType(specListing));
	}

	/**
	 * 额外属性放这里 单位工程需要导出分部分项合计等费用 写出的字段有“FXHJ”、“CSHJ”、“DJCSXMHJ”、“QTHJ”、“SBF”
	 * 
	 * @param unitproject
	 */
	@Override
	protected void writeAttr(HierarchicalStreamWriter writer, UnitProject unitproject) {
		// Base attributes are written first, so the five totals follow them. Each total is read
		// from the unit project's result value set and written with UNIT_ROUND precision.
		super.writeAttr(writer, unitproject);
		ValueSet valueSet = unitproject.getResultValueSet();
		Double fxhj = valueSet.getValue("FXHJ");
		writerDec(writer, "FXHJ", fxhj, UNIT_ROUND);
		Double cshj = valueSet.getValue("CSHJ");
		writerDec(writer, "CSHJ", cshj, UNIT_ROUND);
		Double djcsxmf = valueSet.getValue("DJCSXMHJ");
		writerDec(writer, "DJCSXMHJ", djcsxmf, UNIT_ROUND);
		Double qthj = valueSet.getValue("QTHJ");
		writerDec(writer, "QTHJ", qthj, UNIT_ROUND);
		// The equipment total is read under the key YGSBFHJ but written under the name SBF.
		Double ygsbfhj = valueSet.getValue("YGSBFHJ");
		writerDec(writer, "SBF", ygsbfhj, UNIT_ROUND);
	}

	/**
	 * 写材料结点 补充字段：ZBMBMC 询标模板名称 SQDJ 暂估价 SHDJ 市场价 JGLY 价格来源
	 * 
	 * @param writer
	 * @param nodeName
	 * @param mate
	 * @param uid
	 * @param costQuotaName
	 * @param isExptMain
	 */
	@SuppressWarnings("deprecation")
	protected void writeMaterialNode(HierarchicalStreamWriter writer, String nodeName, Material mate, long uid, String costQuotaName, boolean isExptMain) {
		// A null material writes nothing, not even an empty node.
		if (mate != null) {
			writer.startNode(nodeName);
			writerStr(writer, "BH", MateCodeUtil.getDisplayCode(mate.getMateCode(), mate.getSubCode()));
			// 册标识
			writerStr(writer, "JGBM", getMateSourceCode(mate, costQuotaName));
			// 材料名称
			if (config.isExportNameWithTag()) {
				// 配置要输出标签的情况
				writerStr(writer, "MC", mate.getDispName());
			} else {
				// Without the tag option, the name comes from the same material value lookup used
				// for GG and DW.
				writerStr(writer, "MC", BidConverterUtil17.getMaterialValue(mate, "MC"));
			}
			// 材料规格型号
			writerStr(writer, "GG", BidConverterUtil17.getMaterialValue(mate, "GG"));
			// 单位
			writerStr(writer, "DW", BidConverterUtil17.getMaterialValue(mate, "DW"));

			// Quantities are written right after the unit and before the template name, and
			// writeMateQty decides whether SPT appears.
			writeMateQty(writer, mate, uid, isExptMain);

			// 询标模板名称
			writerStr(writer, "ZBMBMC", mate.getMateTag());
			// 暂估单价
			if (config.isExportZYPrice()) {
				// When prices are not exported, SQDJ and SHDJ are still written as the literal
				// "0", so the field set stays the same; only SPTSHHJ is left out.
				writerDecStr(writer, "SQDJ", BidConverterUtil17.getMaterialValue(mate, "SQDJ"));
			} else {
				writerStr(writer, "SQDJ", "0");
			}

			// 增值税率
			writerDecStr(writer, "ZZSL", BidConverterUtil17.getMaterialValue(mate, "ZZSL"));

			if (config.isExportZYPrice()) {
				String shdj = BidConverterUtil17.getMaterialValue(mate, "SHDJ");
				// 市场价
				writerDecStr(writer, "SHDJ", shdj);
				// The market amount is market unit price times market quantity for this unit,
				// computed in BigDecimal; for example, SHDJ "12.5" and a quantity of 4.0 give
				// 50.0.
				double sptShhj = new BigDecimal(shdj).multiply(new BigDecimal(mate.getSptQty(uid))).doubleValue();
				writerDec(writer, "SPTSHHJ", sptShhj, -2);
			} else {
				writerStr(writer, "SHDJ", "0");
			}

			// Totals come after the prices and before the price source, which is the last child
			// written.
			writeMateHJ(writer, mate, uid);
			// 价格来源
			writerStr(writer, "JGLY", BidConverterUtil17.getMaterialValue(mate, "JGLY"));
			writer.endNode();
		}
	}

	/**
	 * 写入材料数量
	 * 
	 * @param writer
	 * @param mate   材料
	 * @param uid    工程ID
	 */
	@Override
	protected void writeMateQty(HierarchicalStreamWriter writer, Material mate, long uid, boolean isExptMain) {
		// The base quantity fields come first. SPT is gated by isExportZYQty only for main
		// materials. writeGLJHZ passes false here, so the summary always gets SPT.
		super.writeMateQty(writer, mate, uid, isExptMain);
		if (isExptMain) {
			if (config.isExportZYQty()) {
				writerDec(writer, "SPT", mate.getSptQty(uid), -3);
			}
		} else {
			writerDec(writer, "SPT", mate.getSptQty(uid), -3);
		}
	}

	/**
	 * 导出单位工程的人材机汇总
	 * 
	 * @param writer
	 * @param nodeName
	 * @param unitproject
	 */
	protected void writeGLJHZ(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
		writer.startNode(nodeName);

		// The material list and quota name belong to the root project, so quantities are read per
		// unit through uid.
		Project project = (Project) unitproject.getRoot();
		String costQuotaName = project.getCostQuotaName();
		List<Material> rgMatelist = new ArrayList<Material>();
		List<Material> clMateList = new ArrayList<Material>();
		List<Material> jxMateList = new ArrayList<Material>();
		List<Equipment> sblist = new ArrayList<Equipment>();
		List<Material> gjMateList = new ArrayList<Material>();

		List<BaseItem> matelist = project.getMaterialList().getChildren();
		long uid = unitproject.getId();
		if (matelist != null && !matelist.isEmpty()) {
			for (BaseItem bitem : matelist) {
				Material mate = (Material) bitem;
				// A material is skipped only when both quantities for this unit are zero; for
				// example, totals of 0 and 3.5 are still exported.
				if (NumberUtil.doubleIsZero(mate.getAllQty(uid)) && NumberUtil.doubleIsZero(mate.getSptQty(uid))) {
					// 工程量和市场量都为零时不导出
					continue;
				}

				// These are separate ifs, not else-if, so a material that passes more than one
				// check lands in more than one section.
				if (isCLMate(mate)) {
					clMateList.add(mate);
				}
				if ("R".equals(mate.getRCJType())) {
					rgMatelist.add(mate);
				}
				if ("J".equals(mate.getRCJType())) {
					jxMateList.add(mate);
				}
				if ("G".equals(mate.getRCJType())) {
					gjMateList.add(mate);
				}
			}
		}
		// 设备处理
		EquipmentList equipmentList = project.getEquipmentList();
		// Only MateEquipment entries are kept, which is why the cast in the SB loop holds.
		List<Equipment> equipments = equipmentList.getEquipsByQuotaOrders(unitproject);
		if (!CollectionUtil.isEmpty(equipments)) {
			for (Equipment equip : equipments) {
				if (!(equip instanceof MateEquipment)) {
					continue;
				}
				sblist.add(equip);
			}
		}

		// 人工节点
		writer.startNode("RG");
		if (!rgMatelist.isEmpty()) {
			for (Material mate : rgMatelist) {
				writeMaterialNode(writer, "RGXX", mate, uid, costQuotaName, false);
			}
		}
		writer.endNode();

		// 材料 有可能存在空值判断
		writer.startNode("CL");
		if (!clMateList.isEmpty()) {
			for (Material mate : clMateList) {
				writeMaterialNode(writer, "CLXX", mate, uid, costQuotaName, false);
			}
		}
		writer.endNode();

		// 机械节点
		writer.startNode("JX");
		if (!jxMateList.isEmpty()) {
			for (Material mate : jxMateList) {
				writeMaterialNode(writer, "JXXX", mate, uid, costQuotaName, false);
			}
		}
		writer.endNode();

		// 设备节点
		writer.startNode("SB");
		if (!sblist.isEmpty()) {
			for (Equipment mateEquip : sblist) {
				writeEquipmentNode(writer, "SBXX", (MateEquipment) mateEquip, uid, costQuotaName, false);
			}
		}
		writer.endNode();

		// 工机 有可能没有，没有时不写节点
		if (!gjMateList.isEmpty()) {
			writer.startNode("YZGJGLJ");
			for (Material mate : gjMateList) {
				writeMaterialNode(writer, "YZGJGLJXX", mate, uid, costQuotaName, false);
			}
			writer.endNode();
		}

		// Closes the outer node opened with nodeName.
		writer.endNode();
	}
}
