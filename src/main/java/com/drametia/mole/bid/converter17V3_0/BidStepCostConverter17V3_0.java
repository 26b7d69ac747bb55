/*
 * Writes each child of a cost tab as one node named by the caller, with XH, XMMC, GZNR, JSS, JSJC,
 * FL and JE values, and writes a blank node through BidConverterUtil17V3_0 when the tab is null or
 * has no children. On reading, it takes the item built by the parent reader and adds the GZNR work
 * content to it. New items use the ZJCS code prefix.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.mole.bid.converter17V1_2.BidStepCostConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidStepCostConverter17V3_0 extends BidStepCostConverter17V1_2 {
	public BidStepCostConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeCSCostItemValue(HierarchicalStreamWriter writer, String nodeName, CostTab costtab, int dec) {
		if (costtab != null) {
			List<BaseItem> items = costtab.getChildren();
			if (items != null && items.isEmpty() == false) {
				for (BaseItem item : items) {
					// The cast requires every child of the tab to be a CalcCostItem, and any other
					// BaseItem type throws ClassCastException.
					CalcCostItem costitem = (CalcCostItem) item;
					writer.startNode(nodeName);
					writerStr(writer, "XH", costitem.getSno());
					writerStr(writer, "XMMC", getFeeName(config, exptOpt, costitem));
					writerStr(writer, "GZNR", costitem.getWorkContent());
					writerStr(writer, "JSS", costitem.getBaseExpression());
					writerDec(writer, "JSJC", costitem.getBaseValue(), dec);
					// In listing export mode, FL and JE are written as "0" whatever the item
					// holds.
					if (config.isExportListing()) {
						writerStr(writer, "FL", "0");
						writerStr(writer, "JE", "0");
					} else {
						// 费率为100时输出0
						if (Math.abs(costitem.getRate() - 100) < 0.0000001) {
							// The 1e-7 tolerance means a rate such as 100.00000005 from floating
							// arithmetic is also treated as 100.
							writerStr(writer, "FL", "0");
						} else {
							writerDec(writer, "FL", costitem.getRate(), 3);
						}
						writerDec(writer, "JE", costitem.getTotal(), dec);
					}

					writer.endNode();
				}
			} else {
				// An empty child list gets the same blank node as a null tab.
				BidConverterUtil17V3_0.writeBlankNode4ZJCS(writer, config);
			}
		} else {
			BidConverterUtil17V3_0.writeBlankNode4ZJCS(writer, config);
		}
	}

	@Override
	protected String getNewItemPreCode() {
		return "ZJCS";
	}

	/**
	 * 在父类读取结果的基础上读取工作内容 GZNR
	 */
	@Override
	protected FlatCalcCostItem readZJCSXM(CostTab csCostTab, HierarchicalStreamReader reader) {
		FlatCalcCostItem flatCostItem = super.readZJCSXM(csCostTab, reader);
		// When the parent yields no item, GZNR is not read.
		if (flatCostItem == null) {
			return null;
		}

		flatCostItem.setWorkContent(readStrValue(reader, "GZNR"));
		return flatCostItem;
	}
}
