/*
 * Relies entirely on SummaryAnalyzeHandler; it only passes the summary to the base constructor.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.mole.zbfx.basic.model.Summary;

/**
* 管理件处理器
*/
public class GLJAnalyzeHandler extends SummaryAnalyzeHandler {

	public GLJAnalyzeHandler(Summary summary) {
		super(summary);
	}
}
