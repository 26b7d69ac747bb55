/*
 * Creates a SubProject under the Project in the context, named from mc or left empty, and stores
 * it as "SubProject". It then passes each dwgc child to the UnitProject converter and skips other
 * children.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 遗留XML之子项目(单项工程)转换器
 *
 */
public class CXSubProjectConvert implements Converter{

    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

	@Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("mc");
		if(name == null){
			name = "";
		}
		
		// Expects a Project under "Project"; if the entry is missing, null is passed to
		// addSubProject.
		Project project = (Project)context.get("Project");
		SubProject subProject = new DocumentDirector().addSubProject(project, name, -1);
		
		// Must come before the loop, because the unit converter reads its parent from this key; a
		// later sub-project overwrites it.
		context.put("SubProject", subProject);
		
		while (reader.hasMoreChildren()) {
		    reader.moveDown();
			
		    String nodeName = reader.getNodeName();
		    if("dwgc".equals(nodeName)){
		    	context.convertAnother(subProject, UnitProject.class);
		    }
		    
	        reader.moveUp();
		}
		
	    return subProject;
    }

	@Override
    public boolean canConvert(Class type) {
	    return SubProject.class.equals(type);
    }

}
