/*
 * Temporarily turns off the global MergeCosttabsum parameter. initIsMergeInExportXml returns the
 * previous value, or false if it is unset, and restoreIsMergeInExportXml writes that value back,
 * so callers pair the two, as in a finally block.
 */
package com.drametia.mole.bid.util;

import com.drametia.atom.systemparam.GlobalParams;

public class ExportXmlUtil
{

	public static boolean initIsMergeInExportXml()
	{
		GlobalParams params = GlobalParams.getParams();
		boolean trueIsMerge = params.getBoolParam("MergeCosttabsum", false); // 插件之前导出Xml是否合并（true：合并）
		params.setProperty("MergeCosttabsum", "false"); // 关闭合并入Xml
		return trueIsMerge;
	}

	public static void restoreIsMergeInExportXml(boolean isMerge)
	{
		GlobalParams.getParams().setProperty("MergeCosttabsum", String.valueOf(isMerge)); // 恢复之前的导出入Xml设置
	}
}
