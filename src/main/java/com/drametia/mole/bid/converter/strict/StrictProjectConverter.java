/*
 * Reads the project-level XML into the project already held by bidprojectCtrl rather than creating
 * one. The GCMS node supplies the total and the cost-survey values, and each DXGC node is passed
 * to the XStream context as a SubProject under this project. The children's value sets are summed
 * into the project, and the survey is recalculated after the loop. readZSM reads the description
 * text, Base64-decoding it when possible and stripping RTF, and sorts price-source records into
 * two code lists.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.bid.converter.BidProjectConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.preferences.Base64;

public class StrictProjectConverter extends BidProjectConverter
{
    public StrictProjectConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        Project project = BidProjectHelper.bidprojectCtrl.getProject();
        // Without a current project nothing is read from the node and null is returned.
        if (project == null)
        {
            return null;
        }

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("GCMS".equals(nodeName))
            {// 1、工程描述
                double total = readDecValue(reader, "GCZJ");
                project.setTotal(total);
                // 造价统计表
                Survey survey = project.getSurvey();
                // The area is taken before setSurveyValue runs and is written into the named
                // survey item as raw attribute text, which is null when JZMJ is absent.
                String area = reader.getAttribute("JZMJ");
                setSurveyValue(reader, survey);
                setSurveyItemValue(survey, "总建筑面积", area);
            }
            else if ("DXGC".equals(nodeName))
            {
                context.convertAnother(project, SubProject.class);
            }
            reader.moveUp();
        }
        // 计算单项
        sumChildrenValueSet(project);
        // 重新计算造价统计表
        project.getSurvey().calcSurvey();
        return project;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void readZSM(HierarchicalStreamReader reader, Project project)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = getNodeName(reader);
            // Blank NR nodes are skipped, so a blank node leaves the existing description
            // untouched.
            if ("NR".equals(nodeName) && (!"".equals(reader.getValue().trim())))
            {// 内容 #CDATA
                String desc = reader.getValue();
                if (desc != null)
                {// 前面是Base64 Encode编码
                    try
                    {
                        // The decoded bytes become a String in the platform default charset. If
                        // decoding throws, the exception is printed and the raw text is used
                        // instead.
                        desc = new String(Base64.decode(desc.getBytes()));
                    }
                    catch (Exception e)
                    {
                        // ignore，maybe encrypt
                        e.printStackTrace();
                    }
                }
                project.setDescription(StringUtil.rtfToPlainText(desc));
            }
            else if ("JGXX".equals(nodeName))
            {// 价格信息: JGXX
                MaterialPriceSrcs mpriceSrcs = project.getMaterialList().getMpriceSrcs();
                List<String> mons = new ArrayList<String>();
                List<String> jxtbs = new ArrayList<String>();
                while (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    if ("JGXXJL".equals(getNodeName(reader)))
                    {
                        String name = readStrValue(reader, "JGXXMC");
                        String code = readStrValue(reader, "JGXXSY");
                        // Names containing the literal are registered with true and their JGXXSY
                        // code goes into jxtbs; all others are registered with false and go into
                        // mons.
                        if (name.indexOf("机械台班") >= 0)
                        {
                            mpriceSrcs.addMonFile(name, true);
                            jxtbs.add(code);
                        }
                        else
                        {
                            mpriceSrcs.addMonFile(name, false);
                            mons.add(code);
                        }
                    }
                    reader.moveUp();
                }
                // Both lists are set even when empty, so a JGXX node with no records leaves the
                // project with empty lists.
                project.setMonList(mons);
                project.setJxtbList(jxtbs);
            }
            reader.moveUp();
        }
    }
}
