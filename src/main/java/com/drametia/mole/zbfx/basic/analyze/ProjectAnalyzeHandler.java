/*
 * Gets every step of analysis from SummaryAnalyzeHandler; the constructor only forwards the
 * summary.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.mole.zbfx.basic.model.Summary;

/**
* 工程项目处理器
*/
public class ProjectAnalyzeHandler extends SummaryAnalyzeHandler {

	public ProjectAnalyzeHandler(Summary summary) {
		super(summary);
	}
}
