/*
 * checkMathToList reads the attributes of the reader's current element and tests them against the
 * matches. For a NO_EQUALS match on LB, a comma-separated value "材料,主材" passes, while "材料,机械"
 * fails because its second part equals the rule.
 */
package com.drametia.mole.zbfx.basic.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Rule;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

class SummaryUtilTest {

	private static boolean check(String lb) throws Exception {
		XMLStreamReader reader = XMLInputFactory.newFactory()
				.createXMLStreamReader(new StringReader("<GLJ LB=\"" + lb + "\"/>"));
		// nextTag moves onto the GLJ start tag, so its attributes are readable.
		reader.nextTag();
		Match match = new Match();
		match.setName("LB");
		match.setRelation(Relation.NO_EQUALS);
		match.setRules(Arrays.asList(new Rule("机械")));
		return SummaryUtil.checkMathToList(reader, Arrays.asList(match));
	}

	@Test
	void aNotEqualsMatchPassesOnlyValuesUnlikeItsRules() throws Exception {
		assertTrue(check("材料,主材"));
		assertFalse(check("材料,机械"));
	}
}
