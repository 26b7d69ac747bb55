/*
 * Reads a project XML element into an existing Project supplied at construction, and export does
 * nothing. The project is put into the context under "project" before any child is read, so the
 * nested sub-project and listing converters can find it. PRJSURVEY children are mapped through a
 * static table onto named survey items, and COSTTYPE is also reduced to a two-way pricing mode.
 * Each SGLENG under PRJLIST is handed to the SubProject converter.
 */
package com.drametia.mole.sl.convert;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * 工程节点
 */
public class SLProjectConvert implements Converter {
    /**
     * 结构质式
     */
    private static final String ARCH_TYPE = "结构质式";
    /**
     * 基本工程信息节点映射项目属性
     */
    private static final Map<String, String> SURVEY_NODES_MAPPING = new HashMap<String, String>();

    static {
        // 基本工程信息节点
        String[] nodes = { "PRJID", "PRJNAME", "CONSTRUCTORNAME", "ARCHTYPE",
                "BUILDINGTYPE", "AREA", "COSTTYPE" };
        // 属性名称
        String[] properties = { "工程编号", "工程名称", "建设单位", ARCH_TYPE, "建筑类别",
                "总建筑面积", "计价方式" };
        // 基本工程信息节点
        for (int i = 0; i < nodes.length; i++) {
            // nodes and properties are parallel arrays of seven entries, so the i-th node maps to
            // the i-th survey property name.
            String node = nodes[i];
            String property = properties[i];
            SURVEY_NODES_MAPPING.put(node, property);
        }
    };

    /**
     * 工程项目
     */
    private Project project;

    /**
     * 构造方法
     * 
     * @param project
     *            工程项目
     */
    public SLProjectConvert(Project project) {
        // A null project is rejected at once, because unmarshal fills this object in place and
        // returns it.
        if (project == null) {
            throw new InvalidParameterException("工程不能为空");
        }
        this.project = project;
    }

    @Override
    public boolean canConvert(Class convertCls) {
        // Only the exact Project class matches.
        if (convertCls == Project.class) {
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
        // This must come before the child loop, because the sub-project and listing converters
        // read "project" from the context.
        context.put("project", project);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            if ("PRJSURVEY".equals(nodeName)) {
                readSurvey(reader, context, project);
            } else if ("PRJLIST".equals(nodeName)) {
                readSubProject(reader, context, project);
            }
            reader.moveUp();
        }
        return project;
    }

    /**
     * 读取单项工程数据
     * 
     * @param reader
     * @param context
     * @param project
     */
    private void readSubProject(HierarchicalStreamReader reader,
            UnmarshallingContext context, Project project) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Unlike the other node checks, this name is not upper-cased, so only an upper-case
            // SGLENG is converted.
            String nodeName = reader.getNodeName();
            if ("SGLENG".equals(nodeName)) {
                // The converted SubProject is not used here, because the sub-project converter
                // adds it to the project itself.
                context.convertAnother(project, SubProject.class);
            }
            reader.moveUp();
        }
    }

    /**
     * 基本工程信息节点
     * 
     * @param reader
     * @param context
     * @param project
     */
    private void readSurvey(HierarchicalStreamReader reader,
            UnmarshallingContext context, Project project) {
        // 取当前数据
        Survey survey = project.getSurvey();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName().toUpperCase();
            String value = reader.getValue();
            // A node with no mapping gives a null property, and it is then skipped by the empty
            // check below.
            String property = "";
            // Any value containing 清单, for example 工程量清单计价, becomes 清单计价, and everything else,
            // including null, becomes 定额计价.
            if ("COSTTYPE".equals(nodeName)) {
                // 计价方式含清单即为清单计价，其余为定额计价
                if (value != null && value.contains("清单")) {
                    value = "清单计价";
                } else {
                    value = "定额计价";
                }
                property = "计价方式";
                // The normalised mode is stored both on the project and in the 计价方式 survey item.
                project.setCalcType(value);
            } else {
                property = SURVEY_NODES_MAPPING.get(nodeName);
            }
            if (!StringUtil.isStringEmptyOrNull(property)) {
                ConvertUtil
                        .setSurveyItemValue(survey, property, value);
            }
            reader.moveUp();
        }
        // The project name is taken from the survey after all nodes are read, and it is left
        // unchanged when there is no 工程名称 item.
        String name = ConvertUtil.getSurveyItemValue(survey, "工程名称");
        if (name != null) {
            project.setName(name);
        }
    }
}
