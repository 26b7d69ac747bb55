/*
 * Reads a rule XML document into a list of Entity objects for XStream. Each entity child of the
 * root supplies code and name attributes, and its formulas child supplies a key-to-value map built
 * from the key and value attributes of its child nodes. canConvert claims ArrayList, and RuleUtils
 * aliases the root element to ArrayList, so this converter handles the whole document. Nodes with
 * other names are skipped at every level.
 */
package com.drametia.mole.zbfx.manager.converter;

import com.drametia.mole.zbfx.manager.Entity;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleConverter implements Converter {

	@Override
	public boolean canConvert(Class clazz) {
		// An exact class match, so ArrayList subclasses and other List types are not claimed.
		return clazz.equals(ArrayList.class);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {

	}

	@Override
	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		List<Entity> list = new ArrayList();
		String nodeName;
		// Every moveDown is paired with a moveUp at the same level, including for skipped nodes,
		// so the reader is always back at the parent before the next hasMoreChildren; losing one
		// would make later checks read the wrong level.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("entity".equals(nodeName)) {// 遍历rule下的entity节点
				String code = reader.getAttribute("code");
				String name = reader.getAttribute("name");
				Entity entity = new Entity(code, name);
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					nodeName = reader.getNodeName();
					if ("formulas".equals(nodeName)) {// 遍历entity下的formulas节点
						// Each formulas node gets its own new map; a repeated key keeps the last
						// value, and a missing attribute is stored as null.
						Map<String, String> formulas = new HashMap<String, String>();
						while (reader.hasMoreChildren()) {
							reader.moveDown();
							nodeName = reader.getNodeName();
							if ("child".equals(nodeName)) {// 遍历formulas下的child节点
								String key = reader.getAttribute("key");
								String value = reader.getAttribute("value");
								formulas.put(key, value);
							}
							reader.moveUp();
						}
						entity.setFormulas(formulas);
					}
					reader.moveUp();
				}
				// An entity is added even when it has no formulas node.
				list.add(entity);
			}
			reader.moveUp();
		}
		return list;
	}

}
