/*
 * Loads the shipped library SQL scripts from the working directory's workbench into H2 files under
 * a temporary workbench, then queries them through LocalServiceStrategy services. Setup runs in
 * order: load the libraries, set the workbench property, start the TCP server, initialize the
 * ConnectionManager and attach it to the strategy. The manager and databases are shared by every
 * test in the class. Each test that writes switches to write mode and returns to read-only mode in
 * finally, so later tests see the same mode.
 */
package com.drametia.mole.query.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.WorkContentDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The shipped libraries, loaded into H2 files and served over loopback TCP, answer through the local services. */
class LocalServiceStrategyTest {

	@TempDir
	static Path workbench;

	/**
	 * Stays null when port 9092 is already taken, so stop only stops a server this class started.
	 */
	private static Server server;
	private static ConnectionManager manager;
	private static LocalServiceStrategy strategy;

	/** Copies the library files of the install directory and loads each SQL file into the H2 file beside it. */
	static void loadLibraries(File source, File target) throws IOException, SQLException {
		// source must be an existing directory, since listFiles gives null otherwise and the loop
		// throws.
		for (File file : source.listFiles()) {
			File copy = new File(target, file.getName());
			String name = file.getName();
			if (file.isDirectory()) {
				loadLibraries(file, copy);
			} else if (name.endsWith(".sql") || name.endsWith(".conf") || name.equals("dbs.xml")) {
				copy.getParentFile().mkdirs();
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (name.endsWith(".sql")) {
					// Cuts the four characters of .sql to name the database. For example,
					// TJ02/TJ02.sql becomes TJ02/TJ02, and with MV_STORE=FALSE H2 stores it as
					// TJ02.h2.db, the file the write test looks for.
					String db = copy.getPath().substring(0, copy.getPath().length() - 4);
					// The last argument false stops at the first failing statement instead of
					// continuing.
					RunScript.execute("jdbc:h2:" + db + ";MV_STORE=FALSE", "root", "<db-password>", copy.getPath(),
							StandardCharsets.UTF_8, false);
				}
			}
		}
	}

	@BeforeAll
	static void serve() throws Exception {
		String[] libraries = { "SystemData/清单库", "SystemData/定额库", "SystemData/材料库", "SystemData/QuotaReplace",
				"UserData/定额库", "UserData/材料库" };
		for (String library : libraries) {
			loadLibraries(new File("workbench", library), new File(workbench.toFile(), library));
		}
		// Set before the manager is created and initialized.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.toString());
		try {
			// If the port is busy, the SQLException is swallowed, server stays null and the tests
			// use the server already listening.
			server = Server.createTcpServer("-tcpPort", "9092").start();
		} catch (SQLException e) {
			// an H2 server of the start command already listens on the default port
		}
		manager = new ConnectionManager();
		manager.initialize();
		strategy = new LocalServiceStrategy();
		strategy.setConnectionManager(manager);
	}

	@AfterAll
	static void stop() {
		// Connections are closed before the server stops; the property is cleared last so it
		// doesn't reach other test classes.
		manager.closeAll();
		if (server != null) {
			server.stop();
		}
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	@Test
	void looksUpAListingByCode() {
		IListingService service = (IListingService) strategy.createService(IListingService.class);
		ListingDataModel listing = service.queryListingDetail("LISTING13", "010101001");
		assertEquals("平整场地", listing.getName());
		assertEquals("m2", listing.getUnit());
		assertEquals("按设计图示尺寸以建筑物首层建筑面积计算", service.getMeasureRuleName("LISTING13", "010101001"));
		// The listing 010101001 in LISTING13 is expected to carry three character rows.
		assertEquals(3, service.getCharacterData("LISTING13", "010101001").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void looksUpAMaterialByName() {
		IMaterialService service = (IMaterialService) strategy.createService(IMaterialService.class);
		IResponseDataNPage page = service.quickQuery("水泥", new RequestPage(20, 1), new MateDest("XMMATERIAL", MateDest.SYSTEM_SOURCE));
		List<MaterialDataModel> rows = (List<MaterialDataModel>) page.getData();
		// Two materials named like 水泥 are expected in XMMATERIAL, the first being 0401001.
		assertEquals(2, rows.size());
		assertEquals("0401001", rows.get(0).getNumber());
		assertEquals("P.O 32.5", rows.get(0).getSpec());
	}

	@Test
	void readsAQuotaWithItsAdjustments() {
		IQuotaService service = (IQuotaService) strategy.createService(IQuotaService.class);
		QuotaDataModel quota = service.queryQuotaDetail("TJ02", "A1-1");
		assertEquals("100m3", quota.getUnit());
		assertEquals("TJ02", quota.getSpec());
		List<StdAdjustDataModel> adjusts = service.getAdjust("TJ02", "A1-1");
		// Only the first adjustment of A1-1 is checked, by its expression.
		assertEquals("R*1.18", adjusts.get(0).getExpr());
		assertNotNull(service.queryChapter("TJ02", "A1"));
	}

	@Test
	void findsTheReplacementOfADeprecatedQuota() {
		IQuotaReplaceService service = (IQuotaReplaceService) strategy.createService(IQuotaReplaceService.class);
		List<QuotaReplaceModel> replaces = service.findDeprecatedlQuotaReplaceModel("A1-1", "TJ02");
		// The first replacement of the deprecated A1-1 in TJ02 is A1-2.
		assertEquals("A1-2", replaces.get(0).getNqno());
		assertTrue(service.getSchemeDesc("系统方案/废弃定额转换", true).startsWith("废弃定额转换"));
	}

	/**
	 * In read-only mode, creating in the system library TJ02 throws while the User library
	 * accepts. In write mode TJ02 accepts the first create, and the second create of A1-900 throws
	 * because that number now exists.
	 */
	@Test
	void writesASystemQuotaOnlyInWriteModeAndAUserQuotaAlways() {
		final IQuotaService service = (IQuotaService) strategy.createService(IQuotaService.class);
		final QuotaDataModel model = new QuotaDataModel();
		model.setNumber("A1-900");
		model.setName("补充挖土");
		model.setUnit("m3");
		Executable create = new Executable() {
			public void execute() {
				service.createQuota("TJ02", model);
			}
		};
		assertThrows(RemoteBusinessException.class, create);
		service.createQuota("User", model);
		assertEquals("m3", service.queryQuotaDetail("User", "A1-900").getUnit());
		manager.switchToWriteMode();
		try {
			service.createQuota("TJ02", model);
			assertEquals("补充挖土", service.queryQuotaDetail("TJ02", "A1-900").getName());
			assertThrows(RemoteBusinessException.class, create);
		} finally {
			manager.switchToReadOnlyMode();
		}
		// Shows the write reached the page-store file under the temporary workbench, not the
		// install directory.
		assertTrue(new File(workbench.toFile(), "SystemData/定额库/TJ02/TJ02.h2.db").isFile());
	}

	/**
	 * The name holds brackets and a percent sign, and % is a LIKE wildcard, so the partial search
	 * for [含水率30% must still return exactly the one row.
	 */
	@Test
	void findsAWorkContentByANameHoldingABracketAndAPercentSign() {
		IWorkContentService service = (IWorkContentService) strategy.createService(IWorkContentService.class);
		WorkContentDataModel model = new WorkContentDataModel();
		model.setName("土方挖填[含水率30%以内]");
		manager.switchToWriteMode();
		try {
			service.createWorkContent("LISTING13", model);
		} finally {
			manager.switchToReadOnlyMode();
		}
		assertEquals(1, ((List<?>) service.selectWorkContents("LISTING13", "[含水率30%", new RequestPage(20, 1)).getData()).size());
	}

	/**
	 * The name holds an underscore and a percent sign, both LIKE wildcards, so the exact-name
	 * search must return exactly the one saved listing.
	 */
	@Test
	void findsAListingByTheExactNameHoldingAPercentSign() {
		IListingService service = (IListingService) strategy.createService(IListingService.class);
		ListingDataModel model = new ListingDataModel();
		model.setNumber("010101999");
		model.setName("挖土方_含水率30%以内");
		manager.switchToWriteMode();
		try {
			service.saveListing("LISTING13", model, false);
		} finally {
			manager.switchToReadOnlyMode();
		}
		assertEquals(1, ((List<?>) service.queryBySingleField("LISTING13", "挖土方_含水率30%以内", "名称", 2, new RequestPage(20, 1)).getData()).size());
	}
}
