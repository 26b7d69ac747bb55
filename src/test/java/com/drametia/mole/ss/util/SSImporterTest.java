/*
 * Exercises reading .ss exchange files. ssFile builds one by encrypting a generated DrametiaDoc,
 * Base64-encoding it and wrapping it in an outer XML envelope; assertImported checks the listing,
 * its features and the priced quota that result. The first test imports into an open project,
 * refuses a document whose version is above 2.0 and reads a plain document. It counts the files in
 * the system temp folder each time, so the decrypted copy must always be removed. The second test
 * drives the new-project wizard's factory for .ss, .ss2, .bqe and .sl, then reloads the project it
 * saves.
 */
package com.drametia.mole.ss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.molemanager.frame.ApplicationWorkbenchWindowAdvisor;
import com.drametia.mole.molemanager.importproject.CreateImportBIMComposite;
import com.drametia.mole.molemanager.importproject.CreateImportSLComposite;
import com.drametia.mole.molemanager.importproject.CreateImportSSFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.ss.exception.SSImportException;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.sec.documnet.cipher.CipherFixture;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A quantity exchange file (.ss: an XML envelope holding the encrypted document) is read into an open project and, through the new-project wizard's panel, into a new one. */
class SSImporterTest {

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
	 * The version argument fills the DrametiaDoc version attribute that the importer compares with
	 * its supported version. The listing's character attribute holds name=value pairs separated by
	 * semicolons.
	 */
	private static String document(String version) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><DrametiaDoc version=\"" + version + "\"><SoftInfo name=\"爽算\" version=\"1.0\"/>"
				+ "<Project name=\"算量工程\" type=\"清单计价\"><SubProject name=\"一号楼\"><UnitProject name=\"土建工程\" type=\"土建\">"
				+ "<GroupListing><SpecListing name=\"土石方工程\">"
				+ "<Listing code=\"010101001001\" year=\"2017\" name=\"平整场地\" unit=\"m2\" character=\"土壤类别=一类土;弃土运距=5km\" qty=\"120\">"
				+ "<Quota spec=\"02土建定额\" code=\"A1-39\" name=\"平整场地\" unit=\"m2\" qty=\"120\" calcType=\"合价\"><Adjusts/></Quota></Listing>"
				+ "</SpecListing></GroupListing></UnitProject></SubProject></Project></DrametiaDoc>";
	}

	/**
	 * The inner document is encrypted with the TSSCipherHandler cipher, Base64-encoded and placed
	 * in a DATA element. The wizard reads the envelope's listing attribute to choose the cost
	 * quota.
	 */
	private File ssFile(String name, String version) throws Exception {
		File file = dir.resolve(name).toFile();
		String data = Base64Utils.encode(CipherFixture.document("TSSCipherHandler", document(version)));
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><DrametiaDoc listing=\"2017\"><DATA>" + data
				+ "</DATA></DrametiaDoc>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void assertImported(Project project) {
		assertEquals("算量工程", project.getName());
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		assertEquals(1, listings.size());
		Listing listing = listings.get(0);
		// The file code 010101001001 splits into the code 010101001 and the sub-code 001.
		assertEquals("010101001", listing.getCode());
		assertEquals("001", listing.getSubCode());
		assertEquals(120, listing.getQty(), 1e-9);
		// From 土壤类别=一类土;弃土运距=5km the first pair becomes a feature with that name and value, and
		// getFeatures renders it as name:value.
		ListingFeature soil = listing.getFeatureList().get(0);
		assertEquals("土壤类别", soil.getName());
		assertEquals("一类土", soil.getValue());
		assertEquals("土壤类别:一类土", listing.getFeatures().get(0));
		Quota quota = listing.getChildrenByClass(Quota.class).get(0);
		assertEquals("TJ02", quota.getQuotaDef());
		assertEquals(120, quota.getQty(), 1e-9);
		assertTrue(quota.getTotal() > 0, "the quota takes its contents from the library");
		// With a single quota under the listing, the listing total must equal the quota total.
		assertEquals(quota.getTotal(), listing.getTotal(), 1e-6);
	}

	/**
	 * Counts the entries in the system temp folder and treats a missing folder as zero.
	 */
	private static int tempFiles() {
		String[] files = new File(SystemPathInfo.getSystemTmpFilePath()).list();
		return files == null ? 0 : files.length;
	}

	@Test
	void anExchangeFileIsReadIntoTheOpenProjectAndANewerFormatIsRefused() throws Exception {
		Project open = SSFixture.onShippedMaterials(ZTBFixture.newProject("已打开工程"));
		// The count is taken before the import, so any decrypted copy left behind shows up as a
		// difference.
		int temp = tempFiles();
		new SSImporter(open, new SSInfoHolder(), ModifyZCOrSBUtil.getSyncProc()).importSSFile(ssFile("算量.ss", "2.0").getPath());
		assertImported(open);
		assertEquals(temp, tempFiles(), "the decrypted copy is removed");

		try {
			// Version 2.1 is above the supported 2.0, so the import must throw, with a message
			// naming both versions.
			new SSImporter(open, new SSInfoHolder(), ModifyZCOrSBUtil.getSyncProc()).importSSFile(ssFile("新版.ss", "2.1").getPath());
			fail("a file of a newer format is read");
		} catch (SSImportException e) {
			assertEquals("要导入的文件版本号【2.1】高于支持的版本号【2.0】，请升级程序以导入交换文件", e.getMessage());
		}
		// The count is checked again after the failed import, so the copy must also be removed on
		// the error path.
		assertEquals(temp, tempFiles(), "the decrypted copy is removed");

		// a plain document without extension is read as it is; the chosen file stays
		File plain = dir.resolve("算量").toFile();
		Files.write(plain.toPath(), document("2.0").getBytes(StandardCharsets.UTF_8));
		// The plain file has neither the envelope nor encryption, and it must still import.
		new SSImporter(open, new SSInfoHolder(), ModifyZCOrSBUtil.getSyncProc()).importSSFile(plain.getPath());
		assertTrue(plain.isFile(), "the chosen file is kept");
		assertEquals(temp, tempFiles(), "the copy is removed");
	}

	@Test
	void theWizardPanelMakesANewProjectFromTheFile() throws Exception {
		// the option lists (cities, tax types) the workbench window loads at start
		Method initParam = ApplicationWorkbenchWindowAdvisor.class.getDeclaredMethod("initParam");
		// initParam is private, hence setAccessible. The instance comes from
		// SunUnsafeReflectionProvider, so no constructor of the advisor runs.
		initParam.setAccessible(true);
		initParam.invoke(new SunUnsafeReflectionProvider().newInstance(ApplicationWorkbenchWindowAdvisor.class));
		File saved;
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// Information boxes raised by the panels or the import are answered until the finally
		// block cancels the answerer.
		Runnable answerer = SSFixture.answerMessages(display);
		try {
			CreateImportSSFactory factory = new CreateImportSSFactory();
			factory.createComposite(".ss", shell);
			factory.createComposite(".ss2", shell);
			// The .ss and .ss2 extensions must share one panel instance.
			assertSame(factory.getComposite(".ss"), factory.getComposite(".ss2"));
			factory.createComposite(".bqe", shell);
			factory.createComposite(".sl", shell);
			assertTrue(factory.getComposite(".bqe") instanceof CreateImportBIMComposite);
			assertTrue(factory.getComposite(".sl") instanceof CreateImportSLComposite);
			File file = ssFile("算量.ss", "2.0");
			// Setting the path makes the .ss panel read the file, and that read selects the cost
			// quota shown in its combo.
			factory.setFilePath(".ss", file.getPath());
			// The combo is found as the first one in the panel tree that lists this cost-quota
			// name, and its current text must be that name.
			Combo costQuota = (Combo) find(factory.getComposite(".ss"), "福建(17费用定额)");
			assertEquals("福建(17费用定额)", costQuota.getText(), "the file's listing year picks the cost quota");

			assertTrue(factory.canComplete(".ss"));
			ProjectDataModel pdm = factory.getPdm(".ss");
			// The file name proposed for the new project must start with the chosen file's base
			// name.
			assertTrue(pdm.getFileName().startsWith("算量"), pdm.getFileName());
			// the install directory ships one material library only
			pdm.setMateDBName(MateDest.MateDB.XMMATERIAL.getName());
			assertTrue(factory.importProject(".ss", pdm));
			// The saved file is located from the model's directory and file name once the import
			// has succeeded.
			saved = new File(pdm.getFilePath(), pdm.getFileName());
		} finally {
			display.timerExec(-1, answerer);
			// The shell is disposed in finally, so the panels do not stay on the display when this
			// test ends.
			shell.dispose();
		}
		assertTrue(saved.isFile());
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(saved);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = new ProjectHelper(pdm);
		manager.addProjectHelper(helper);
		// The saved file is loaded fresh and must hold the same content as the open-project
		// import.
		manager.loadProject(helper);
		assertImported(helper.getProject());
	}

	/**
	 * Searches the control tree depth-first and returns the first Combo whose items contain the
	 * text, or null if no Combo does.
	 */
	private static Object find(Composite parent, String item) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Combo && ((Combo) child).indexOf(item) >= 0) {
				return child;
			}
			if (child instanceof Composite) {
				Object found = find((Composite) child, item);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
