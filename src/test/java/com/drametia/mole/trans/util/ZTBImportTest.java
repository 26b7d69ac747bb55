/*
 * Round-trips tender files. A fixture project is exported to ZB or TB by ZTBSystemPersist, then
 * ZbUtil or TbUtil checks the file against a fresh project and imports it, collecting problems in
 * an error list that must stay empty. Two further tests use hand-written files. A ZB file whose
 * pricing method differs from the target's must be refused by canImportFile, and a CX XML file is
 * read through CXXmlFileAssistant.
 */
package com.drametia.mole.trans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.cxxml.CXXmlFileAssistant;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.zb.util.ZbUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ZB file exported from a project is imported into a new project as the wizard does; a CX XML file likewise. */
class ZTBImportTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
	}

	@Test
	void zbFileComesBackIntoANewProjectWithItsListingsLocked() throws Exception {
		File file = dir.resolve("办公楼.ZB").toFile();
		new ZTBSystemPersist().exportZBFile(ZTBFixture.buildProject(), new ConvertConfig(), file.getPath());

		Project target = ZTBFixture.newProject("新工程");
		assertTrue(ZbUtil.canImportFile(target, file.getPath()), "a MOLE file of version 2.x fits a 17 project");
		List<String> errors = new ArrayList<String>();
		// Problems are appended to errors rather than thrown, hence the isEmpty check with the
		// list as its message.
		ZbUtil.importZBFile(file.getPath(), target, new ConvertConfig(), errors);

		assertTrue(errors.isEmpty(), errors.toString());
		// The imported project takes the file's project name, replacing the one it was created
		// with.
		assertEquals("办公楼", target.getName());
		UnitProject unit = target.getChildrenByClass(UnitProject.class).get(0);
		assertEquals("土建工程", unit.getName());
		List<Listing> listings = target.getChildrenByClass(Listing.class);
		assertEquals(2, listings.size());
		assertEquals("挖一般土方", listings.get(1).getName());
		assertEquals("m3", listings.get(1).getCalcUnit());
		// Listing 1 was built with quantity 40, and the ZB file carries it as QUANTITY 40.
		assertEquals(40, listings.get(1).getQty(), 1e-9);
		assertTrue(target.isInBiding(), "a 17 tender file puts the project in bidding");
		for (CostItem item : target.getChildrenByClass(CostItem.class)) {
			// The same instance, not just an equal one: each imported cost item's id path must
			// lead back to it.
			assertSame(item, target.getItemByIDPath(item.getIDPath()), "every imported item is located by its id path");
		}
	}

	@Test
	void aQuotaOfAZBFileComesBackWithTheQuantityOfItsUnit() throws Exception {
		Project project = ZTBFixture.buildProject();
		Quota quota = new Quota();
		quota.setName("人工挖土方");
		quota.setCalcUnit("100m3");
		// The quota goes under the second listing, 挖一般土方.
		project.getChildrenByClass(Listing.class).get(1).add(quota);
		quota.setQty("40");
		File file = dir.resolve("办公楼.ZB").toFile();
		// Quota export is switched on here, unlike in the other tests.
		new ZTBSystemPersist().exportZBFile(project, new ConvertConfig().setExportQuota(true), file.getPath());

		Project target = ZTBFixture.newProject("新工程");
		List<String> errors = new ArrayList<String>();
		ZbUtil.importZBFile(file.getPath(), target, new ConvertConfig(), errors);

		assertTrue(errors.isEmpty(), errors.toString());
		Quota imported = target.getChildrenByClass(Quota.class).get(0);
		assertEquals("100m3", imported.getCalcUnit());
		// Entered as 40, the quota comes back in its 100m3 unit: 40 / 100 = 0.4.
		assertEquals(0.4, imported.getQty(), 1e-9);
	}

	@Test
	void tbFileComesBackIntoANewProject() throws Exception {
		File file = dir.resolve("办公楼.TB").toFile();
		new ZTBSystemPersist().exportTBFile(ZTBFixture.buildProject(), new ConvertConfig(), file.getPath());

		Project target = ZTBFixture.newProject("新工程");
		assertTrue(TbUtil.canImportFile(target, file.getPath()));
		List<String> errors = new ArrayList<String>();
		TbUtil.importTBFile(file.getPath(), target, new ConvertConfig(), errors);

		assertTrue(errors.isEmpty(), errors.toString());
		List<Listing> listings = target.getChildrenByClass(Listing.class);
		assertEquals(2, listings.size());
		assertEquals("010101001", listings.get(0).getCode());
		assertEquals("平整场地", listings.get(0).getName());
		assertEquals(100, listings.get(0).getQty(), 1e-9);
	}

	@Test
	void aFileOfAnotherPricingMethodIsNotTaken() throws Exception {
		File file = dir.resolve("定额.ZB").toFile();
		// Written by hand with only the survey part; JJLX there names quota pricing, while the
		// target below is set to listing pricing.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"GB2312\"?><INVITEBIDDINGPROJECT VER=\"2.0\">"
				+ "<PRJSURVEY><SOFTID>MOLE</SOFTID><JJLX>定额</JJLX></PRJSURVEY></INVITEBIDDINGPROJECT>")
				.getBytes(Charset.forName("GB18030")));
		Project target = ZTBFixture.newProject("新工程");
		target.getSurvey().getItemByName("计价方式").setValue("清单计价");
		// canImportFile may show a dialog when it refuses. This timer runs on the SWT event loop
		// every 300 ms and closes any visible shell, rescheduling itself until it has closed one,
		// so the call does not wait for a user.
		Display.getDefault().timerExec(300, new Runnable() {
			public void run() {
				boolean closed = false;
				for (Shell shell : Display.getDefault().getShells()) {
					if (shell.isVisible()) {
						shell.close();
						closed = true;
					}
				}
				if (!closed) {
					Display.getDefault().timerExec(300, this);
				}
			}
		});
		assertFalse(ZbUtil.canImportFile(target, file.getPath()));
	}

	@Test
	void cxXmlFileIsReadIntoTheProject() throws Exception {
		File file = dir.resolve("老工程.xml").toFile();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"GB2312\"?>"
				+ "<gczjwj mc=\"老工程\" gcbh=\"001\" jjlx=\"清单计价\"><dxgc mc=\"一号楼\"><dwgc mc=\"土建工程\" zylb=\"土建\">"
				+ "<fxgc mc=\"土石方工程\"><qdxm><qd bh=\"010101001001\" mc=\"平整场地\" dw=\"m2\" lb=\"单价\" gcl=\"120\"/></qdxm></fxgc>"
				+ "</dwgc></dxgc></gczjwj>").getBytes(Charset.forName("GB18030")));
		CXXmlFileAssistant assistant = new CXXmlFileAssistant();
		assertTrue(assistant.canImportFile(file.getPath()));

		Project target = ZTBFixture.newProject("老工程");
		ConvertConfig config = new ConvertConfig();
		// The import is given the target's cost quota name explicitly through the config.
		config.setCostQuotaName(target.getCostQuotaName());
		assertTrue(assistant.importXMLFile(file.getPath(), target, config));
		List<Listing> listings = target.getChildrenByClass(Listing.class);
		assertEquals(1, listings.size());
		assertEquals("平整场地", listings.get(0).getName());
		// The listing quantity from gcl 120 is checked only after calc has run.
		target.calc();
		assertEquals(120, listings.get(0).getQty(), 1e-9);
		// Item 0 of the project is the sub project from the dxgc element.
		assertEquals("一号楼", target.getItem(0).getName());
	}
}
