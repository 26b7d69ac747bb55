/*
 * Writes and reads the direct-measure cost rows of a bid caption in the XStream XML tree, on top
 * of the parent converter's behaviour. writeCSCostTab emits one node per child of the cost tab,
 * carrying sequence, name, work content, calculation base, rate and amount. When the tab is null
 * or has no children, a single blank ZJCSXM placeholder is written instead. readZJCSXM lets the
 * parent build the item, then adds the GZNR work-content attribute.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.bid.converter17V1_2.BidCaptionConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidCaptionConverter17V3_0 extends BidCaptionConverter17V1_2 {

	public BidCaptionConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeCSCostTab(HierarchicalStreamWriter writer, CostTab costTab, Option opt, ConvertConfig config,
			String nodeName, int dec) {
		if (costTab == null || !costTab.hasChildren()) {
			writeEmptyCostTab(writer, config, nodeName);
			return;
		}
		List<BaseItem> items = costTab.getChildren();

		for (BaseItem item : items) {
			// The cast assumes every child of the tab is a CalcCostItem; any other child type
			// throws ClassCastException.
			CalcCostItem costitem = (CalcCostItem) item;
			writer.startNode(nodeName);
			writerStr(writer, "XH", costitem.getSno());
			writerStr(writer, "XMMC", getFeeName(config, opt, costitem));
			writerStr(writer, "GZNR", costitem.getWorkContent());
			writeStepCostJSJC(writer, config, dec, costitem);
			// A listing export writes FL and JE as literal "0", so rates and amounts do not leave
			// the file.
			if (config.isExportListing()) {
				writerStr(writer, "FL", "0");
				writerStr(writer, "JE", "0");
			}else {
				double rate = costitem.getRate();
				//费率为100时写0
				if (NumberUtil.sameDouble(rate, 100)) {
					rate = 0.0;
				}
				// The rate always goes out with 3 decimals, while the total uses the caller's dec.
				writerDec(writer, "FL", rate, 3);
				writerDec(writer, "JE", costitem.getTotal(), dec);
			}
			writer.endNode();
		}
	}

	@Override
	protected void writeEmptyCostTab(HierarchicalStreamWriter writer, ConvertConfig config, String nodeName) {
		// nodeName is not used here: the blank row is always a ZJCSXM node built by the V3_0
		// utility.
		BidConverterUtil17V3_0.writeBlankNode4ZJCSXM(writer,config);
	};

	@Override
	protected FlatCalcCostItem readZJCSXM(CostTab csCostTab, HierarchicalStreamReader reader) {
		FlatCalcCostItem item = super.readZJCSXM(csCostTab, reader);
		
		// The parent read can return null, so GZNR is only read when an item was built.
		if (item != null) {
			item.setWorkContent(readStrValue(reader, "GZNR"));
		}
		return item;
	}

}
