/*
 * Converts a GrpListing, whose owner is a SpecListing, to and from a bid-export node. Export
 * writes FBGCMC, FBGCFHJ and TZSY, then the QFTJ and QFBZ nodes. It then writes QDXM children for
 * each Listing or, when the project survey's 计价方式 is 定额计价, DEZM children for each Quota under
 * those Listings, with blank nodes as fallbacks. Import creates the SpecListing through the shared
 * BidProjectHelper.bidprojectCtrl and routes QDXM and DEZM children to other converters. It
 * applies QFTJ conditions either to the unit project or to the SpecListing itself.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 分部工程项目信息转换
 */
public class BidGrpListingConverter17 extends BidQFTJConvert17 implements Converter {

	public BidGrpListingConverter17(ConvertConfig config) {
		super(config);
	}
	
	@Override
	protected String[] getProperties() {
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// The owner is cast to SpecListing, so a GrpListing with any other owner throws
		// ClassCastException.
		GrpListing grpListing = (GrpListing) source;
		// 分部/工程  SpecListing
		SpecListing specListing = (SpecListing) grpListing.getOwner();
		// 导出到电子表格，不需要导出小数位，所以小数位为-2
		int dec = -2;

		// 导出特殊属性
		writeAttr(writer, grpListing, specListing, dec);

		// 获取计价方式
		String costtype = SurveyUtil.getSurveyItemValue(((Project) grpListing.getRoot()).getSurvey(), "计价方式");

		// 导出QFTJ和QFBZ节点
		writeQFTJAndQFBZ(writer, context, specListing);

		// Any other value takes the listing branch. Only children that are Listing instances
		// produce QDXM, so a non-empty list with no Listing writes nothing.
		if (!costtype.equals("定额计价")) {
			// 导出清单项目
			List<BaseItem> items = grpListing.getChildren();
			// 没有清单时导出空白清单
			if (items == null || items.isEmpty()) {
				writeBlankQDXM(writer);
			} else {
				for (BaseItem item :items) {
					// 导出清单项目
					if (item instanceof Listing) {
						writeObj(context, writer, "QDXM", (Listing)item);
					}
				}
			}
		}else {
			List<BaseItem> items = grpListing.getChildren();
			BidProjectCtrl bidprojectCtrl = BidProjectHelper.bidprojectCtrl;
			if (items == null || items.isEmpty()) {
				BidConverterUtil17.writeBlankNode4DEXM(writer);
			} else if(bidprojectCtrl.isExportQuota()){
				// The flag is set once any Listing has at least one child. For example, two
				// Listings with no children leave it false, so one blank DEZM node follows the
				// loop.
				boolean hasQuota_BidGrpListing = false;
				for (BaseItem item :items) {
					// 导出定额子目
					if (item instanceof Listing) {
						List<BaseItem> qitems = ((Listing) item).getChildren();
						// 有子目才导出定额子目
						if(qitems==null || qitems.isEmpty())
							continue;
						hasQuota_BidGrpListing = true;
						for (BaseItem qitem :qitems) {
							// Each child of a Listing is cast to Quota; a child of any other type
							// throws ClassCastException here.
							writeObj(context, writer, "DEZM", (Quota) qitem);
						}
					}
				}
				// 没有定额子目时导出空白定额节点
				if(!hasQuota_BidGrpListing)
					BidConverterUtil17.writeBlankNode4DEXM(writer);
			} else {
				// With quota export switched off on the shared control, only the blank DEZM node
				// is written, even when listings with quotas exist.
				BidConverterUtil17.writeBlankNode4DEXM(writer);
			}
		}

	}
	
	/**
	 * 导出SPECLISTING数据
	 * @param writer
	 * @param grpListing
	 * @param specListing
	 * @param dec
	 */
	protected void writeAttr(HierarchicalStreamWriter writer, GrpListing grpListing, SpecListing specListing, int dec) {
		// 分部工程名称
		writerStr(writer, "FBGCMC" , specListing.getName());
		// 分部工程费合计
		if (config.isExportListing()) {
			// Listing-only export writes 0 instead of the group total.
			writerStr(writer, "FBGCFHJ" , "0");
		} else {
			writerDec(writer, "FBGCFHJ" , grpListing.getTotal(), dec);
		}
		// 投资使用 
		writeTZSY(writer, specListing);
	}

	/**
	 * 导出SPECLISTING TZSY数据
	 * @param writer
	 * @param specListing
	 */
	protected void writeTZSY(HierarchicalStreamWriter writer, SpecListing specListing) {
		// 投资使用 
		writerStr(writer, "TZSY", config.getLastTZSY());
	}
	
	/**
	 * 导出空白清单项目
	 * @param writer
	 */
	protected void writeBlankQDXM(HierarchicalStreamWriter writer) {
		BidConverterUtil17.writeBlankNode4QDXM(writer);
	}
	
	@Override
	protected IGuidExportMapping getGuidMapping() {
		return Guid17ExportManager.getGuidExportMapping(config);
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A missing or empty FBGCMC returns null before any child node is read, so nothing is
		// created.
		String name = reader.getAttribute("FBGCMC");
		if (name == null || "".equals(name)) {
			return null;
		}
		// 项目工程，为分部工程(分项)
		SpecListing specListing = BidProjectHelper.bidprojectCtrl.addSpecListing(name, "FX");
		return readGrpListing(reader, context, specListing);
	}
	
	protected GrpListing readGrpListing(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
		GrpListing grpListing = null;
		if (specListing != null) {
			// 分部工程
			grpListing = (GrpListing) specListing.getObjectByName("FX");
			String nodeName = "";
			// Each moveDown is paired with a moveUp, so every pass returns to this node's level.
			// Nodes other than QDXM, DEZM and QFTJ are skipped unread.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				// 清单项目
				if ("QDXM".equals(nodeName)) {
					context.convertAnother(grpListing, Listing.class);
				} else if("DEZM".equals(nodeName)){
					// 定额子目
					Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
					// A DEZM directly under the group attaches to whatever Listing the shared
					// control's getListing returns. With none, the node is skipped.
					if (listing != null) {
						context.convertAnother(listing, Quota.class);
					}
				} else if ("QFTJ".equals(nodeName)) {
					readQFTJNode(reader, specListing);
					// The SpecListing's id is passed to config.readSpecCondSet only after its QFTJ
					// conditions have been read and applied.
					config.readSpecCondSet(specListing.getId());
				} 
				reader.moveUp();
			}
		}
		return grpListing;
	}

	/**
	 * 读取清单条件，计算条件
	 * @param reader
	 * @param specListing
	 */
	private void readQFTJNode(HierarchicalStreamReader reader, SpecListing specListing) {
		// The owner is cast to CostItem here and to UnitProject below, so it must be both. An
		// indexOf of 0 marks the first SpecListing under that unit.
		CostItem owner = (CostItem) specListing.getOwner();
		int indexOf = owner.indexOf(specListing);
		// 读取此标段的费率条件
		CondSet readAllCs = readCondSet(reader, specListing);
		// A null condition set leaves both the unit and the SpecListing untouched.
		if (readAllCs == null) {
			return;
		}
		
		// 第一个标段的条件作为单位工程的条件
		UnitProject unit = (UnitProject) specListing.getOwner();
		if (indexOf == 0) {
			// The order depends on config state. Once project conditions are set, extra conditions
			// are removed before assigning. On the first set, the flag is raised, the conditions
			// are assigned and then trimmed. Either way the result is applied to the unit.
			if (config.isHaveSetPrjCondSet()) {
				// 移除超出的条件
				removeAboveUnNeedCs(unit, readAllCs);
				assignCond(unit, readAllCs);
			} else {
				// 直接导入标段的项目条件
				config.setHaveSetPrjCondSet(true);
				assignCond(unit, readAllCs);
				removeAboveUnNeedCs(unit, readAllCs);
			}
			applyCondSet(unit, readAllCs);
		} else {
			//移除超出的
			removeAboveUnNeedCs(unit, readAllCs);
			// A later SpecListing gets its own CondSet, built from the unit and the read set, only
			// when it differs from the unit's conditions. Otherwise nothing is set on it.
			if(isDifferentUnitCs(unit,readAllCs)) {
				// 与单位工程条件不同时，把标段的条件设进去，作为标段自己的条件
				CondSet genCondSet = genCondSet(unit, readAllCs);
				specListing.setCondSet(genCondSet);
				applyCondSet(specListing, genCondSet);
			}

		}
	}

	@Override
	public boolean canConvert(Class type) {
		return GrpListing.class.equals(type);
	}
}
