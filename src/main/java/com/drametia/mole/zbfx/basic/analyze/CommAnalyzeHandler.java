/*
 * Adds no behaviour of its own; every step of analysis runs in SummaryAnalyzeHandler.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.mole.zbfx.basic.model.Summary;

//通用规则解析
public class CommAnalyzeHandler extends SummaryAnalyzeHandler {

	public CommAnalyzeHandler(Summary summary) {
		super(summary);
	}
}
