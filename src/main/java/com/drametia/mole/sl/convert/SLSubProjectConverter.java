/*
 * Reads a single-project element by making a new SubProject in the context's project through
 * DocumentDirector, named from the element's NAME. The sub-project is put under "subproject" in
 * the context before its children are read, and each UNITENG child is passed to the UnitProject
 * converter. Export writes nothing.
 */
package com.drametia.mole.sl.convert;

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

/**
 * 单项工程
 */
public class SLSubProjectConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        if (SubProject.class == type) {
            return true;
        }
        return false;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        // The name is read before the children are walked, because the sub-project has to exist
        // before any unit project can be converted.
        String name = ConvertUtil.readString(reader, "NAME");
        // Needs the project that SLProjectConvert put under "project".
        Project project = (Project) context.get("project");
        SubProject subProject = new DocumentDirector().addSubProject(project,
                name, -1);
        context.put("subproject", subProject);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // The UNITENG name is matched exactly, without upper-casing.
            if ("UNITENG".equals(reader.getNodeName())) {
                context.convertAnother(subProject, UnitProject.class);
            }
            reader.moveUp();
        }
        return subProject;
    }
}
