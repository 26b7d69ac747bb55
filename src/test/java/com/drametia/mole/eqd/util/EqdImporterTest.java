/*
 * Tests the EQD import. Each test writes an encrypted EQD file from EqdFixture and decrypts it to
 * an XML file with Cipher. It then runs EqdImporter in a fixed order: file version, audit flag,
 * importEqdProject, recalculation of all quantities, then finalStep. Class setup serves the
 * fixture workbench, registers services and installs refusing privileges once for every test.
 * Results are compared with the fixture's totals.
 */
package com.drametia.mole.eqd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.sec.documnet.cipher.Cipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EqdImporterTest {

	/**
	 * The same key encrypts the fixture file and decrypts it again.
	 */
	private static final String KEY = "CIPHER_KEY_PLACEHOLDER";

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
		ServiceUtils.registerServices();
		EqdFixture.registerRefusingPrivileges();
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
	}

	private EqdImporter importFile(EqdFixture fixture, Project project) throws Exception {
		return importFile(fixture, project, false);
	}

	/**
	 * Quantities are recalculated after the import and before finalStep. The decrypted XML must be
	 * gone by the end, which the assertion checks.
	 */
	private EqdImporter importFile(EqdFixture fixture, Project project, boolean asAudit) throws Exception {
		File eqd = fixture.write(new File(dir.toFile(), "办公楼.eqd"), KEY, null);
		String xml = new Cipher().desCryptFile(KEY, eqd.getPath());
		EqdImporter importer = new EqdImporter(project);
		importer.setFileVer(fixture.fileVer());
		importer.setImportDataAsAudit(asAudit);
		importer.importEqdProject(xml);
		project.reCalcAllQty();
		importer.finalStep();
		assertFalse(new File(xml).exists());
		return importer;
	}

	/**
	 * Builds a unit-cost project from the named rule file; the rule name decides between the
	 * Fujian and Xiamen handling that the tests compare.
	 */
	private static Project newProject(String ruleFile) throws Exception {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName("工程名称");
		pdm.setRuleFileName(ruleFile);
		pdm.setUnitCost(true);
		return new DocumentDirector().createProject(pdm, new ProjectHelper(pdm).getRuleFromFile(ruleFile));
	}

	@Test
	void fujianAndXiamenFilesImportListingsQuantitiesAndTotals() throws Exception {
		// Runs the same checks for both regions: xm picks both the Xiamen rule file and the Xiamen
		// fixture.
		for (boolean xm : new boolean[] { false, true }) {
			Project project = newProject(xm ? "厦门(清单08)" : "福建(清单08)");
			EqdImporter importer = importFile(new EqdFixture(xm), project);

			List<Listing> listings = project.getChildrenByClass(Listing.class);
			assertEquals(2, listings.size());
			assertEquals("010101001", listings.get(0).getCode());
			assertEquals("平整场地", listings.get(0).getName());
			assertEquals(100, listings.get(0).getQty(), 1e-9);
			assertEquals(40, listings.get(1).getQty(), 1e-9);
			assertEquals(EqdFixture.LISTING1_TOTAL, listings.get(0).getTotal(), 1e-6);
			assertEquals(EqdFixture.LISTING2_TOTAL, listings.get(1).getTotal(), 1e-6);
			assertEquals(EqdFixture.TOTAL, project.getTotal(), 1e-6);
			// Fujian codes come through MaterialCode.ini, Xiamen codes by the Xiamen rule (a 0 appended).
			Material labour = (Material) project.getMaterialList().getChildren().get(0);
			assertEquals(xm ? "000010" : "00001", labour.getCode());
			assertEquals(xm, importer.getHolder().isXMCostQuota());
			UnitProject unit = project.getChildrenByClass(UnitProject.class).get(0);
			assertEquals("土建工程", unit.getName());
			assertTrue(project.isListingCodeLock());
			assertFalse(importer.isApplyDefault());
			// The holder keeps the pre-import total as text, so it must match the String.valueOf
			// formatting of the fixture total.
			assertEquals(String.valueOf(EqdFixture.TOTAL), importer.getHolder().getTotalPriceBeforeImport());
		}
	}

	/**
	 * A rate type with no matching rule, here 未知计税, must make the importer fall back to its
	 * default policies.
	 */
	@Test
	void aRateTypeWithoutRuleAppliesTheDefaultPolicies() throws Exception {
		EqdFixture fixture = new EqdFixture(false);
		fixture.setRateType("未知计税");
		EqdImporter importer = importFile(fixture, newProject("福建(清单08)"));
		assertTrue(importer.isApplyDefault());
	}

	/**
	 * With the audit flag set, the file's quantity 40 and totals land in the audit figures of
	 * listing 1 and the project.
	 */
	@Test
	void importingAsAuditKeepsTheFileFiguresAsAuditFigures() throws Exception {
		Project project = newProject("福建(清单08)");
		importFile(new EqdFixture(false), project, true);
		Listing listing = project.getChildrenByClass(Listing.class).get(1);
		ListingAudit audit = (ListingAudit) listing.getAudit();
		assertTrue(audit.isCalced());
		assertEquals(EqdFixture.LISTING2_TOTAL, audit.getAuditTotal(), 1e-6);
		assertEquals(40, audit.getAuditQty(), 1e-9);
		assertEquals(EqdFixture.TOTAL, ((BaseAudit) project.getAudit()).getAuditTotal(), 1e-6);
	}

	@Test
	void aBlankLineInTheConcreteTypeFileKeepsTheLinesAfterIt() throws Exception {
		// Rewrites the concrete type file in the temporary workbench. The blank middle line must
		// not end the reading, so 0401002 after it still maps to 水泥.
		Files.write(workbench.resolve("SystemData/ImportEQD/AdditionalConcrete.ini"),
				"0401001=水泥\n\n0401002=水泥\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("水泥", new TransformResult().getAdditionalConcreteCType("0401002"));
	}
}
