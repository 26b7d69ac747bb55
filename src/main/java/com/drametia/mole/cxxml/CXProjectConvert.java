/*
 * An XStream converter for the root project element. It returns the Project given to its
 * constructor instead of creating one, and stores it under "Project" in the context so later
 * converters can reach it. It copies the name, the number and the pricing mode into the project
 * and its survey, then converts each dxgc child as a SubProject. marshal writes nothing.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.trans.util.ConvertUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class CXProjectConvert implements Converter{

    private Project project;

    public CXProjectConvert(Project project) {
        super();
        this.project = project;
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The put happens before the null check, so the key is set even when no project was given.
        // It must come before the dxgc conversions that read it.
        context.put("Project", this.project);
        if (project != null) {
            //读取工程概况
            this.readSurvey(reader);
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if ("dxgc".equals(nodeName)) {
                    context.convertAnother(project, SubProject.class);
                }
                reader.moveUp();
            }
        }
        return project;
    }

    private void readSurvey(HierarchicalStreamReader reader) {
        // A null mc keeps the project's name, but the survey's name item is still set with that
        // null value.
        String name = reader.getAttribute("mc");
        if (name != null) {
            this.project.setName(name);
        }
        Survey survey = this.project.getSurvey();
        if (survey != null) {
            String bh = reader.getAttribute("gcbh");
            ConvertUtil.setSurveyItemValue(survey, "工程编号", bh);
            ConvertUtil.setSurveyItemValue(this.project.getSurvey(), "工程名称", name);
            String jjlx = reader.getAttribute("jjlx");
            if (jjlx != null) {
                // Any non-null jjlx that does not contain this substring sets the second pricing
                // mode, and a missing jjlx leaves the calc type unchanged. Nothing in the survey
                // is set when the project has no survey.
                if(jjlx.contains("定额")){
                    ConvertUtil.setSurveyItemValue(survey, "计价方式", "定额计价");
                    this.project.setCalcType("定额计价");
                }else {
                    ConvertUtil.setSurveyItemValue(survey, "计价方式", "清单计价");
                    this.project.setCalcType("清单计价");
                }
            }
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return Project.class.equals(type);
    }
}
