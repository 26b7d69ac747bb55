/*
 * Round-trips a project through BIM exchange files. SSFixture builds a priced project and exports
 * it to a .bqi file, which is copied under a .bqe name. The .bqe is imported either into an
 * already open project, through the import dialog, or as a new saved project, through
 * ImportOperation. assertSameListings compares listings field by field and checks that the library
 * quota's contents and totals survive. The open-project test also requires both a missing file and
 * a file cut in half to fail with SSImportException.
 */
package com.drametia.mole.ss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.molemanager.ui.action.dialog.ImportBimFileProjectDilaog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.ss.exception.SSImportException;
import com.drametia.mole.trans.util.ZTBFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** A project exported as a BIM file (.bqi) comes back as a .bqe file into a new project and into an open one. */
class BimImporterTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		SSFixture.serve(workbench);
	}

	@AfterAll
	static void stop() {
		SSFixture.stop();
	}

	/**
	 * Calls BimImporter directly with the BIM flag set, just as SSFixture.export does, so the
	 * failure cases reach the importer without the dialog in between.
	 */
	private static void importInto(Project project, String path) {
		SSInfoHolder holder = new SSInfoHolder();
		holder.setBimFile(true);
		new BimImporter(project, holder, ModifyZCOrSBUtil.getSyncProc()).importBimFile(path);
	}

	/**
	 * Listings must match in order, code, sub-code, name, unit and quantity. The first imported
	 * quota must be TJ02 A1-39 with quantity 1 and the same total as the source quota, and the
	 * first listing's total must match too.
	 */
	static void assertSameListings(Project expected, List<Listing> actual) {
		List<Listing> listings = expected.getChildrenByClass(Listing.class);
		assertEquals(listings.size(), actual.size());
		for (int i = 0; i < listings.size(); i++) {
			assertEquals(listings.get(i).getCode(), actual.get(i).getCode());
			assertEquals(listings.get(i).getSubCode(), actual.get(i).getSubCode());
			assertEquals(listings.get(i).getName(), actual.get(i).getName());
			assertEquals(listings.get(i).getCalcUnit(), actual.get(i).getCalcUnit());
			assertEquals(listings.get(i).getQty(), actual.get(i).getQty(), 1e-9);
		}
		Quota quota = actual.get(0).getChildrenByClass(Quota.class).get(0);
		assertEquals("A1-39", quota.getCode());
		assertEquals("TJ02", quota.getQuotaDef());
		assertEquals(1, quota.getQty(), 1e-9);
		Quota source = expected.getChildrenByClass(Quota.class).get(0);
		// If this total were zero the equality below would pass trivially, so the source quota
		// must carry priced contents.
		assertTrue(source.getTotal() > 0, "the library quota has contents with prices");
		assertEquals(source.getTotal(), quota.getTotal(), 1e-6);
		assertEquals(listings.get(0).getTotal(), actual.get(0).getTotal(), 1e-6);
	}

	@Test
	void anExportedFileComesBackIntoAnOpenProject() throws Exception {
		Project source = SSFixture.buildProject();
		File bqi = SSFixture.export(source, dir);
		String text = new String(Files.readAllBytes(bqi.toPath()), "UTF-8");
		// The export must start with a UTF-8 XML declaration, a newline and then the DrametiaDoc
		// root.
		assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DrametiaDoc"), text);
		File bqe = dir.resolve("办公楼.bqe").toFile();
		Files.copy(bqi.toPath(), bqe.toPath());

		final Project open = SSFixture.onShippedMaterials(ZTBFixture.newProject("已打开工程"));
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(dir.resolve("已打开工程.prj").toFile());
		ProjectHelper helper = new ProjectHelper(pdm);
		helper.setProject(open);
		// The dialog imports into the active project, so the helper is registered and made active
		// first and removed once the import returns.
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		new ImportBimFileProjectDilaog(null).importSSFile(bqe.getPath());
		manager.removeProjectHelper(helper);
		// The import replaces the open project's name with the name in the file.
		assertEquals("办公楼", open.getName());
		SubProject sub = open.getChildrenByClass(SubProject.class).get(0);
		assertEquals("一号楼", sub.getName());
		assertEquals("土建工程", sub.getItem(0).getName());
		assertSameListings(source, open.getChildrenByClass(Listing.class));

		// Nothing is ever written at this path, so the import must fail on a missing file.
		final String missing = dir.resolve("无.bqe").toString();
		assertThrows(SSImportException.class, new Executable() {
			public void execute() {
				importInto(open, missing);
			}
		});
		final File cut = dir.resolve("半截.bqe").toFile();
		// The first half of the text (half its chars, encoded as UTF-8) is truncated XML, and
		// reading it must raise SSImportException.
		Files.write(cut.toPath(), text.substring(0, text.length() / 2).getBytes("UTF-8"));
		assertThrows(SSImportException.class, new Executable() {
			public void execute() {
				importInto(open, cut.getPath());
			}
		});
	}

	@Test
	void anExportedFileBecomesANewSavedProject() throws Exception {
		Project source = SSFixture.buildProject();
		File bqe = dir.resolve("办公楼.bqe").toFile();
		Files.copy(SSFixture.export(source, dir).toPath(), bqe.toPath());
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(dir.resolve("新工程.prj").toFile());
		pdm.setName("新工程");
		// These fields set the rule file, calculation type and material library for the new
		// project; the material library must be the one that is shipped.
		pdm.setRuleFileName("福建(17费用定额)");
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		pdm.setMateDBName(MateDest.MateDB.XMMATERIAL.getName());

		Display display = Display.getDefault();
		// Information boxes raised during the import are answered automatically, and the finally
		// block cancels the answerer whether the import succeeds or throws.
		Runnable answerer = SSFixture.answerMessages(display);
		try {
			assertTrue(new ImportOperation().importBIMFile(pdm, false, bqe.getPath()));
		} finally {
			display.timerExec(-1, answerer);
		}

		// A successful import must have written the project file at the model's path.
		assertTrue(new File(pdm.getPath()).isFile());
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = new ProjectHelper(pdm);
		manager.addProjectHelper(helper);
		// The file is reloaded through a fresh helper, so the checks run on what was written to
		// disk and not on a project still held in memory.
		manager.loadProject(helper);
		Project saved = helper.getProject();
		assertEquals("办公楼", saved.getName());
		assertSameListings(source, saved.getChildrenByClass(Listing.class));
	}
}
