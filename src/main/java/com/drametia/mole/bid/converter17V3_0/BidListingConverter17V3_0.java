/*
 * Marshals and unmarshals a bill-of-quantities item (Listing). On write it emits the listing
 * attributes, then ZCZM rows for main materials when the config is in listing-calculation mode,
 * then DEZM quota children when the project control allows quota export. On read, DEZM children
 * are delegated to the Quota converter through the context. ZCZM rows marked as provisional only
 * record their CLBH code in the config, which BidContentConverter17V3_0 later uses to flag
 * materials.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.mole.bid.converter17V1_2.BidListingConverter17V1_2;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class BidListingConverter17V3_0 extends BidListingConverter17V1_2 {

	private static final String ZDSTR = "暂定主材";

	public BidListingConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

		Listing listing = (Listing) source;
		int dec = -2;
		writeAttr(writer, listing, dec);

		//写输出主材种类
		writeZCZM(writer,listing);
		// The control is read from a static field, so it must be set before marshal runs;
		// otherwise the next call throws a NullPointerException.
		BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
		if (!ctrl.isExportQuota()) {//不导出定额
			return;
		}
		List<BaseItem> items = listing.getChildren();
		if (items == null || items.isEmpty()) {
			return;
		}
		//写子节点
		for(BaseItem item:items){
			// Every child is cast to Quota and written as a DEZM node.
			writeObj(context, writer,"DEZM",(Quota)item);
		}
	}


	protected void writeZCZM(HierarchicalStreamWriter writer, Listing listing) {
		if (!config.isSListingCalcType()) {//不按清单, 直接返回
			return;
		}
		List<Content> contents = getListingMaterialsList(listing);
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}
		for (Content content : contents) {
			writeZCZMItem(writer, listing, content);
		}
	}

	/**
	 * A Content without a Material is filtered out by getListingMaterialsList, so mate is not null
	 * here.
	 */
	protected void writeZCZMItem(HierarchicalStreamWriter writer, Listing listing, Content content) {
		writer.startNode("ZCZM");
		Material mate = content.getMaterial();
		writerStr(writer, "CLBH", MateCodeUtil.getDisplayCode(content.getMateCode(), content.getSubCode()));
		writerStr(writer, "CLMC", mate.getName());
		writerStr(writer, "GGXH", mate.getMspec());
		// SFZD carries the marker that readZCZM compares against on import; ordinary materials get
		// an empty value.
		writerStr(writer, "SFZD", mate.isZDItem() ? ZDSTR : "");
		writerStr(writer, "JLDW", mate.getCalcUnit());
		// Quantity and total are taken per listing id, so a material shared by several listings
		// reports only this listing's share.
		writerStr(writer, "SL", StringUtil.formatDecimalByDef(mate.getAllQty(listing.getId())));
		
		// With isExportListing true and a non-provisional material, ZCDJ and HJ both stay "0".
		String hj = "0";
		String dj = "0";
		//如果不是导出清单,或者是暂定主材,输出真实数据
		if (!config.isExportListing() || mate.isZDItem()) {
			hj = StringUtil.formatDecimalByDef(mate.getTotalPrice(listing.getId()));
			dj = StringUtil.formatDecimalByDef(mate.getMarketPrice());
		}
		writerStr(writer, "ZCDJ", dj);
		writerStr(writer, "HJ", hj);
		writer.endNode();
	}


	/**
	 * Returns null when the listing has no Content children, and an empty list when none of them
	 * is a main material.
	 */
	public List<Content> getListingMaterialsList(Listing listing) {

		List<Content> quotaContents = listing.getChildrenByClass(Content.class);
		if (CollectionUtil.isEmpty(quotaContents))
			return null;

		List<Content> contents = new ArrayList<Content>();

		for (Content content : quotaContents) {
			Material mate = content.getMaterial();
			if (mate == null || !mate.isMainMate())
				continue;
			// contains relies on Content.equals, so a content counted as equal to one already kept
			// is added only once.
			if (!contents.contains(content)) {
				contents.add(content);
			}
		}
		return contents;
	}


	@Override
	protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Listing listing) {
		// 循环读取它的子节点
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("DEZM".equals(nodeName)) { //"定额子目信息"
				// The Quota converter receives the listing as the object to fill.
				context.convertAnother(listing, Quota.class);
			} else if ("ZCZM".equals(nodeName)) { //"暂定主材"
				readZCZM(reader);
			}
			// Nodes with any other name are skipped, but moveUp still pairs with moveDown so the
			// reader stays aligned.
			reader.moveUp();
		}
	}

	private void readZCZM(HierarchicalStreamReader reader) {
		String sfzd = readStrValue(reader, "SFZD");
		// Only an SFZD value exactly equal to ZDSTR records the code; empty or other values are
		// ignored.
		if(ZDSTR.equals(sfzd)) {
			//记录暂定主材材料编码
			config.addZCContentCode(readStrValue(reader, "CLBH"));
		}
	}

}
