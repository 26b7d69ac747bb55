/*
 * Exports a fixture project as a bid XML with index marks, then reads that XML back through
 * summary rules and checks the rows they produce. Rule files are written with RuleFileUtil and
 * loaded through SummaryManager before ProjectXMLUtil.readProjectXML applies them. A second test
 * feeds a file cut off partway through an element and expects null rather than a partial result.
 * The fixture is started once for the class in a shared temporary workbench and stopped after all
 * tests.
 */
package com.drametia.mole.zbfx.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.trans.util.ZTBFixture;
import com.drametia.mole.zbfx.basic.analyze.ZBListingAnalyzeUtil;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.project.persistent.ZBSystemPersist;
import com.drametia.mole.zbfx.util.SummaryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectXMLUtilTest {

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

	/**
	 * The type doubles as node and code; matches is parsed by SummaryUtil, and the fields are
	 * copied into a mutable list.
	 */
	private static Summary summary(String type, String name, String matches, String... fields) {
		Summary summary = new Summary();
		summary.setType(type);
		summary.setNode(type);
		summary.setCode(type);
		summary.setName(name);
		summary.setMatches(SummaryUtil.matchesStr2List(matches));
		summary.setFields(new ArrayList<String>(Arrays.asList(fields)));
		return summary;
	}

	@Test
	void theTenderXmlCarriesTheIndexMarksAndTheRulesSumTheListingsOfTheMatchedChapter() throws Exception {
		Project project = ZTBFixture.buildProject();
		project.getChildrenByClass(SpecListing.class).get(0).setZbTempName("土石方工程");
		// Marks every listing of the project under the chapter's template name, so the export
		// carries the mark attributes asserted below.
		ZBListingAnalyzeUtil.autoMarkListing("土石方工程", "", false, project.getChildrenByClass(Listing.class));
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v1_2);
		config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		String xml = dir.resolve("zb.xml").toString();
		ZBSystemPersist.getZBSystemPersist().exportBidList(project, config, xml);
		String text = new String(Files.readAllBytes(dir.resolve("zb.xml")), "UTF-8");
		assertTrue(text.contains("ZBMBMC=\"土石方工程\""));
		assertTrue(text.contains("ZBJSLB=\"量价\" CODE=\"010101002\""));

		// The chapter rule matches elements whose ZBMBMC equals the template name and takes
		// FBGCFHJ; its child rule sums HJ and GCSL over the listings inside.
		Summary chapter = summary("FBGC", "土石方", "ZBMBMC=[土石方工程]", "FBGCFHJ");
		chapter.addItem(summary("QDXM", "清单", "", "HJ", "GCSL"));
		List<Summary> rules = new ArrayList<Summary>();
		rules.add(chapter);
		// This rule names a template the project never uses, so it adds no row and the result
		// holds one entry.
		rules.add(summary("FBGC", "桩基", "ZBMBMC=[桩基工程]", "FBGCFHJ"));
		String ruleFile = dir.resolve("rule.xml").toString();
		RuleFileUtil.printRule(rules, ruleFile);

		JSONArray result = ProjectXMLUtil.readProjectXML(xml, SummaryManager.getInstance().getSumList(ruleFile));
		assertEquals(1, result.size());
		JSONObject json = result.getJSONObject(0);
		assertEquals("土石方", json.getString("name"));
		// FBGCFHJ is copied as the attribute text, while HJ and GCSL are numeric sums over the
		// chapter's listings.
		assertEquals("1700", json.getString("FBGCFHJ"));
		assertEquals(1700, json.getDoubleValue("HJ"), 1e-9);
		assertEquals(140, json.getDoubleValue("GCSL"), 1e-9);
	}

	@Test
	void aProjectFileThatBreaksOffPartwayGivesNoResult() throws Exception {
		List<Summary> rules = new ArrayList<Summary>();
		rules.add(summary("FBGC", "土石方", "ZBMBMC=[土石方工程]", "FBGCFHJ"));
		String ruleFile = dir.resolve("rule.xml").toString();
		RuleFileUtil.printRule(rules, ruleFile);
		Path xml = dir.resolve("zb.xml");
		// The input ends inside an unfinished element, so the XML is not well-formed.
		Files.write(xml, "<JSXM><FBGC ZBMBMC=\"土石方工程\" FBGCFHJ=\"1700\"><QDXM".getBytes("UTF-8"));

		assertNull(ProjectXMLUtil.readProjectXML(xml.toString(), SummaryManager.getInstance().getSumList(ruleFile)));
	}
}
