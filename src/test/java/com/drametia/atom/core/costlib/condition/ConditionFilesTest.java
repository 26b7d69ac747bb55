package com.drametia.atom.core.costlib.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

public class ConditionFilesTest {

	@Test
	public void guideRuleOptionsAreReadAsTheBidConvertersAliasThem() {
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("GuideRuleOptions", OptionList.class);
		xstream.alias("Option", Option.class);
		xstream.alias("OptionItem", OptionItem.class);
		xstream.useAttributeFor(Option.class, "name");
		xstream.useAttributeFor(OptionItem.class, "code");
		xstream.useAttributeFor(OptionItem.class, "name");
		String xml = "<GuideRuleOptions><optionList>"
				+ "<Option name=\"P2G_ZYLB\"><optionItemList>"
				+ "<OptionItem code=\"建筑工程\" name=\"01\"/><OptionItem code=\"安装工程\" name=\"02\"/>"
				+ "</optionItemList></Option></optionList></GuideRuleOptions>";

		OptionList list = (OptionList) xstream.fromXML(xml);

		Option option = list.getOptionByName("P2G_ZYLB");
		assertEquals(2, option.subSize());
		assertEquals("02", option.code2Name("安装工程"));
		assertNull(option.code2Name("市政工程"));
	}

	@Test
	public void concreteConditionsAreReadWithTheirAliases() {
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("CONCRETE", CondSetList.class);
		xstream.alias("CONDLSTTYPE", CondSet.class);
		xstream.alias("CONDITIONNODE", Cond.class);
		xstream.addImplicitCollection(CondSetList.class, "condSetList", "TYPE", CondSet.class);
		xstream.addImplicitCollection(CondSet.class, "condList", "NODE", Cond.class);
		xstream.aliasAttribute(CondSet.class, "code", "CODE");
		xstream.aliasAttribute(CondSet.class, "name", "NAME");
		xstream.aliasField("DEFAVAL", Cond.class, "defValue");
		xstream.aliasField("CONDNAME", Cond.class, "name");
		String xml = "<CONCRETE><TYPE CODE=\"TJ\" NAME=\"砼\">"
				+ "<NODE><CONDNAME>强度等级</CONDNAME><DEFAVAL>C30</DEFAVAL></NODE>"
				+ "</TYPE></CONCRETE>";

		CondSetList list = (CondSetList) xstream.fromXML(xml);

		CondSet set = list.getCondSetList().get(0);
		assertEquals("TJ", set.getCode());
		assertEquals("C30", set.getCondValue("强度等级"));
	}

	@Test
	public void ruleConclusionFollowsTheBranchesTheConditionsSelect() {
		Rule rule = new Rule("AQWMSGF", "安全文明施工费");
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
		assertEquals("0.2", list.getItem(list.indexOf("AQWMSGF")).getConclusion(cs));
		cs.setCondValue("地市", "厦门");
		assertEquals("3.0", list.findRule("安全文明施工费").getConclusion(cs));
	}
}
