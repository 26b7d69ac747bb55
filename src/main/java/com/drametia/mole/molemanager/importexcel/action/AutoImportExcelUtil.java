/*
 * Loads the sheet-type configuration from importExcel.xml under the import path. ConfigAssistant
 * maps ImportType elements to SheetType objects. The method returns null when the file is absent
 * or the parsed result is not a List.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;

import java.io.File;
import java.util.List;

public class AutoImportExcelUtil {
	/**
	 * 读取导入Excel的报表类型配置
	 * @return 报表类型列表，配置文件不存在或内容无效时为null
	 */
	public static List<SheetType> readType() {
		// The path prefix is concatenated directly with the file name, so it must end with a
		// separator for the file to be found.
		String configFile = SystemPathInfo.getImportXlsFilePath() + "importExcel.xml";
		if (!hasTypeFile(configFile)) {
			return null;
		}
		ConfigAssistant configAssistant = new ConfigAssistant();
		configAssistant.addLoaderByClass(DrametiaImportExcelAction.class);
		configAssistant.alias(SheetType.class, "ImportType");
		configAssistant.autoMark(SheetType.class);
		Object dto = configAssistant.readConfig(configFile);
		if(dto instanceof List){
			return (List<SheetType>) dto;
		}
		return null;
	}

	// 判断报表文件是是否存在
	private static boolean hasTypeFile(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
}
