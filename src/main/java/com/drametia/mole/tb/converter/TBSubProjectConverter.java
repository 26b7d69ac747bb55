/*
 * Converts a SubProject to and from its XML element. When writing, it outputs a code, the name,
 * two totals and one UNITENG child per child item. Each child is handed to the converter
 * registered for its class. When reading, it builds a new SubProject under the "project" stored in
 * the unmarshalling context and stores the totals on it. It then publishes the sub-project as
 * "subproject" before converting each UNITENG child as a UnitProject. Reading dereferences config
 * and util, so the two-argument constructor is required for unmarshal.
 */
package com.drametia.mole.tb.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * Tz单子项工程转换器
 */
public class TBSubProjectConverter implements Converter
{
    /**
     * Read only in unmarshal, for the audit-import switch; the no-argument constructor leaves it
     * null.
     */
    private ConvertConfig config;
    private ZTBUtil util;

    public TBSubProjectConverter()
    {
    }

    public TBSubProjectConverter(ConvertConfig config, ZTBUtil util)
    {
        this.config = config;
        this.util = util;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        SubProject sub = (SubProject) source;
        BaseItem owner = (BaseItem) sub.getOwner();
        ConvertUtil.writeString(writer, "CODE", new StringBuilder("S").append(ConvertUtil.getIndexStr(owner.indexOf(sub) + 1)).toString());
        ConvertUtil.writeString(writer, "NAME", sub.getName());

        // Rounded to 6 decimals and always written as SUMMARYJLLBF; it can also become SUMMARY.
        String totalValue = FormatUtil.roundDecimal(sub.getTotal(),6);
        String qyTotal="0";
        if(!((Project)owner).getExecutor().has2017LBFTZ()){//有2017通知版本时 SUMMARY导出为0
            // Without the 2017 notice version, FJ cost quotas export the rounded total. Other
            // quotas export the stored ZJHZQY value, and a missing value counts as 0.0.
            if(CostQuotaUtil.isFJCostQuota(sub)){
                qyTotal=totalValue;
            }else{
                Double zjhzqy = sub.getValueByName("ZJHZQY");
                qyTotal = FormatUtil.roundDecimal(zjhzqy == null?0.0:zjhzqy,6);
            }
        }
        ConvertUtil.writeString(writer, "SUMMARY", qyTotal);
        ConvertUtil.writeString(writer, "SUMMARYJLLBF", totalValue);

        writeUnitProjects(writer, context, sub);
    }

    private void writeUnitProjects(HierarchicalStreamWriter writer,
                                   MarshallingContext context, SubProject sub) {
        if ( sub.subSize() > 0 ) {
            List<BaseItem> items = sub.getChildren();
            for ( BaseItem item : items ) {
                // Each child item is wrapped in its own UNITENG element, which is the node name
                // unmarshal looks for.
                writer.startNode("UNITENG");
                context.convertAnother(item);
                writer.endNode();
            }
        }

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A missing or non-numeric total reads as 0 (see TbUtil.readDouble). A zero SUMMARY then
        // falls back to SUMMARYJLLBF. For example, SUMMARY "0" and SUMMARYJLLBF "1200.5" store
        // 1200.5 as ZJHZQY.
        String name = ConvertUtil.readString(reader, "NAME");
        Double total = TbUtil.readDouble(reader,"SUMMARY");
        Double lbfTotal = TbUtil.readDouble(reader,"SUMMARYJLLBF");
        if(NumberUtil.doubleIsZero(total)){
            total=lbfTotal;
        }
        // The caller must have put the target Project into the context under "project".
        Project project = (Project) context.get("project");
        SubProject subProject = new DocumentDirector().addSubProject(project,name , -1);
        // ZJHZQY is the value marshal reads back for non-FJ quotas, so a file round-trips its
        // SUMMARY.
        subProject.getResultValueSet().setValue("ZJHZQY",total);
        //保存合计值
        subProject.getResultValueSet().setValue("ALL",lbfTotal);
        subProject.setTotal(lbfTotal);
        util.setTbAuditData(subProject, false);
        // Stored before the child loop so the nested unit-project conversions can reach the new
        // sub-project through the context.
        context.put("subproject", subProject);

        // Children other than UNITENG are skipped. The moveUp after every moveDown keeps the
        // reader at this element's level.
        while(reader.hasMoreChildren()){
            reader.moveDown();
            String nodeName = TbUtil.getCurrentNodeName(reader);
            if ( StringUtil.sameStr("UNITENG", nodeName) ) {
                context.convertAnother(subProject, UnitProject.class);
            }
            reader.moveUp();
        }
        // Runs once, after all unit projects have been read.
        if(config.isAuditImport()){ //将子项工程的审核值累加到项目
            subProject.getAudit().getValueSet().addTo(project.getAudit().getValueSet());
        }
        return subProject;
    }

    @Override
    public boolean canConvert(Class type) {
        // Only the exact SubProject class matches; subclasses are not claimed.
        if ( SubProject.class == type ) {
            return true;
        }

        return false;
    }

}
