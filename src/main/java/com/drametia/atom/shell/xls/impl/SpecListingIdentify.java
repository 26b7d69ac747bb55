/*
 * Supplies the three columns of this summary sheet; row marking comes from NamedRowIdentify, which
 * reads 汇总内容 as the name.
 */
package com.drametia.atom.shell.xls.impl;

/** Identifies the rows of the 单位工程造价汇总表: each named summary line other than a total is kept. */
public class SpecListingIdentify extends NamedRowIdentify {

	public SpecListingIdentify() {
		super(new String[][] { { "序号", "" }, { "汇总内容", "名称,项目名称,费用名称" }, { "金额", "金额(元),合计,合价" } });
	}
}
