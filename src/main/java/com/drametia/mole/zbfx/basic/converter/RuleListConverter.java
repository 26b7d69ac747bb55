/*
 * On write, each Summary in the list becomes one rule node, and its content is delegated to the
 * converter registered for Summary. On read, each rule child is converted back and collected in
 * document order.
 */
package com.drametia.mole.zbfx.basic.converter;

import com.drametia.mole.zbfx.basic.model.Summary;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the root JJZB of a rule file: the list of top-level Rule nodes. */
public class RuleListConverter implements Converter {

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Claims every List type, so once registered it also handles any other List the stream
		// meets.
		return type != null && List.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		List<?> list = (List<?>) source;
		for (Object obj : list) {
			// Entries that are not a Summary are skipped without notice and never reach the file.
			if (!(obj instanceof Summary)) {
				continue;
			}
			writer.startNode(RuleConverter.NODE_RULE);
			context.convertAnother(obj);
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		List<Summary> list = new ArrayList<Summary>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Children with other names are skipped; moveUp runs after every moveDown, so the
			// reader stays aligned.
			if (RuleConverter.NODE_RULE.equals(reader.getNodeName())) {
				list.add((Summary) context.convertAnother(list, Summary.class));
			}
			reader.moveUp();
		}
		return list;
	}
}
