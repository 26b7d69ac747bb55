/*
 * Converts rule summaries to and from XStream's hierarchical XML. Marshalling writes the scalar
 * properties as attributes, then writes matches, chapters and items as child nodes, handing each
 * one back to the context for conversion. Unmarshalling first picks the concrete class from
 * whether a jldw attribute is present, then reads the attributes and dispatches each child node by
 * its name. List properties are read back by splitting their attribute on commas.
 */
package com.drametia.mole.zbfx.basic.converter;

import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a Rule node of a rule file: its attributes, its Match conditions, its chapters
 * (nested Rule nodes) and its sub-items (Item nodes). A node with a jldw attribute is an
 * SLSummary.
 */
public class RuleConverter implements Converter {
	static final String NODE_RULE = "Rule";
	static final String NODE_ITEM = "Item";
	static final String NODE_MATCH = "Match";

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// This is an exact class match, so other subclasses of Summary are not accepted.
		return Summary.class.equals(type) || SLSummary.class.equals(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Summary summary = (Summary) source;
		addAttribute(writer, "code", summary.getCode());
		addAttribute(writer, "name", summary.getName());
		addAttribute(writer, "node", summary.getNode());
		addAttribute(writer, "type", summary.getType());
		if (summary.getFields() != null) {
			addAttribute(writer, "fields", summary.getFieldsStr());
		}
		if (summary.getSummaryFields() != null) {
			addAttribute(writer, "summaryFields", summary.getSummaryFieldsStr());
		}
		if (summary instanceof SLSummary) {
			String jldw = ((SLSummary) summary).getJldw();
			// An SLSummary always gets a jldw attribute, empty if null, because unmarshal tells
			// the two types apart only by the attribute's presence; without it the node would read
			// back as a plain Summary.
			addAttribute(writer, "jldw", jldw == null ? "" : jldw);
		}
		if (summary.getMatches() != null) {
			for (Match match : summary.getMatches()) {
				writer.startNode(NODE_MATCH);
				context.convertAnother(match);
				writer.endNode();
			}
		}
		// Chapters are written between the Match and Item nodes; unmarshal accepts any order
		// because it dispatches on node name.
		if (summary.getGroup() != null) {
			for (Summary child : summary.getGroup()) {
				writer.startNode(NODE_RULE);
				context.convertAnother(child);
				writer.endNode();
			}
		}
		if (summary.getItems() != null) {
			for (Summary item : summary.getItems()) {
				writer.startNode(NODE_ITEM);
				context.convertAnother(item);
				writer.endNode();
			}
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String jldw = reader.getAttribute("jldw");
		Summary summary;
		// Any jldw attribute, whatever its value, yields an SLSummary.
		if (jldw != null) {
			SLSummary slSummary = new SLSummary();
			slSummary.setJldw(jldw);
			summary = slSummary;
		} else {
			summary = new Summary();
		}
		summary.setCode(reader.getAttribute("code"));
		summary.setName(reader.getAttribute("name"));
		summary.setNode(reader.getAttribute("node"));
		summary.setType(reader.getAttribute("type"));
		String fields = reader.getAttribute("fields");
		if (fields != null) {
			summary.setFields(split(fields));
		}
		String summaryFields = reader.getAttribute("summaryFields");
		if (summaryFields != null) {
			summary.setSummaryFields(split(summaryFields));
		}
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (NODE_MATCH.equals(nodeName)) {
				summary.addMatch((Match) context.convertAnother(summary, Match.class));
			} else if (NODE_RULE.equals(nodeName)) {
				summary.addChildren((Summary) context.convertAnother(summary, Summary.class));
			} else if (NODE_ITEM.equals(nodeName)) {
				// Items and chapters are both read as Summary and differ only in the list they are
				// added to.
				summary.addItem((Summary) context.convertAnother(summary, Summary.class));
			}
			// This runs for unknown node names too, so those nodes are skipped and the reader
			// stays in step.
			reader.moveUp();
		}
		return summary;
	}

	private static void addAttribute(HierarchicalStreamWriter writer, String name, String value) {
		// A null property writes no attribute, and unmarshal then leaves it null, since
		// getAttribute returns null for a missing attribute.
		if (value != null) {
			writer.addAttribute(name, value);
		}
	}

	private static List<String> split(String str) {
		List<String> list = new ArrayList<String>();
		// String.split would turn an empty string into a list holding one empty entry, so this
		// returns an empty list instead.
		if (str.length() == 0) {
			return list;
		}
		// Empty fields in the middle are kept, so "a,,b" gives three entries, but trailing ones
		// are dropped, so "a,b," gives two.
		for (String field : str.split(",")) {
			list.add(field);
		}
		return list;
	}
}
