/*
 * Writes one cost-summary row (CostTabSum) as attributes on an XStream node for bid export: XH,
 * XMMC, FL, JE, JSBF, then AQWMF fixed at 0. The ConvertConfig given to the constructor picks the
 * branch. In listing-only export FL is 0, and JE is 0 except on the 专业工程暂估价 and 暂列金额 rows, which
 * keep their totals. Otherwise FL and JE carry the real rate and total.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 费用汇总转换
 */
public class BidCostTabSumConverter17 extends BidAbstractConverter implements Converter {
	protected static final String ZYGCZGJ_NAME = "专业工程暂估价";

	protected static final String ZLJE_NAME = "暂列金额";
	
	private ConvertConfig config;

	@Override
	protected String[] getProperties() {
		return null;
	}
	
	public BidCostTabSumConverter17(ConvertConfig config) {
		this.config = config;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// XStream hands marshal only objects for which canConvert returned true, and that test is
		// an exact class match, so this cast holds.
		CostTabSum costTabSum = (CostTabSum) source;
		// 序号
		writerStr(writer, "XH", costTabSum.getSno());
		// 费用名称
		String feeName = costTabSum.getName();
		writerStr(writer, "XMMC", feeName);
		if (config.isExportListing()) {
			writerStr(writer, "FL", "0");
			// 暂列金额和专业工程暂估价时，金额特殊导出
			if ("专业工程暂估价".equals(feeName) || "暂列金额".equals(feeName)) {
				writerDec(writer, "JE", costTabSum.getTotal(), -2);
			} else {
				writerStr(writer, "JE", "0");
			}
			// 费率为100%时，只导出计算基数
			if (Math.abs(costTabSum.getRate() - 100.0) < 1e-7) {
				// A rate within 1e-7 of 100 counts as 100%. For example, with base expression
				// "A+B", rate 100 writes JSBF "A+B", while rate 3 writes "[A+B]*费率".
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
				// Rates other than 100% go through writerDec with a precision of 3, while every
				// amount passes -2.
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
		return CostTabSum.class.equals(type);
	}
}
