/*
 * Supplies the three columns of this summary sheet; row marking comes from NamedRowIdentify, which
 * reads 单项工程名称 as the name.
 */
package com.drametia.atom.shell.xls.impl;

/** Identifies the rows of the 工程项目造价汇总表: each named row other than a total is a sub project. */
public class SubProjectIdentify extends NamedRowIdentify {

	public SubProjectIdentify() {
		super(new String[][] { { "序号", "" }, { "单项工程名称", "工程名称,名称,项目名称" }, { "金额", "金额(元),合计,合价" } });
	}
}
