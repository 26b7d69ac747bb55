/*
 * Extends the parent survey writer: after the parent's JSMS output it adds an HTXS node, and it
 * may replace the BZLB value. Both depend on the survey's 计价方式 item being 模拟清单计价: HTXS then
 * carries the 合同形式 item and is otherwise empty. BZLB takes a label chosen by the config's bid
 * listing type when one is set, and otherwise falls back to the parent's output.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter17V2_2.BidSurveyConverter17V2_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidSurveyConverter17V3_0 extends BidSurveyConverter17V2_2 {

	public BidSurveyConverter17V3_0(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeJSMS(HierarchicalStreamWriter writer, Survey survey) {
		super.writeJSMS(writer, survey);
		writeHTXS(writer, survey);
	}
	
	protected void writeHTXS(HierarchicalStreamWriter writer, Survey survey) {
		String costtype = SurveyUtil.getSurveyItemValue(survey, "计价方式");
		if (costtype.equals("模拟清单计价") == false) {
    		// Any other pricing mode still emits HTXS, just with an empty value.
    		writerStr(writer, "HTXS", "");
		} else {
			String htxs = SurveyUtil.getSurveyItemValue(survey, "合同形式");
    		writerStr(writer, "HTXS", htxs);
		}
	}

	// BZLB节点，模拟清单计价时，根据配置的清单类型覆盖值
	@Override
	protected void writeBZLB(HierarchicalStreamWriter writer, Survey survey) {
		// 当前信息表中的值
		String costtype = SurveyUtil.getSurveyItemValue(survey, "计价方式");
		String bzlb = SurveyUtil.getSurveyItemValue(survey, "编制类型");
		if (costtype.equals("模拟清单计价") == true) {
			ConvertConfig.BidListType bidListingType = config.getBidListingType();
			if (bidListingType != null) {
				// 替换值
				switch (bidListingType.ordinal() + 1) {
				case 1: {
					bzlb = "模拟清单";
					break;
				}
				case 2: {
					bzlb = "最高投标限价";
					break;
				}
				case 3: {
					bzlb = "投标报价";
					break;
				}
				}
				// The chosen label is written through writeBZLX rather than the parent's
				// writeBZLB.
				writeBZLX(writer, bzlb);
			} else {
				// 没有选择用工程信息表原来的
				super.writeBZLB(writer, survey);
			}
		} else {
			// 其他则使用工程信息表原来的
			super.writeBZLB(writer, survey);
		}
	}
}
