/*
 * Covers the rule model behind summaries. A Rule is either plain text or a numeric range or
 * comparison, and a Match joins a field name, a Relation and its rules. A Summary holds matches,
 * fields, child chapters and items. The tests check rule bounds, match lookup, the text form of
 * matches, an XStream round trip through the three rule converters, and deep cloning.
 */
package com.drametia.mole.zbfx.basic.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.mole.zbfx.basic.converter.RuleConverter;
import com.drametia.mole.zbfx.basic.converter.RuleItemConverter;
import com.drametia.mole.zbfx.basic.converter.RuleListConverter;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SummaryRuleTest {

	@Test
	void rangeRulesHoldNumbersWithinTheirBounds() {
		// "10~20" is a closed range: both 10 and 20 are inside, 20.5 is not, and text that is not
		// a number never matches.
		Rule range = new Rule("10~20");
		assertTrue(range.isRange());
		assertTrue(range.contains("10"));
		assertTrue(range.contains("20"));
		assertFalse(range.contains("20.5"));
		assertFalse(range.contains("abc"));
		// Comparison rules: ">=5" includes its bound, while "<5" excludes it.
		assertTrue(new Rule(">=5").contains("5"));
		assertFalse(new Rule("<5").contains("5"));
		assertFalse(new Rule("管道").isRange());
	}

	@Test
	void containsMatchNeedsFieldRelationAndValue() {
		Summary summary = new Summary();
		summary.setMatches(SummaryUtil.matchesStr2List("ZBMBMC=[管道,10~20]"));
		assertTrue(summary.containsMatch("ZBMBMC", Relation.EQUALS, "管道"));
		// "15" is found through the range rule 10~20, which sits in the same bracket as 管道.
		assertTrue(summary.containsMatch("ZBMBMC", Relation.EQUALS, "15"));
		// A different relation or field name fails even when the value matches.
		assertFalse(summary.containsMatch("ZBMBMC", Relation.CONTAIN, "管道"));
		assertFalse(summary.containsMatch("WLDWMC", Relation.EQUALS, "管道"));
		assertFalse(summary.containsMatch("ZBMBMC", Relation.EQUALS, "阀门"));
	}

	@Test
	void matchTextParsesBackToTheSameConditions() {
		String text = "ZBMBMC=[管道,阀门] AND WLDWMC包含[示例]";
		Summary summary = new Summary();
		summary.setMatches(SummaryUtil.matchesStr2List(text));
		assertEquals(Relation.CONTAIN, summary.getMatches().get(1).getRelation());
		// getMatchesStr rebuilds exactly the parsed text, joined by " AND ", so the form stays the
		// same across a save and load.
		assertEquals(text, summary.getMatchesStr());
	}

	@Test
	void ruleFileKeepsChaptersItemsAndConditions() {
		Summary root = new Summary();
		root.setName("单位工程");
		root.setNode("DWGC");
		root.setType("DWGC");
		root.setFields(Arrays.asList("GCMC", "ZJ"));
		root.setMatches(SummaryUtil.matchesStr2List("ZBMBMC=[管道]"));
		Summary chapter = new Summary();
		chapter.setName("分部");
		chapter.setType("FBGC");
		root.addChildren(chapter);
		SLSummary item = new SLSummary();
		item.setName("钢筋");
		item.setJldw("t");
		chapter.addItem(item);
		List<Summary> rules = new ArrayList<Summary>();
		rules.add(root);

		XStream xs = new XStream();
		// The list is aliased to the rule file's root element, and the converters handle the list,
		// each summary and each item.
		xs.alias("JJZB", ArrayList.class);
		xs.registerConverter(new RuleListConverter());
		xs.registerConverter(new RuleConverter());
		xs.registerConverter(new RuleItemConverter());
		@SuppressWarnings("unchecked")
		List<Summary> read = (List<Summary>) xs.fromXML(xs.toXML(rules));

		Summary readRoot = read.get(0);
		assertEquals("DWGC", readRoot.getNode());
		assertEquals("GCMC,ZJ", readRoot.getFieldsStr());
		assertEquals("ZBMBMC=[管道]", readRoot.getMatchesStr());
		Summary readChapter = readRoot.getGroup().get(0);
		// Owners are restored on reading, so both a chapter and an item point back at the summary
		// holding them.
		assertSame(readRoot, readChapter.getOwner());
		Summary readItem = readChapter.getItems().get(0);
		// The item keeps its SLSummary subclass and its jldw through the round trip.
		assertTrue(readItem instanceof SLSummary);
		assertEquals("t", ((SLSummary) readItem).getJldw());
		assertSame(readChapter, readItem.getOwner());
	}

	@Test
	void cloneCopiesTheWholeBranch() throws CloneNotSupportedException {
		Summary parent = new Summary();
		Summary child = new Summary();
		child.setMatches(SummaryUtil.matchesStr2List("ZBMBMC=[管道]"));
		parent.addChildren(child);
		// clone copies children and their matches. The copy's child is a new object owned by the
		// copy, and a rule added to it leaves the original match with its single rule.
		Summary copy = (Summary) parent.clone();
		Summary copyChild = copy.getGroup().get(0);
		assertNotSame(child, copyChild);
		assertSame(copy, copyChild.getOwner());
		copyChild.getMatches().get(0).addRule(new Rule("阀门"));
		assertEquals(1, child.getMatches().get(0).getRules().size());
	}
}
