/*
 * Provides the shared environment for the tender-file tests. serve copies the library directory
 * into a temporary workbench, loads each SQL script into an H2 database beside its copy, points
 * the platform property at the copy and installs a local service strategy on ServiceFactory. stop
 * undoes these steps in reverse. Both static fields are written by serve and read by stop, so the
 * two methods are synchronized and are called as a pair around a test class. The builders then
 * create a listing-priced project through DocumentDirector.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.comm.LocalServiceStrategy;
import com.drametia.support.platform.PlatFormUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.stream.Stream;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/** Test projects built through DocumentDirector, and the local library services over an H2 copy of the install directory. */
public class ZTBFixture {

	private static Server server;
	private static ConnectionManager manager;

	/** Copies the install directory's libraries into the folder, loads them into H2 and serves them to ServiceFactory. */
	public static synchronized void serve(Path workbench) throws IOException, SQLException {
		// A relative path, so it is resolved against the directory the tests run in.
		Path source = Paths.get("workbench");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (!Files.isRegularFile(file)) {
					continue;
				}
				// Resolving the relative path as a string keeps the same subfolders under the
				// temporary workbench.
				Path copy = workbench.resolve(source.relativize(file).toString());
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				String name = file.getFileName().toString();
				if (name.endsWith(".sql")) {
					// Strips the four characters of ".sql", so a script lib/a.sql becomes the H2
					// database lib/a next to it; the script is read as UTF-8.
					String db = copy.toString().substring(0, copy.toString().length() - 4);
					RunScript.execute("jdbc:h2:" + db + ";MV_STORE=FALSE", "root", "<db-password>", copy.toString(),
							StandardCharsets.UTF_8, false);
				}
			}
		}
		// Set only after every copy and script has finished, so the property never names a
		// half-built workbench.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.toString());
		try {
			// The port is fixed at 9092. If starting fails with an SQLException, server stays
			// null, serving continues without it, and stop skips it.
			server = Server.createTcpServer("-tcpPort", "9092").start();
		} catch (SQLException e) {
			server = null;
		}
		manager = new ConnectionManager();
		manager.initialize();
		LocalServiceStrategy strategy = new LocalServiceStrategy();
		strategy.setConnectionManager(manager);
		ServiceFactory.setServiceStrategy(strategy);
	}

	public static synchronized void stop() {
		// The strategy is detached before its connections are closed.
		ServiceFactory.setServiceStrategy(null);
		if (manager != null) {
			manager.closeAll();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	public static Project newProject(String name) {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName(name);
		pdm.setRuleFileName("福建(17费用定额)");
		pdm.setMateDBName(MateDest.MateDB.FJMATERIAL.getName());
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		// Uses the listing calculation type, with the cost quota read by the rule file name set
		// just above.
		return new DocumentDirector().createProject(pdm, CostQuotaUtil.readCostQuotaFrom(pdm.getRuleFileName()));
	}

	/** 办公楼 → 一号楼 → 土建工程 → 土石方工程 with two listings. */
	public static Project buildProject() {
		DocumentDirector director = new DocumentDirector();
		Project project = newProject("办公楼");
		SubProject sub = director.addSubProject(project, "一号楼", -1);
		UnitProject unit = director.addUnitProjectWithNoSpec(sub, "土建工程", "土建", null, null, -1);
		SpecListing spec = director.addSpecListing(unit, "土石方工程", -1);
		// The spec listing's child named FX is the group that the listings are added to.
		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		fx.add(listing("010101001", "平整场地", "m2", 100, 5));
		fx.add(listing("010101002", "挖一般土方", "m3", 40, 30));
		// Every BaseItem gets a project-unique id only after the whole tree is built, so no item
		// is left without one.
		for (BaseItem item : project.getChildItemByClass(BaseItem.class)) {
			item.setId(project.genUniqueID());
		}
		// calc derives the totals from quantities and prices: 100 × 5 = 500 and 40 × 30 = 1200,
		// 1700 together, which is the sum the analysis test expects.
		project.calc();
		return project;
	}

	public static Listing listing(String code, String name, String unit, double qty, double price) {
		Listing listing = new Listing();
		listing.setCode(code);
		// The ZB export writes code and subCode joined, as in LISTNO 010101002001.
		listing.setSubCode("001");
		listing.setName(name);
		listing.setCalcUnit(unit);
		listing.setCalcType(CalcType.UNIT_PRICE);
		listing.setPrice(price);
		// The quantity is stored as an expression, and String.valueOf turns 40 into "40.0".
		listing.setQtyExpr(String.valueOf(qty));
		return listing;
	}
}
