package com.drametia.mole.query.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped libraries, loaded into H2 files and served over loopback TCP, answer through the local services. */
class LocalServiceStrategyTest {

	@TempDir
	static Path workbench;

	private static Server server;
	private static ConnectionManager manager;
	private static LocalServiceStrategy strategy;

	/** Copies the library folders of the install directory and loads each SQL file into the H2 file beside it. */
	static void loadLibraries(Path target) throws IOException, SQLException {
		Path source = Paths.get("workbench");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = file.getFileName().toString();
				if (!Files.isRegularFile(file) || !(name.endsWith(".sql") || name.endsWith(".conf") || name.equals("dbs.xml"))) {
					continue;
				}
				Path copy = target.resolve(source.relativize(file).toString());
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				if (name.endsWith(".sql")) {
					String db = copy.toString().substring(0, copy.toString().length() - 4);
					RunScript.execute("jdbc:h2:" + db + ";MV_STORE=FALSE", "root", "<db-password>", copy.toString(),
							StandardCharsets.UTF_8, false);
				}
			}
		}
	}

	@BeforeAll
	static void serve() throws Exception {
		loadLibraries(workbench);
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.toString());
		try {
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
		assertEquals(3, service.getCharacterData("LISTING13", "010101001").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void looksUpAMaterialByName() {
		IMaterialService service = (IMaterialService) strategy.createService(IMaterialService.class);
		IResponseDataNPage page = service.quickQuery("水泥", new RequestPage(20, 1), new MateDest("XMMATERIAL", MateDest.SYSTEM_SOURCE));
		List<MaterialDataModel> rows = (List<MaterialDataModel>) page.getData();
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
		assertEquals("R*1.18", adjusts.get(0).getExpr());
		assertNotNull(service.queryChapter("TJ02", "A1"));
	}

	@Test
	void writesAQuotaOnlyInWriteMode() {
		IQuotaService service = (IQuotaService) strategy.createService(IQuotaService.class);
		QuotaDataModel model = new QuotaDataModel();
		model.setNumber("A1-900");
		model.setName("补充挖土");
		model.setUnit("m3");
		assertThrows(RemoteBusinessException.class, () -> service.createQuota("TJ02", model));
		manager.switchToWriteMode();
		try {
			service.createQuota("TJ02", model);
			assertEquals("补充挖土", service.queryQuotaDetail("TJ02", "A1-900").getName());
			assertThrows(RemoteBusinessException.class, () -> service.createQuota("TJ02", model));
		} finally {
			manager.switchToReadOnlyMode();
		}
		assertTrue(new File(workbench.toFile(), "SystemData/定额库/TJ02/TJ02.h2.db").isFile());
	}
}
