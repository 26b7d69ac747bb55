package com.drametia.atom.systemparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemPathInfoTest {

	@AfterEach
	void clearWorkbench() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	@Test
	void everyPathLiesUnderTheInstallDirectory(@TempDir Path dir) {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, dir.toString());
		String root = dir.toFile().getAbsolutePath() + File.separator;
		assertEquals(root, SystemPathInfo.getWorkBenchPath());
		assertEquals(root + "SystemData" + File.separator, SystemPathInfo.getSystemDataFilePath());
		assertEquals(root + "MonFile" + File.separator + "a.zhj", SystemPathInfo.getMonthFilePath() + "a.zhj");
		assertEquals(new File(root + "SystemData/Report/report/design/").getPath(),
				new File(SystemPathInfo.getReportFilePath() + "/report/design/").getPath());
		assertEquals(new File(root, "SystemData/CostQuota/17/PrecisionSetting.xml").getPath(),
				SystemPathInfo.getPrecisionSettingFilePath("17"));
		String[] paths = { SystemPathInfo.getAreaWorkBenchPath(), SystemPathInfo.getUserDataFilePath(),
				SystemPathInfo.getImportXlsFilePath(), SystemPathInfo.getDefaultWorkCatalog(),
				SystemPathInfo.getSystemTmpFilePath(), SystemPathInfo.getManualCGJXPath(),
				SystemPathInfo.getServerConfigPath(), SystemPathInfo.getUserPriceFixFilePath() };
		for (String path : paths) {
			assertTrue(path.startsWith(root), path);
		}
		assertFalse(SystemPathInfo.getReportFilePath().endsWith(File.separator));
	}
}
