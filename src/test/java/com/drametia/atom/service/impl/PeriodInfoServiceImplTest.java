package com.drametia.atom.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeriodInfoServiceImplTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeAll() {
		PeriodInfoServiceImpl.closeAllDB();
	}

	private static PeriodInfo price(String code, String price) {
		PeriodInfo info = new PeriodInfo();
		info.setCode(code);
		info.setPriceStr(price);
		info.setSource("信息价");
		return info;
	}

	private String writePriceFile() {
		File file = dir.resolve("2024年01月.zhj").toFile();
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		configuration.common().reflectWith(new JdkReflector(PeriodInfo.class.getClassLoader()));
		ObjectContainer db = Db4oEmbedded.openFile(configuration, file.getPath());
		ReportPeriodDataModel period = new ReportPeriodDataModel();
		period.setName("2024年01月");
		period.setPeriodType("综合价");
		db.store(period);
		db.store(price("0101001", "12.5"));
		db.store(price("0101002", "0"));
		db.store(price("0101003", ""));
		db.close();
		return file.getPath();
	}

	@Test
	void readsPricesOfAPeriodFile() {
		String path = writePriceFile();
		assertTrue(PeriodInfoServiceImpl.checkMonFileFormat(path));

		assertEquals("12.5", PeriodInfoServiceImpl.queryMaterialMarketPrice("0101001", path).getPriceStr());
		assertNull(PeriodInfoServiceImpl.queryMaterialMarketPrice("9999999", path));

		Map<String, PeriodInfo> priced = PeriodInfoServiceImpl.getAllExitCode(null, path);
		assertEquals(1, priced.size());
		assertTrue(priced.containsKey("0101001"));
		Map<String, PeriodInfo> zero = PeriodInfoServiceImpl.getAllZeroCode(path);
		assertEquals(2, zero.size());

		assertEquals("综合价", PeriodInfoServiceImpl.queryReportPeriodInfo(path).getPeriodType());
	}

	@Test
	void aMissingFileIsNoPriceFile() {
		String path = dir.resolve("none.zhj").toString();
		assertFalse(PeriodInfoServiceImpl.checkMonFileFormat(path));
		assertNull(PeriodInfoServiceImpl.queryMaterialMarketPrice("0101001", path));
		assertTrue(PeriodInfoServiceImpl.getAllExitCode(null, path).isEmpty());
	}
}
