/*
 * Writes one FBJCostTabSum row as XStream attributes, in the same order and with the same JSBF
 * rule as the CostTabSum writer, ending with AQWMF fixed at 0. In listing-only export, chosen on
 * the ConvertConfig given to the constructor, FL and JE are written as 0 for every row, with no
 * exception by name. Otherwise the rate and total are written, with FL 0 when the rate is 100%.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * FBJCostTabSum对象转换器
 *
 */
public class BidFBJCostTabSumConverter17 extends BidAbstractConverter implements Converter {
	private ConvertConfig config;

	@Override
	protected String[] getProperties() {
		return null;
	}
	public BidFBJCostTabSumConverter17(ConvertConfig config) {
		this.config = config;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// canConvert accepts only the exact FBJCostTabSum class, so XStream passes only that type
		// here.
		FBJCostTabSum costTabSum = (FBJCostTabSum) source;
		// 序号
		writerStr(writer, "XH", costTabSum.getSno());
		// 费用名称
		String feeName = costTabSum.getName();
		writerStr(writer, "XMMC", feeName);
		if (config.isExportListing()) {
			writerStr(writer, "FL", "0");
			writerStr(writer, "JE", "0");
			// 费率为100%时，只导出计算基数
			if (Math.abs(costTabSum.getRate() - 100.0) < 1e-7) {
				writerStr(writer, "JSBF", costTabSum.getBaseExpression());
			} else {
				// 否则导出计算基数 * 费率
				writerStr(writer, "JSBF", "[" + costTabSum.getBaseExpression() + "]*费率");
			}

		} else {
			// 费率为100%时，费率导出为0，只导出金额和计算基数
			if (Math.abs(costTabSum.getRate() - 100.0) < 1e-7) {
				writerStr(writer, "FL", "0");
				writerDec(writer, "JE", costTabSum.getTotal(), -2);
				writerStr(writer, "JSBF", costTabSum.getBaseExpression());
			} else {
				// The rate is written with precision 3, unlike JE, which uses -2.
				writerDec(writer, "FL", costTabSum.getRate(), 3);
				writerDec(writer, "JE", costTabSum.getTotal(), -2);
				writerStr(writer, "JSBF", "[" + costTabSum.getBaseExpression() + "]*费率");
			}
		}
		// 安全文明费为0
		writerStr(writer, "AQWMF", "0");
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		return FBJCostTabSum.class.equals(type);
	}
}
