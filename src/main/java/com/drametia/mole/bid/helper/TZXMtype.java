/*
 * Input kinds such as long and short dates, single and multiple options, text, numbers and trees,
 * each with a Chinese label.
 */
package com.drametia.mole.bid.helper;

public enum TZXMtype {
	LONG_DATE("长日期(xxxx-xx-xx)"), SHORT_DATE("短日期(xxxx-xx)"), SINGLE_OPTION(
			"单选"), MULTI_OPTION("多选"), TEXT("文本"), DIGIT("数值"), TREE_SINGLE_OPTION(
			"树形单选"), POP_TREE("分部指标模板树形");
	private String desc;

	private TZXMtype(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

}
