/*
 * Checks that the shipped option and condition files are read the way the running program reads
 * them, and that a rule tree picks its conclusion from the branches its condition values select.
 * The first test reads the guide option file through the bid converter helper. It then calls the
 * window advisor's private reader by reflection, with the workbench system property set only
 * around that call. The second test builds its rules in memory and needs no files.
 */
package com.drametia.atom.core.costlib.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.molemanager.frame.ApplicationWorkbenchWindowAdvisor;
import com.drametia.support.platform.PlatFormUtil;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;

import java.io.File;
import java.lang.reflect.Method;

public class ConditionFilesTest {

	@Test
	public void theShippedOptionAndConditionFilesAreReadAsTheProgramLoadsThem() throws Exception {
		// The relative path resolves against the working directory, so the test must run from the
		// folder that holds workbench/.
		OptionList guide = BidConverterUtil.getGuideRuleOptions(new File("workbench/SystemData/bidGuide17RuleOption.xml").getPath());
		Option contentTypes = guide.getOptionByName("P2G_ContentLB");
		assertEquals("2", contentTypes.code2Name("材料"));
		// A name that no entry of the option carries gives null, not a default code.
		assertNull(contentTypes.code2Name("市政工程"));

		// The reader finds its files through this property; the finally block clears it so no
		// later test inherits it.
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, new File("workbench").getAbsolutePath());
		try {
			Method read = ApplicationWorkbenchWindowAdvisor.class.getDeclaredMethod("getConcreteCond");
			read.setAccessible(true);
			// XStream's provider creates the advisor without running any constructor, so none of
			// its start-up runs and only the private reader is exercised.
			CondSetList concrete = (CondSetList) read.invoke(
					new SunUnsafeReflectionProvider().newInstance(ApplicationWorkbenchWindowAdvisor.class));
			CondSet set = concrete.getCondSetList().get(0);
			assertEquals("TJ", set.getCode());
			assertEquals("C20", set.getCondValue("强度等级"));
		} finally {
			System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
		}
	}

	@Test
	public void ruleConclusionFollowsTheBranchesTheConditionsSelect() {
		Rule rule = new Rule("AQWMSGF", "安全文明施工费");
		// Each branch is keyed by a condition name and value; "ELSE" catches any value that no
		// sibling names.
		Rule city = rule.addBranch("地市", "福州");
		city.setValue("3.5");
		Rule zz = rule.addBranch("地市", "漳州");
		zz.addBranch("区县", "长泰县").setValue("0.3");
		zz.addBranch("区县", "ELSE").setValue("0.2");
		rule.addBranch("地市", "ELSE").setValue("3.0");
		RuleList list = new RuleList();
		list.addItem(rule);

		CondSet cs = new CondSet("", "");
		cs.addCond("地市", "漳州", "");
		cs.addCond("区县", "龙海市", "");
		// Trace: 地市 is 漳州, so that branch is taken; 区县 is 龙海市, which no named branch matches, so
		// its ELSE gives 0.2.
		assertEquals("0.2", list.getItem(list.indexOf("AQWMSGF")).getConclusion(cs));
		cs.setCondValue("地市", "厦门");
		// 厦门 matches neither named city, so the top-level ELSE gives 3.0; here the rule is looked
		// up by its name rather than its code.
		assertEquals("3.0", list.findRule("安全文明施工费").getConclusion(cs));
	}
}
