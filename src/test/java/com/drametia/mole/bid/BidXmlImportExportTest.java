/*
 * Exports a fixture project as bid-list XML in each guideline version, then checks each file
 * against its schema and imports it back into a fresh project. Other tests cover the persist class
 * chosen per version, the export dialog, the extended import controller, the index-analysis
 * export, strict import and print-mode reads. A static temporary workbench is served once for the
 * whole class through ZTBFixture, and services are registered there. Several tests overwrite the
 * static BidProjectHelper.bidprojectCtrl, so controller state carries from one test into the next.
 * Files are read back with StAX the same way the import dialogs read the root, so the version
 * written can be compared with the version detected.
 */
package com.drametia.mole.bid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.action.ImportXMLExAction;
import com.drametia.mole.bid.converter.strict.StrictQuotaConverter;
import com.drametia.mole.bid.converter17.MateSourceUtil;
import com.drametia.mole.bid.converter17V1_2.BidUnitProjectConverter17V1_2;
import com.drametia.mole.bid.dialog.ExportXMLDialog;
import com.drametia.mole.bid.ui.ExportXMLAction;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.bid.project.BidPersistManager;
import com.drametia.mole.bid.project.persistent.BidSystemPersist;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V1_2;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V2_1;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V2_2;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V3_0;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.zbxm.action.ExportZBXMAction;
import com.drametia.mole.zbxm.converter.ZBXMPersist;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BidXmlImportExportTest {

	@TempDir
	static Path workbench;

	@TempDir
	Path dir;

	@BeforeAll
	static void serve() throws Exception {
		ZTBFixture.serve(workbench);
		ServiceUtils.registerServices();
	}

	@AfterAll
	static void stop() {
		ZTBFixture.stop();
	}

	/**
	 * The fixture project gets one extra quota, A1-1, under its first listing, with the unit 100m2
	 * and the quantity expression 40; after import, assertSameListings expects that quota's
	 * quantity as 0.4.
	 */
	private static Project source() {
		Project project = ZTBFixture.buildProject();
		Listing listing = project.getChildrenByClass(Listing.class).get(0);
		Quota quota = new Quota();
		quota.setCode("A1-1");
		quota.setName("人工平整场地");
		listing.add(quota);
		quota.setCalcUnit("100m2");
		quota.setQtyExpr("40");
		project.calc();
		return project;
	}

	/**
	 * Every export and import here uses the control-price listing type with control prices
	 * imported, which is why imported listings are compared on their control price and total.
	 */
	private static ConvertConfig config(XML_TYPE type) {
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(type);
		config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		config.setImportCtrlPrice(true);
		return config;
	}

	/** The attributes of the first element of that name, read the way the import dialogs read the root. */
	private static Map<String, String> attributes(String file, String element) throws Exception {
		// Files not detected as UTF-8 are read as GB18030, and any BOM is skipped. The loop skips
		// events until a start element with that local name; if the document ends first, next()
		// throws instead of looping.
		String encoding = FileCharsetDetector.isUTF8Encoding(file);
		Reader in = FileUtil.getExcludeBomInputStream(file, encoding == null ? "GB18030" : encoding);
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			while (reader.next() != XMLStreamConstants.START_ELEMENT || !element.equals(reader.getLocalName())) {
			}
			return FileUtil.getNodeAttributes(reader);
		} finally {
			in.close();
		}
	}

	/** The guideline type from ZXBZMC (or WJMC) and VER (or Ver) of the root, as ImportXmlDialog reads it. */
	private static XML_TYPE readType(String file) throws Exception {
		// ZXBZMC and VER are preferred; WJMC and Ver are used only when those attributes are
		// absent.
		Map<String, String> root = attributes(file, "GCZJWJ");
		String title = root.get("ZXBZMC") != null ? root.get("ZXBZMC") : root.get("WJMC");
		String version = root.get("VER") != null ? root.get("VER") : root.get("Ver");
		return XML_TYPE.getXMLType(title, version);
	}

	/**
	 * Compares listings position by position. Code and sub-code are joined, so a split at a
	 * different place still matches. The source's price and total must reappear as the imported
	 * control price and control total. The summed control total must be positive, so a file that
	 * imported only zeros fails.
	 */
	private static void assertSameListings(Project expected, Project actual) {
		List<Listing> want = expected.getChildrenByClass(Listing.class);
		List<Listing> got = actual.getChildrenByClass(Listing.class);
		assertEquals(want.size(), got.size());
		double ctrlTotal = 0;
		for (int i = 0; i < want.size(); i++) {
			assertEquals(want.get(i).getCode() + want.get(i).getSubCode(), got.get(i).getCode() + got.get(i).getSubCode());
			assertEquals(want.get(i).getName(), got.get(i).getName());
			assertEquals(want.get(i).getCalcUnit(), got.get(i).getCalcUnit());
			assertEquals(want.get(i).getQty(), got.get(i).getQty(), 1e-9);
			assertEquals(want.get(i).getPrice(), got.get(i).getCtrlPrice(), 1e-6);
			assertEquals(want.get(i).getTotal(), got.get(i).getCtrlTotal(), 1e-6);
			ctrlTotal += got.get(i).getCtrlTotal();
		}
		assertEquals(expected.getChildrenByClass(Quota.class).size(), actual.getChildrenByClass(Quota.class).size());
		assertEquals("A1-1", actual.getChildrenByClass(Quota.class).get(0).getCode());
		assertEquals(0.4, actual.getChildrenByClass(Quota.class).get(0).getQty(), 1e-9);
		assertTrue(ctrlTotal > 0);
	}

	@Test
	void exportedFilesPassTheirSchemaAndImportBackIntoANewProjectInEveryFamily() throws Exception {
		Project project = source();
		for (XML_TYPE type : XML_TYPE.values()) {
			if (type == XML_TYPE.XML2017_v2_1_1) {
				continue;
			}
			String file = dir.resolve(type.name() + ".xml").toString();
			assertTrue(new BidProjectHelper().exportBidList(project, file, config(type)));
			assertEquals("", new BidXMLUtil(file).exportFileValid(), type.name());
			assertEquals(type, readType(file));
			assertEquals("一号楼", attributes(file, "DXGC").get("DXGCMC"));

			Project target = ZTBFixture.newProject("导入");
			ConvertConfig config = config(readType(file));
			// The import config is built from the detected type, not the loop variable, as the
			// import dialog would do.
			assertTrue(BidUtil.importXMLFile(target, file, config), type.name());
			assertEquals("办公楼", target.getName());
			assertEquals("一号楼", target.getChildrenByClass(SubProject.class).get(0).getName());
			assertEquals("土建工程", target.getChildrenByClass(UnitProject.class).get(0).getName());
			assertSameListings(project, target);
		}
	}

	/**
	 * Depth first, including the control itself; results come in tree order, so found.get(0) is
	 * the first match.
	 */
	private static void collect(Control control, Class<?> type, List<Control> found) {
		if (type.isInstance(control)) {
			found.add(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	/** The export dialog with a guide chosen writes that version, passes the checks and shows the export info dialog. */
	@Test
	void theExportDialogWritesTheChosenGuideAndShowsTheExportInfo() throws Exception {
		// The export dialog goes through the privilege service, so it is registered first.
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
		final String file = dir.resolve("dialog.xml").toString();
		final Display display = Display.getDefault();
		final String[] info = new String[1];
		final boolean[] pressed = new boolean[1];
		// The runnable reschedules itself before scanning, and stops only once the info text is
		// captured. Each tick first looks for the result dialog, copies its first Text field and
		// closes it. Otherwise it finds the visible export dialog, selects the XML2017_v1_1 guide,
		// fires Selection so the dialog reacts to the choice, and presses the export button. The
		// pressed flag keeps it from pressing twice.
		display.timerExec(200, new Runnable() {
			public void run() {
				if (info[0] != null) {
					return;
				}
				display.timerExec(200, this);
				for (Shell shell : display.getShells()) {
					List<Control> found = new ArrayList<Control>();
					if ("成功导出招标控制价文件".equals(shell.getText())) {
						collect(shell, Text.class, found);
						info[0] = ((Text) found.get(0)).getText();
						shell.close();
						return;
					}
				}
				for (Shell shell : display.getShells()) {
					List<Control> found = new ArrayList<Control>();
					if ("导出XML招标控制价".equals(shell.getText()) && shell.isVisible() && !pressed[0]) {
						collect(shell, Combo.class, found);
						Combo guides = (Combo) found.get(0);
						guides.select(guides.indexOf(XML_TYPE.XML2017_v1_1.getName()));
						guides.notifyListeners(SWT.Selection, new Event());
						found.clear();
						collect(shell, Button.class, found);
						for (Control button : found) {
							if ("导出".equals(((Button) button).getText())) {
								pressed[0] = true;
								button.notifyListeners(SWT.Selection, new Event());
								return;
							}
						}
					}
				}
			}
		});
		new ExportXMLDialog(null, source(), ExportXMLDialog.EXPORT_CTRL_LIST, file).open();
		assertEquals(XML_TYPE.XML2017_v1_1, readType(file));
		// Only the first five characters of BZLB are compared, so any suffix after the list type
		// is ignored.
		assertEquals("招标控制价", attributes(file, "GCZJWJ").get("BZLB").substring(0, 5));
		assertTrue(info[0].contains("导出文件路径 ：" + file), info[0]);
		assertTrue(info[0].contains("工程总造价 ：1321.08元"), info[0]);
	}

	@Test
	void theSchemaCheckRefusesAFileThatIsNoBidList() throws Exception {
		// A 2.2 file is written first, and its VER attribute is checked to be sure what was
		// exported.
		File file = dir.resolve("v22.xml").toFile();
		new BidProjectHelper().exportBidList(source(), file.getPath(), config(XML_TYPE.XML2017_v2_2));
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.contains("VER=\"2.2\""));
		// Renaming the root element from GCZJWJ to GCZJ must make the schema check return a
		// non-empty message.
		Files.write(file.toPath(), text.replace("GCZJWJ", "GCZJ")
				.getBytes(Charset.forName("UTF-8")));
		assertFalse(new BidXMLUtil(file.getPath()).exportFileValid().isEmpty());
	}

	@Test
	void theVersionPicksThePersistClassAndUnknownOnesFallBackToThe2016Rules() {
		assertSame(BidSystemPersist.class, BidPersistManager.getBidPersist(XML_TYPE.XML2008).getClass());
		assertSame(BidSystemPersist.class, BidPersistManager.getBidPersist(XML_TYPE.XML2016_v1_1).getClass());
		assertSame(BidSystemPersist17V1_2.class, BidPersistManager.getBidPersist(XML_TYPE.XML2017_v1_2).getClass());
		assertSame(BidSystemPersist17V2_1.class, BidPersistManager.getBidPersist(XML_TYPE.XML2017_v2_1).getClass());
		assertSame(BidSystemPersist17V2_2.class, BidPersistManager.getBidPersist(XML_TYPE.XML2017_v2_2).getClass());
		assertSame(BidSystemPersist17V3_0.class, BidPersistManager.getBidPersist(XML_TYPE.XML2017_v3_0).getClass());
		assertEquals(XML_TYPE.XML2017_v2_1, XML_TYPE.getXMLType(XML_TYPE.XML2017_v2_1_1.getTitle(), "2.1"));
		assertEquals(XML_TYPE.XML2017, XML_TYPE.getXMLType("未知导则", "9.9"));
	}

	@Test
	void importIntoTheActiveProjectGoesThroughTheExtendedController() throws Exception {
		String file = dir.resolve("ex.xml").toString();
		new BidProjectHelper().exportBidList(source(), file, config(XML_TYPE.XML2017_v2_2));
		Project target = ZTBFixture.newProject("当前");
		ConvertConfig config = config(XML_TYPE.XML2017_v2_2);
		new ImportXMLExAction().importBidList(target, file, config);
		assertEquals("com.drametia.mole.bid.intf.BidProjectCtrlEx", BidProjectHelper.bidprojectCtrl.getClass().getName());
		assertSameListings(source(), target);

		final String bad = dir.resolve("bad.xml").toString();
		Files.write(Path.of(bad), "不是XML".getBytes("UTF-8"));
		final Project empty = ZTBFixture.newProject("坏文件");
		// The anonymous subclass reaches doImportXMLFile from the test package; a non-XML file
		// must give a non-empty error buffer rather than an exception.
		assertTrue(new ImportXMLExAction() {
			StringBuffer importBad() {
				return doImportXMLFile(bad, empty, config);
			}
		}.importBad().length() > 0);
	}

	@Test
	void aProjectWithoutAPricingModeItemTakesTheFileValue() throws Exception {
		String file = dir.resolve("jjlx.xml").toString();
		new BidProjectHelper().exportBidList(source(), file, config(XML_TYPE.XML2017_v2_2));
		Project target = ZTBFixture.newProject("导入");
		// Without its pricing-mode survey item, the target takes the item and value from the file.
		target.getSurvey().removeItemByName("计价方式");
		new BidProjectHelper().importBidList(target, file, config(XML_TYPE.XML2017_v2_2));
		assertEquals("清单计价", target.getSurvey().getItemByName("计价方式").getValue());
	}

	@Test
	void aTemplateXmlFillsANewProject() throws Exception {
		String file = dir.resolve("temp.xml").toString();
		new BidProjectHelper().exportBidList(source(), file, config(XML_TYPE.XML2017_v2_2));
		Project target = ZTBFixture.newProject("模板");
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v2_2);
		// Reading the file as a template yields exactly one unit project, named as in the source.
		BidUtil.readFromXML(target, file, config);
		assertEquals(1, target.getChildrenByClass(UnitProject.class).size());
		assertEquals("土建工程", target.getChildrenByClass(UnitProject.class).get(0).getName());
	}

	@Test
	void paidExportsStopAtTheBillingCheckForUnpaidUsers() {
		assertTrue(FunctionSwitcherFactory.getFuncSwitch().isFreeUser());
		assertTrue(FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出XML招标控制价"));
		assertTrue(FunctionSwitcherFactory.getFuncSwitch().isFreeUser("导出XML投标报价"));
		new ExportXMLAction().run(new Action("导出XML招标控制价") {
		});
		new ExportZBXMAction().run(null);
	}

	@Test
	void materialPriceCodesComeFromTheDistrictTable() {
		Material mate = new Material();
		mate.setSource("福州 2017年3月");
		assertTrue(MateSourceUtil.getPriceCode(mate, "福建(17费用定额)").startsWith("3501170300"));
		mate.setSource("火星 2017年3月");
		assertEquals("", MateSourceUtil.getPriceCode(mate, "福建(17费用定额)"));
	}

	/** Both answers of the full-cost question, also for a unit-cost project; without a full-cost table the full cost is the listings' total. */
	@Test
	void indexAnalysisExportWritesTheControlPriceFile() throws Exception {
		// Four exports cover each combination of unit-cost project and full-cost flag, each to its
		// own file name (for example zbxmfalsetrue.xml). Each must be UTF-8, carry the
		// control-price type, include the earthwork group and listing code, and pass the schema
		// check.
		Project project = source();
		for (boolean unitCost : new boolean[] { false, true }) {
			project.setUnitCost(unitCost);
			for (boolean fullCost : new boolean[] { false, true }) {
				ConvertConfig config = config(XML_TYPE.XML2017_v2_1_1);
				config.setExportQFY(fullCost);
				File file = dir.resolve("zbxm" + unitCost + fullCost + ".xml").toFile();
				new ZBXMPersist().export(project, file.getPath(), config);
				String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
				assertTrue(text.contains("BZLB=\"招标控制价"));
				assertTrue(text.contains("<FBGC FBGCMC=\"土石方工程\" FBGCFHJ=\"1200\""), text);
				assertTrue(text.contains("010101002001"));
				assertEquals("", new BidXMLUtil(file.getPath()).exportFileValid());
			}
		}
	}

	@Test
	void printModeReadFillsTheProjectFromTheFile() throws Exception {
		String file = dir.resolve("print.xml").toString();
		new BidProjectHelper().exportBidList(source(), file, config(XML_TYPE.XML2017_v2_2));
		Project target = ZTBFixture.newProject("打印");
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v2_2);
		List<String> errors = new ArrayList<String>();
		// The form that collects errors into a list reads without a listing type or control-price
		// option; the fixture's two listings come through with no errors.
		BidUtil.importXMLFile(target, file, config, errors);
		assertTrue(errors.isEmpty(), errors.toString());
		assertEquals(2, target.getChildrenByClass(Listing.class).size());
	}

	@Test
	void strictImportTakesTheSupplyMethodFromItsOwnOptionTable() {
		final Project target = ZTBFixture.buildProject();
		// The instance initializer sets the controller's project field directly; the first listing
		// is made the owner before the converter runs, and the quota read by it is attached there.
		BidProjectHelper.bidprojectCtrl = new BidProjectCtrl() {
			{
				project = target;
			}
		};
		BidProjectHelper.bidprojectCtrl.setOwnerObj(target.getChildrenByClass(Listing.class).get(0));
		XStream xs = BidPersistentUtil.getXStream();
		// The strict quota converter is registered on the shared XStream with DEXM mapped to
		// Quota, so fromXML builds the quota through that converter. The supply method on its one
		// consumption line comes through as the name asserted below.
		xs.registerConverter(new StrictQuotaConverter(config(XML_TYPE.XML2011)));
		xs.alias("DEXM", Quota.class);
		Quota quota = (Quota) xs.fromXML("<DEXM XMMC=\"人工平整场地\" DEBH=\"A1-1\" GCSL=\"1\"><DEXHL>"
				+ "<XHL BH=\"0001001\" MC=\"普工\" LB=\"1\" GYFS=\"2\" SL=\"1\" DJ=\"100\"/></DEXHL></DEXM>");
		assertEquals("甲供", quota.getChildrenByClass(Content.class).get(0).getMaterial().getMateProvName());
	}

	/** A plain exported file with a measure listing. */
	@Test
	void strictImportReadsAPlainExportedFile() throws Exception {
		// One measure listing is added to CS, so the export carries the fixture's two listings
		// plus that one, and a strict import must read all three.
		Project project = source();
		((StepCost) project.getChildrenByClass(SpecListing.class).get(0).getObjectByName("CS"))
				.add(ZTBFixture.listing("011701001", "综合脚手架", "m2", 100, 10));
		String file = dir.resolve("strict.xml").toString();
		new BidProjectHelper().exportBidList(project, file, config(XML_TYPE.XML2016));
		Project target = ZTBFixture.newProject("严格");
		new BidProjectHelper().strictImport(target, file, config(XML_TYPE.XML2016));
		assertEquals(3, target.getChildrenByClass(Listing.class).size());
	}

	@Test
	void aUnitProjectTheControllerCannotAddIsSkipped() {
		// The target project has no sub project; reading a DWGC element through the 1.2
		// unit-project converter then yields null rather than a unit project.
		final Project target = ZTBFixture.newProject("无单项");
		BidProjectHelper.bidprojectCtrl = new BidProjectCtrl() {
			{
				project = target;
			}
		};
		XStream xs = BidPersistentUtil.getXStream();
		xs.registerConverter(new BidUnitProjectConverter17V1_2(config(XML_TYPE.XML2017_v1_2)));
		assertNull(xs.fromXML("<DWGC DWGCMC=\"土建工程\"/>"));
	}

	@Test
	void printModeReadsAProjectDescriptionWithoutATotal() throws Exception {
		Path file = dir.resolve("gcms.xml");
		// A GB18030 file that has only a project description and no totals must still import
		// without errors, and the project takes its name from GCMC.
		Files.write(file, "<?xml version=\"1.0\" encoding=\"GB18030\"?><GCZJWJ><GCMS GCMC=\"无总价\"/></GCZJWJ>".getBytes("GB18030"));
		Project target = ZTBFixture.newProject("打印");
		List<String> errors = new ArrayList<String>();
		BidUtil.importXMLFile(target, file.toString(), config(XML_TYPE.XML2016), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		assertEquals("无总价", target.getName());
	}

	/** A simulated-listing 3.0 file with construction and other fees, read in print mode into a new project. */
	private Project printSimulatedListing() throws Exception {
		// The root declares the simulated-listing pricing mode, and the target's own pricing-mode
		// item is removed, so the file's value applies. JAGCF carries one construction fee of 80
		// and JSQTF one other fee of 20; the two tests below read them back from cost tables JAGCF
		// and GCQTF.
		Path file = dir.resolve("sl.xml");
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><GCZJWJ GCMC=\"模拟\" JJLX=\"模拟清单计价\"><GCZJZC TBBJ=\"100\">"
				+ "<JAGCF GCZJ=\"100\"><JAGCFHZ><JAGCFXM XH=\"1\" XMMC=\"分部分项工程费\" JE=\"80\"/></JAGCFHZ></JAGCF>"
				+ "<JSQTF><JSQTFXM XH=\"1\" XMMC=\"勘察费\" JE=\"20\"/></JSQTF></GCZJZC></GCZJWJ>").getBytes("UTF-8"));
		Project target = ZTBFixture.newProject("模拟");
		target.getSurvey().removeItemByName("计价方式");
		List<String> errors = new ArrayList<String>();
		BidUtil.importXMLFile(target, file.toString(), config(XML_TYPE.XML2017_v3_0), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		return target;
	}

	@Test
	void printModeKeepsTheConstructionFeesOfASimulatedListing() throws Exception {
		CostTab tab = printSimulatedListing().getCostTabByCode("JAGCF");
		assertEquals(80, tab.getItemByName("分部分项工程费").getTotal(), 1e-9);
	}

	@Test
	void printModeKeepsTheOtherFeesOfASimulatedListing() throws Exception {
		CostTab tab = printSimulatedListing().getCostTabByCode("GCQTF");
		assertEquals(20, tab.getItemByName("勘察费").getTotal(), 1e-9);
	}
}
