package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.mole.zbfx.basic.model.Summary;

/**
* 单位工程分析器
*/
public class UnitAnalyzeHandler extends SummaryAnalyzeHandler{

	public UnitAnalyzeHandler(Summary summary) {
		super(summary);
	}
}
