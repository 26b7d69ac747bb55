/*
 * Inherits all matching, tag writing and field copying from SummaryAnalyzeHandler; only forwards
 * its summary.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.mole.zbfx.basic.model.Summary;

public class CSFBGCAnalyzeHandler extends SummaryAnalyzeHandler {

	public CSFBGCAnalyzeHandler(Summary summary) {
		super(summary);
	}
}
