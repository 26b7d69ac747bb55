/*
 * Points the workbench property at a temp folder, writes a system-level settings file there, and
 * checks how the GlobalParams singleton combines it with defaults and a user file. Loaded values
 * win, and absent keys fall back to the getter's default. saveDefaultConfig writes only the keys
 * changed since loading and clears the modified flag. refresh reloads from disk.
 */
package com.drametia.atom.systemparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalParamsTest {

	/**
	 * GlobalParams is shared across tests, so the property is dropped and the params refreshed to
	 * keep the temp folder's values out of later tests.
	 */
	@AfterEach
	void clearWorkbench() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
		GlobalParams.getParams().refresh();
	}

	@Test
	void userSettingsOverlayTheDefaultsAndOnlyChangesAreSaved(@TempDir Path dir) throws Exception {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, dir.toString());
		// SystemPathInfo resolves its folders from the workbench property set just above, and the
		// file must exist before refresh reads it.
		File system = new File(SystemPathInfo.getSystemDataFilePath(), GlobalParams.FILE_NAME);
		system.getParentFile().mkdirs();
		Files.write(system.toPath(), "REPORT_FEE_CODE_AUTO=true\nBACKUP_COUNT=7\nMATE_ERP_PATTERN=^E\n".getBytes(StandardCharsets.UTF_8));

		GlobalParams params = GlobalParams.getParams();
		params.refresh();
		assertTrue(params.getBoolParam("REPORT_FEE_CODE_AUTO", false));
		assertTrue(params.getBoolParam("START_CLOUD_SERVICE", true));
		assertEquals(7, GlobalParamsUtils.getBackupCount());
		// Neither key is in the file, so 10 and null come from defaults.
		assertEquals(10, GlobalParamsUtils.getMaxOpenPrjCount());
		assertNull(GlobalParamsUtils.getUserBackupPath());
		assertFalse(params.isModified());

		params.setBoolParam("MergeCosttabsum", true);
		params.setProperty("PRECISION_FORMAT_QTY", "0.000");
		assertTrue(params.isModified());
		params.saveDefaultConfig();
		assertFalse(params.isModified());

		Properties user = new Properties();
		try (FileInputStream in = new FileInputStream(new File(SystemPathInfo.getUserDataFilePath(), GlobalParams.FILE_NAME))) {
			user.load(in);
		}
		assertEquals("true", user.getProperty("MergeCosttabsum"));
		assertEquals("0.000", user.getProperty("PRECISION_FORMAT_QTY"));
		// BACKUP_COUNT came only from the system file and is not copied into the user file.
		assertNull(user.getProperty("BACKUP_COUNT"));

		// This change is never saved, so refresh brings back the stored true.
		params.setBoolParam("MergeCosttabsum", false);
		params.refresh();
		assertTrue(params.getBoolParam("MergeCosttabsum", false));
		assertEquals("0.000", params.getProperty("PRECISION_FORMAT_QTY"));
	}
}
