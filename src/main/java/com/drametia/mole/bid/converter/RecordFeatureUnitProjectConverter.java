/*
 * Writes a unit project's part of the bid XML export. XH is the project's one-based position among
 * its owner's unit projects that share the exported ZYLB. TZSY comes from a map given to the
 * constructor. When FBJ export is on, the ZJHZ cost table is built from a new FBJCostTabSum, and
 * writeUnitProjectCostItemValue walks its items in list order. It writes FYXM nodes and nests the
 * following sub-items, or the FX group rows, as FYXMZC children. With FBJ export off, the cost
 * writers hand off to BidUnitProjectConverter.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordFeatureUnitProjectConverter extends BidUnitProjectConverter {
	/**
	 * Keyed by unit project id; an id with no entry is written as an empty TZSY.
	 */
	private Map<Long, Integer> tzsyMaps;

	public RecordFeatureUnitProjectConverter(ConvertConfig config, Map<Long, Integer> tzsyMaps) {
		super(config);
		this.tzsyMaps = tzsyMaps;
	}

	@Override
	protected void writeXH(HierarchicalStreamWriter writer, UnitProject unitproject) {
		// The owner's position is the fallback, and it is replaced when the filtered list is
		// non-empty. For example, with owner children A(X), B(Y), C(X) and X exported, C gets XH 2
		// instead of 3.
		List<BaseItem> unitProjects = getUnitProjects((SubProject) unitproject.getOwner(), config.getExptZylb());
		// 取出的的XH
		int index = ((BaseItem) unitproject.getOwner()).indexOf(unitproject) + 1;
		if (!CollectionUtil.isEmpty(unitProjects)) {
			index = unitProjects.indexOf(unitproject) + 1;
		}

		writerStr(writer, "XH", String.valueOf(index));
	}

	/**
	 * Keeps only UnitProject children whose ZYLB, taken from YjbaSubProjectConvert, matches zylb
	 * ignoring case. Other child types are skipped, and the owner's order is kept.
	 */
	private List<BaseItem> getUnitProjects(SubProject sub, String zylb) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem bItem : sub.getChildren()) {
			if (!(bItem instanceof UnitProject)) {
				continue;
			}
			UnitProject unit = (UnitProject) bItem;
			String uZylb = YjbaSubProjectConvert.getZYLB(unit, config);
			if (StringUtil.sameStrIgnoreCase(zylb, uZylb)) {
				result.add(bItem);
			}
		}
		return result;
	}

	@Override
	protected void writeTZSY(HierarchicalStreamWriter writer, UnitProject unitproject) {
		Integer tzsy = tzsyMaps.get(unitproject.getId());
		if (tzsy != null) {
			writerStr(writer, "TZSY", String.valueOf(tzsy.intValue()));
		} else {
			writerStr(writer, "TZSY", "");
		}
	}

	@Override
	public List<BaseItem> getTabByCode(UnitProject unitProject, String code) {
		// Only ZJHZ under FBJ export builds a fresh summary, with genItems run before its children
		// are read. All other codes use the parent's table.
		if ("ZJHZ".equals(code) && config.isExportFBJ()) {
			FBJCostTabSum fbjCostTabSum = new FBJCostTabSum(unitProject);
			fbjCostTabSum.genItems();
			return fbjCostTabSum.getChildren();
		}
		return super.getTabByCode(unitProject, code);
	}

	/**
	 * Renames each item in place through getFeeName with the given option. Every element is cast
	 * to FBJCostTabSum.
	 */
	protected void procFBJCostSumItemName(List<BaseItem> sumItems, Option opt) {
		for (int i = 0; i <= sumItems.size() - 1; i++) {
			FBJCostTabSum sumItem = (FBJCostTabSum) sumItems.get(i);
			String name = getFeeName(config, opt, sumItem.getName(), sumItem.getCode());
			sumItem.setName(name);
		}
	}

	@Override
	public void writeUnitProjectCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject,
			MarshallingContext context, int dec) {
		if (!config.isExportFBJ()) {
			super.writeUnitProjectCostItemValue(writer, nodeName, unitproject, context, dec);
			return;
		}

		// The table is filtered by filterZJHZQYItems before anything is written, so the empty
		// check below sees the filtered list.
		List<BaseItem> sumItems = getTabByCode(unitproject, "ZJHZ");
		filterZJHZQYItems(unitproject, sumItems);

		// An empty table writes the blank DWGCF placeholder instead of a nodeName element.
		if (!CollectionUtil.isEmpty(sumItems)) {
			writer.startNode(nodeName);
			procFBJCostSumItemName(sumItems, zjhzTabOption);

			// Counts every FYXM and FYXMZC node written. If it stays 0, a blank FYXM placeholder
			// is written before closing so the element is not empty.
			int exportCnt = 0;
			for (int i = 0; i <= sumItems.size() - 1; i++) {
				FBJCostTabSum sumItem = (FBJCostTabSum) sumItems.get(i);

				// XML2016之前的格式，未导出设备费时跳过设备项
				if (!(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal())) {
					if (StringUtil.getStringWetherNull(sumItem.getName()).contains("设备")) {
						if (!config.isExportSBF()) {
							continue;
						}
					}
				}

				// 合计只在XML2016_v1_1之前的格式中写出
				if ("ZJHZ".equalsIgnoreCase(sumItem.getCode()) || "合计".equals(sumItem.getName())) {
					// In XML2016_v1_1 and later formats the total row is dropped and not counted.
					// JE is 0 under listing export and totalWithoutSBF otherwise. JSBF is the base
					// expression with its SBF part removed.
					if (config.getXmlType().ordinal() < XML_TYPE.XML2016_v1_1.ordinal()) {
						exportCnt++;
						writer.startNode("FYXM");
						writerStr(writer, "XH", sumItem.getSno());
						writerStr(writer, "XMMC", "合计");
						writerStr(writer, "FL", "0");
						if (config.isExportListing()) {
							writerDec(writer, "JE", 0.0, totalDec);
						} else {
							writerDec(writer, "JE", totalWithoutSBF, totalDec);
						}

						writerStr(writer, "JSBF", removeSBFExp(sumItem.getBaseExpression()));
						writerStr(writer, "AQWMF", "0");
						writerStr(writer, "GF", "0");
						writer.endNode();
					}
				} else {
					// Ordinary items are written by the registered converter inside FYXM, and
					// their children are appended before the node is closed.
					exportCnt++;
					writer.startNode("FYXM");
					context.convertAnother(sumItem);

					// FXHJ takes its children from each child SpecListing's FX group. j keeps
					// counting across all listings, so XH reads 3.1, 3.2, 3.3 even when the rows
					// come from different listings.
					if (sumItem.getCode().equals("FXHJ")) {
						List<BaseItem> items = unitproject.getChildren();
						if (items != null && !items.isEmpty()) {
							int j = 1;
							for (BaseItem item : items) {
								SpecListing speclisting = (SpecListing) item;
								GrpListing grplisting = (GrpListing) speclisting.getObjectByName("FX");
								// A listing without an FX group is skipped and uses no number.
								if (grplisting == null) {
									continue;
								}
								// A unit-cost group gives one row per Caption from
								// CalcUtil.getItems. Any other group gives one row named after the
								// listing, carrying the group total.
								if (CostItemUtil.isUnitCost(grplisting)) { // 显示单位子项
									// 返回子项目子项
									List<Caption> captions = TypeCastUtil
											.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
									if (CollectionUtil.isEmpty(captions)) {
										continue;
									}
									for (Caption caption : captions) {
										exportCnt++;
										writer.startNode("FYXMZC");
										writerStr(writer, "XH",
												new StringBuilder(String.valueOf(sumItem.getSno())).append(".")
														.append(String.valueOf(j++)).toString());
										writerStr(writer, "XMMC", caption.getName());
										writerStr(writer, "FL", "0");
										if (config.isExportListing()) {
											writerStr(writer, "JE", "0");
										} else {
											writerDec(writer, "JE", caption.getTotal(), dec);
										}
										writerStr(writer, "JSBF", "");
										writerStr(writer, "AQWMF", "0");
										writerStr(writer, "GF", "0");
										writer.endNode();
									}
								} else {
									exportCnt++;
									writer.startNode("FYXMZC");
									writerStr(writer, "XH",
											new StringBuilder(String.valueOf(sumItem.getSno())).append(".")
													.append(String.valueOf(j++)).toString());
									writerStr(writer, "XMMC", speclisting.getName());
									writerStr(writer, "FL", "0");
									if (config.isExportListing()) {
										writerStr(writer, "JE", "0");
									} else {
										writerDec(writer, "JE", grplisting.getTotal(), dec);
									}
									writerStr(writer, "JSBF", "");
									writerStr(writer, "AQWMF", "0");
									writerStr(writer, "GF", "0");
									writer.endNode();
								}
							}
						}
					} else {
						// Following items whose sno contains a dot or whose level is above 1
						// become FYXMZC children. i is advanced so the outer loop does not write
						// them again. For example, 2, 2.1, 2.2, 3 nests 2.1 and 2.2 under 2, and
						// the loop resumes at 3.
						if (i + 1 < sumItems.size()) {
							FBJCostTabSum nextitem = (FBJCostTabSum) sumItems.get(i + 1);
							while (nextitem != null && (isFBJSubSum(nextitem) || nextitem.getLevel() > 1)) {
								writeObj(context, writer, "FYXMZC", nextitem);
								i++;
								// Stops at the last item so get(i + 1) never reads past the end.
								if (i + 1 >= sumItems.size()) {
									break;
								}
								nextitem = (FBJCostTabSum) sumItems.get(i + 1);
							}
						}
					}
					writer.endNode();
				}
			}

			if (exportCnt == 0) {
				BidConverterUtil.writeBlankNode4FYXM(writer);
			}
			writer.endNode();
		} else {
			BidConverterUtil.writeBlankNode4DWGCF(writer);
		}
	}

	/**
	 * A null sno counts as not a sub-item.
	 */
	private boolean isFBJSubSum(BaseItem nextitem) {
		String sno = ((FBJCostTabSum) nextitem).getSno();
		if (sno != null && sno.indexOf(".") >= 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void writeDWGCZJInfo(HierarchicalStreamWriter writer, UnitProject unitproject) {
		// In FBJ mode JE is the FBJHJ value from the result value set, and AQWMF and GF come from
		// the FBJ helpers, all rounded to totalDec.
		if (!config.isExportFBJ()) {
			super.writeDWGCZJInfo(writer, unitproject);
			return;
		}

		writerDec(writer, "JE", ValueSetUtil.getValue("FBJHJ", unitproject.getResultValueSet()), totalDec);
		writerDec(writer, "AQWMF", getFBJAQWMF(unitproject), totalDec);
		writerDec(writer, "GF", getFBJGF(unitproject), totalDec);
	}
}
