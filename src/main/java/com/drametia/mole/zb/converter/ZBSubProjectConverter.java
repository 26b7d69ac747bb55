/*
 * Converts a subproject between the project tree and bid-document XML. Writing emits a code built
 * from the subproject's position in its owner, then its name, then one UNITENG element per child,
 * each handed to the converter registered for that child. Reading creates the subproject under the
 * project stored in the context key "project" and stores the new subproject under "subproject".
 * Only then does it hand each UNITENG child to the converter for UnitProject.
 */
package com.drametia.mole.zb.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.trans.util.ConvertUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * @Description: 招标文件导入工具-单项工程解析器
 */
@SuppressWarnings("rawtypes")
public class ZBSubProjectConverter implements Converter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		SubProject sub = (SubProject) source;
		BaseItem owner = (BaseItem) sub.getOwner();
		// indexOf is zero-based, so the first child gets index 1, which is passed to getIndexStr
		// after the "S" prefix.
		int index = owner.indexOf(sub) + 1;
		ConvertUtil.writeString(writer, "CODE", "S" + ConvertUtil.getIndexStr(index));
		ConvertUtil.writeString(writer, "NAME", sub.getName());
		writeUnitProjects(writer, context, sub);
	}

	private void writeUnitProjects(HierarchicalStreamWriter writer, MarshallingContext context, SubProject sub) {
		// A subproject with no children writes no UNITENG elements.
		if (sub.subSize() > 0) {
			List<BaseItem> items = sub.getChildren();
			for (BaseItem item : items) {
				writer.startNode("UNITENG");
				context.convertAnother(item);
				writer.endNode();
			}
		} else {
			return;
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = ConvertUtil.readString(reader, "NAME");
		Project project = (Project) context.get("project");
		SubProject subProject = new DocumentDirector().addSubProject(project, name, -1);
		// Stored before the children are converted; a later subproject in the same read replaces
		// it under the same key.
		context.put("subproject", subProject);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Only UNITENG children are converted; any other child element is stepped over.
			if ("UNITENG".equals(reader.getNodeName())) {
				// 构造工程实体
				context.convertAnother(subProject, UnitProject.class);
			}
			reader.moveUp();
		}
		return subProject;
	}

	@Override
	public boolean canConvert(Class type) {
		// Only the exact SubProject class matches.
		if (SubProject.class == type)
			return true;
		return false;
	}
}
