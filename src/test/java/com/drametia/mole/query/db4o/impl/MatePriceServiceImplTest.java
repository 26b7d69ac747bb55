/*
 * Writes db4o month price files into a temporary MonFile folder. The case checks that
 * ReportPeriodServiceImpl lists them by kind, that MatePriceServiceImpl prices one material code
 * across every month file, and that getAllZeroCode finds the codes priced zero. The workbench
 * property is set only after the files are written and closed. After each case the property is
 * cleared, and the databases PeriodInfoServiceImpl keeps open are closed.
 */
package com.drametia.mole.query.db4o.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Month price files of the month folder are listed by kind and priced per material code. */
class MatePriceServiceImplTest {

	@TempDir
	Path workbench;

	@AfterEach
	void reset() {
		PeriodInfoServiceImpl.closeAllDB();
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * codesAndPrices alternates code and price string, so its length must be even; an odd length
	 * throws at the last code.
	 */
	private String writeMonthFile(String name, String... codesAndPrices) {
		File folder = new File(workbench.toFile(), "MonFile");
		folder.mkdirs();
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		// Reflecting with PeriodInfo's own class loader makes the stored objects use the same
		// PeriodInfo class the services read back.
		configuration.common().reflectWith(new JdkReflector(PeriodInfo.class.getClassLoader()));
		File file = new File(folder, name);
		ObjectContainer db = Db4oEmbedded.openFile(configuration, file.getPath());
		for (int i = 0; i < codesAndPrices.length; i += 2) {
			PeriodInfo info = new PeriodInfo();
			info.setCode(codesAndPrices[i]);
			info.setPriceStr(codesAndPrices[i + 1]);
			info.setSource("信息价");
			db.store(info);
		}
		// Closing releases the file before the services open it.
		db.close();
		return file.getPath();
	}

	@Test
	@SuppressWarnings("unchecked")
	void listsAndPricesTheMonthFiles() {
		// The .zhj file is listed as a material file and the .tbj file as a machine file, each
		// named without its extension.
		String monthFile = writeMonthFile("2024年01月.zhj", "0401001", "330.5", "0401002", "0");
		writeMonthFile("2024年01月机械.tbj", "9901001", "700");
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.toString());

		ReportPeriodServiceImpl periods = new ReportPeriodServiceImpl();
		List<ReportPeriodDataModel> materials = periods.queryMaterialFiles();
		assertEquals(1, materials.size());
		assertEquals("2024年01月", materials.get(0).getName());
		assertEquals("2024年01月机械", periods.queryMachineFiles().get(0).getName());

		List<MatePriceDataModel> prices = (List<MatePriceDataModel>) new MatePriceServiceImpl()
				.queryMatePrices("0401001", new RequestPage(10, 1)).getData();
		// Each of the two month files yields one row; the machine file has no 0401001 entry, so
		// its row is expected to price at 0.
		assertEquals(2, prices.size());
		for (MatePriceDataModel price : prices) {
			if ("2024年01月".equals(price.getVendorName())) {
				assertEquals(330.5, price.getPrice(), 1e-9);
				assertEquals("信息价", price.getSource());
			} else {
				assertEquals(0, price.getPrice(), 1e-9);
			}
		}
		// Only 0401002 is stored with price "0", so 0401001 at 330.5 is left out of the zero-code
		// map.
		assertEquals("[0401002]", PeriodInfoServiceImpl.getAllZeroCode(monthFile).keySet().toString());
	}
}
