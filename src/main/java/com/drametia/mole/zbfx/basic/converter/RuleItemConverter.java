/*
 * marshal writes a Match as three attributes and unmarshal rebuilds it, so the two must stay
 * symmetric. The relation is written by constant name and read back through Relation.getByCode,
 * which accepts that name. Both sides default a missing relation to EQUALS.
 */
package com.drametia.mole.zbfx.basic.converter;

import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Rule;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Reads and writes a condition of a rule: &lt;Match name="ZBMBMC" relation="EQUALS" value="a,b"/&gt;.
 */
public class RuleItemConverter implements Converter {
	static final String ATTR_NAME = "name";
	static final String ATTR_RELATION = "relation";
	static final String ATTR_VALUE = "value";

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// The class test is exact, so subclasses of Match are not handled here.
		return Match.class.equals(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Match match = (Match) source;
		// A null name leaves the attribute out entirely, and it reads back as null.
		if (match.getName() != null) {
			writer.addAttribute(ATTR_NAME, match.getName());
		}
		Relation relation = match.getRelation() == null ? Relation.EQUALS : match.getRelation();
		writer.addAttribute(ATTR_RELATION, relation.name());
		// Rule names must not contain commas, because reading splits the value on them.
		writer.addAttribute(ATTR_VALUE, match.getRulesStr());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Match match = new Match();
		match.setName(reader.getAttribute(ATTR_NAME));
		Relation relation = Relation.getByCode(reader.getAttribute(ATTR_RELATION));
		match.setRelation(relation == null ? Relation.EQUALS : relation);
		String value = reader.getAttribute(ATTR_VALUE);
		// An absent or empty value adds no rules and leaves the list null. Pieces are not trimmed,
		// so "a, b" yields the rules a and " b".
		if (value != null && value.length() > 0) {
			for (String ruleName : value.split(",")) {
				match.addRule(new Rule(ruleName));
			}
		}
		return match;
	}
}
