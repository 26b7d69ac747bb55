/*
 * Converts a cost Project tree to and from a nested exchange document through XStream. On export,
 * marshal writes the header fields and a SoftInfo node, then descends Project, SubProject and
 * UnitProject. Each SpecListing yields a GroupListing and a StepCost node whose SpecListing
 * children hold Listing nodes; the Listing content is delegated to context.convertAnother. On
 * import, unmarshal fills the Project already held by infoHolder, building items through
 * DocumentDirector as it walks the same hierarchy under upper-case node names. Before each batch
 * of listings is converted, infoHolder.setFxParent records the target parent, so that shared value
 * is current while those Listing nodes are read.
 */
package com.drametia.mole.ss.converter;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.ss.util.ConvertUtil;
import com.drametia.mole.ss.util.SSInfoHolder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles both directions for Project only; export and import are kept symmetrical so an exported
 * file can be read back into the same hierarchy.
 */
public class SSProjectConveter extends AbstractSSConveter {
    private static final String NAME_PROPERTY = "name";
    /**
     * Eight digits, year then month then day, used for the export date.
     */
    private static final String DATE_TIME_FORMAT = "yyyyMMdd";

    public SSProjectConveter(SSInfoHolder infoHolder) {
        super(infoHolder);
    }

    @Override
    public boolean canConvert(Class clazz) {
        // Matches the exact class through equals, so subclasses of Project are not handled by this
        // converter.
        return Project.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // The header name and version are fixed literals, written before SoftInfo and the Project
        // node so that they lead the output.
        ConvertUtil.writeString(writer, NAME_PROPERTY, "星禾BIM交换文件");
        ConvertUtil.writeString(writer, "version", "1.0");
        writeSoftInfo(writer, context);
        Project project = (Project) source;
        writeProjectInfo(project, writer, context);
    }

    private void writeSoftInfo(HierarchicalStreamWriter writer, MarshallingContext context) {
        // The software version comes from the running application, not from the project being
        // exported.
        VersionInfo versoin = ApplicationInfo.fetchAppVersoin();
        writer.startNode("SoftInfo");
        ConvertUtil.writeString(writer, NAME_PROPERTY, "星禾计价软件");
        ConvertUtil.writeString(writer, "version", versoin.getSimpleVersion());
        writer.endNode();
    }

    private void writeProjectInfo(Project project, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("Project");
        ConvertUtil.writeString(writer, NAME_PROPERTY, project.getName());
        // The type is always this fixed literal, whatever the project's calculation type;
        // setCalcType maps the same literal back to its default on import.
        ConvertUtil.writeString(writer, "type", "清单计价");
        Survey survey = project.getSurvey();
        // The value is "08" or "2013", chosen by getListingDBYear from the survey's cost-quota
        // item.
        ConvertUtil.writeString(writer, "listing", getListingDBYear(survey));
        ConvertUtil.writeString(writer, "cost", project.getCostQuotaName());
        // A new formatter per call; the date written is the moment of export, not a value stored
        // in the project.
        SimpleDateFormat sm = new SimpleDateFormat(DATE_TIME_FORMAT);
        ConvertUtil.writeString(writer, "date", sm.format(new Date()));
        ConvertUtil.writeString(writer, "period", getSurveyItemValue(survey, "编制类型"));
        // Only direct children of class SubProject are exported; a null or empty result writes a
        // Project node with no SubProject children.
        List<SubProject> subProjects = project.getChildrenByClass(SubProject.class);
        if (!CollectionUtil.isEmpty(subProjects)) {
            for (SubProject subProject : subProjects) {
                writeSubProjectInfo(subProject, writer, context);
            }
        }
        writer.endNode();
    }

    private void writeSubProjectInfo(SubProject subProject, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("SubProject");
        ConvertUtil.writeString(writer, NAME_PROPERTY, subProject.getName());
        List<UnitProject> unitProjects = subProject.getChildrenByClass(UnitProject.class);
        if (!CollectionUtil.isEmpty(unitProjects)) {
            for (UnitProject unitProject : unitProjects) {
                writeUnitProjectInfo(unitProject, writer, context);
            }
        }
        writer.endNode();
    }

    private void writeUnitProjectInfo(UnitProject unitProject, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("UnitProject");
        ConvertUtil.writeString(writer, NAME_PROPERTY, unitProject.getName());
        ConvertUtil.writeString(writer, "type", unitProject.getUnitProjectType());
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if (!CollectionUtil.isEmpty(speclistings)) {
            for (SpecListing specListing : speclistings) {
                // GroupListing is written before StepCost for each SpecListing, so a unit with two
                // spec listings yields GroupListing, StepCost, GroupListing, StepCost, an order
                // readUnitProject does not depend on.
                writeGrpListingInfo(writer, context, specListing);
                writeStepCostInfo(writer, context, specListing);
            }
        }
        writer.endNode();
    }

    private void writeStepCostInfo(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing specListing) {
        writer.startNode("StepCost");
        writeCSXMs(writer, context, specListing);
        writer.endNode();
    }

    private void writeCSXMs(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing specListing) {
        // For a unit-cost spec listing, each caption found under the CS item becomes its own
        // SpecListing node named after the caption; otherwise one SpecListing node named after the
        // spec listing holds the CS item's Listing children.
        if (CostItemUtil.isUnitCost(specListing)) {
            writeCSCaptions(context, writer, specListing);
        } else {
            StepCost stepcost = (StepCost) specListing.getObjectByName("CS");
            writeSpeclistingInfo(context, writer, stepcost, specListing.getName());
        }
    }

    private void writeCSCaptions(MarshallingContext context, HierarchicalStreamWriter writer, SpecListing specListing) {
        List<Caption> captions = getSpecListingCSCaptions(specListing);
        if (CollectionUtil.isEmpty(captions)) {
            return;
        }
        for (Caption caption : captions) {
            writeCaptionInfo(context, writer, caption, "SpecListing");
        }
    }

    private List<Caption> getSpecListingCSCaptions(SpecListing specListing) {
        List<Caption> captions = new ArrayList<Caption>();
        StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
        // Keeps only the Caption entries among the items CalcUtil.getItems returns for level
        // argument 0; a null or empty result leaves the returned list empty, never null.
        List<Caption> csCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(stepCost, 0), Caption.class);
        if (!CollectionUtil.isEmpty(csCaptions)) {
            captions.addAll(csCaptions);
        }
        return captions;
    }

    private void writeGrpListingInfo(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing specListing) {
        writer.startNode("GroupListing");
        writeFBFXs(writer, context, specListing);
        writer.endNode();
    }

    private void writeFBFXs(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing specListing) {
        // Same choice as writeCSXMs, applied to the FX item, so FX and CS export in the same
        // shape.
        if (CostItemUtil.isUnitCost(specListing)) {
            writeFXCaptions(context, writer, specListing);
        } else {
            GrpListing grplisting = (GrpListing) specListing.getObjectByName("FX");
            writeSpeclistingInfo(context, writer, grplisting, specListing.getName());
        }
    }

    private void writeSpeclistingInfo(MarshallingContext context, HierarchicalStreamWriter writer, CostItem costItem, String name) {
        writer.startNode("SpecListing");
        ConvertUtil.writeString(writer, NAME_PROPERTY, name);
        // Only direct Listing children of the given cost item are written, in the order
        // getChildrenByClass returns them.
        List<Listing> listings = costItem.getChildrenByClass(Listing.class);
        if (!CollectionUtil.isEmpty(listings)) {
            for (Listing listing : listings) {
                writeListingInfo(context, writer, listing);
            }
        }
        writer.endNode();
    }

    private void writeFXCaptions(MarshallingContext context, HierarchicalStreamWriter writer, SpecListing specListing) {
        List<Caption> captions = getSpecListingFXCaptions(specListing);
        if (CollectionUtil.isEmpty(captions)) {
            return;
        }
        for (Caption caption : captions) {
            writeCaptionInfo(context, writer, caption, "SpecListing");
        }
    }

    private void writeCaptionInfo(MarshallingContext context, HierarchicalStreamWriter writer, Caption caption, String nodeName) {
        writer.startNode(nodeName);
        ConvertUtil.writeString(writer, NAME_PROPERTY, caption.getName());
        // Listings come from the caption's related listings rather than from its children.
        List<Listing> listings = caption.getRelatedListing();
        if (!CollectionUtil.isEmpty(listings)) {
            for (Listing listing : listings) {
                writeListingInfo(context, writer, listing);
            }
        }
        writer.endNode();
    }

    private void writeListingInfo(MarshallingContext context, HierarchicalStreamWriter writer, Listing listing) {
        writer.startNode("Listing");
        // The Listing's own content is written by whatever converter is registered for Listing,
        // inside the Listing node opened here.
        context.convertAnother(listing);
        writer.endNode();
    }

    private List<Caption> getSpecListingFXCaptions(SpecListing specListing) {
        List<Caption> captions = new ArrayList<Caption>();
        GrpListing grplisting = (GrpListing) specListing.getObjectByName("FX");
        List<Caption> fxCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
        if (!CollectionUtil.isEmpty(fxCaptions)) {
            captions.addAll(fxCaptions);
        }
        return captions;
    }

    private String getSurveyItemValue(Survey survey, String name) {
        return ConvertUtil.getSurveyItemValue(survey, name);
    }

    // 费用定额名称含 "08" 时返回 "08"，否则返回 "2013"
    private String getListingDBYear(Survey survey) {
        // A missing cost-quota item or an empty value falls back to "2013"; a value such as
        // "xx08yy" contains "08" and gives "08".
        SurveyItem ruleItem = survey.getItemByName("费用定额");
        if (ruleItem == null) {
            return "2013";
        }
        String ruleName = ruleItem.getValue();
        if (StringUtil.isStringEmptyOrNull(ruleName)) {
            return "2013";
        }
        if (ruleName.contains("08")) {
            return "08";
        }
        return "2013";
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Nothing is created here: imported SubProjects are appended to the project infoHolder
        // already holds, which is also returned.
        Project project = infoHolder.getProject();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            // Only PROJECT children are read; SoftInfo and any other top-level node is stepped
            // into and straight back out.
            if ("PROJECT".equals(nodeName)) {
                readProject(project, context, reader);
            }
            reader.moveUp();
        }
        return project;
    }

    private void readUnitProject(Project project, SubProject subProject, UnmarshallingContext context, HierarchicalStreamReader reader) {
        // Name and type are read before any child is visited, while the reader still sits on the
        // UNITPROJECT node.
        String name = readString(reader, NAME_PROPERTY);
        String type = readString(reader, "type");
        if (StringUtil.isStringEmptyOrNull(type)) {
            type = "安装"; //类型为空时默认为安装
        }
        // The raw type is mapped through the project's cost quota before the unit is created.
        type = CostQuotaUtil.convertUnitType(type, project.getCostQuota());
        DocumentDirector director = new DocumentDirector();
        UnitProject unitProject = director.addUnitProjectWithNoSpec(subProject, name, type, null, null, -1);
        SpecListing specListing = null;
        // For a unit-cost subproject, one SpecListing named after the unit is created up front,
        // and every GROUPLISTING and STEPCOST below becomes captions inside it; otherwise spec
        // listings are created per SPECLISTING node in readPartOfSpecListing.
        if (CostItemUtil.isUnitCost(subProject)) {
            specListing = director.addSpecListingWithNoCaption(unitProject, name, -1);
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            if ("GROUPLISTING".equals(nodeName)) {
                // "FX" and "CS" are the item names export reads from, so group listings go back
                // under FX and step costs under CS.
                readPartOfGroup(reader, context, unitProject, director, "FX", specListing);
            } else if ("STEPCOST".equals(nodeName)) {
                readPartOfGroup(reader, context, unitProject, director, "CS", specListing);
            }
            reader.moveUp();
        }
    }

    private void readPartOfGroup(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, DocumentDirector director, String buss, SpecListing specListing) {
        if (specListing == null) {
            readPartOfSpecListing(reader, context, unitProject, buss);
        } else {
            readPartOfCaption(reader, context, specListing, buss);
        }
    }

    private void readPartOfCaption(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, String buss) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("SPECLISTING".equals(reader.getNodeName().toUpperCase())) {
                // The caption, taking its name from the SPECLISTING node, is added at level 0
                // before that node's listings are read, so it is added ahead of them. The listings
                // themselves are parented to the FX or CS item, not to the caption.
                addCaption(reader, (CostItem) specListing.getObjectByName(buss));
                BaseItem fxParent = (BaseItem) specListing.getObjectByName(buss);
                infoHolder.setFxParent(fxParent);
                readListings(reader, context, (BaseItem) specListing.getObjectByName(buss));
            }
            reader.moveUp();
        }
    }

    private void addCaption(HierarchicalStreamReader reader, CostItem costItem) {
        Caption caption = new Caption();
        caption.setLevel(0);
        caption.setName(readString(reader, NAME_PROPERTY));
        costItem.add(caption);
    }

    private void readPartOfSpecListing(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, String fxType) {
        // Counts SPECLISTING nodes from 1 within this one GROUPLISTING or STEPCOST node, so
        // positions restart for each.
        int nodeNumber = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            if ("SPECLISTING".equals(nodeName)) {
                nodeNumber++;
                // Matching is by position. With subSize 0, a GROUPLISTING holding two SPECLISTING
                // nodes creates A at position 1 and B at position 2; if subSize is then 2, a
                // following STEPCOST with two nodes reuses item 0 (A) and item 1 (B), so CS
                // listings join FX listings by order and the STEPCOST names are ignored.
                SpecListing specListing = genOrGetSpecListing(reader, unitProject, nodeNumber);
                BaseItem fxParent = (BaseItem) specListing.getObjectByName(fxType);
                infoHolder.setFxParent(fxParent);
                readListings(reader, context, fxParent);
            }
            reader.moveUp();
        }
    }

    private SpecListing genOrGetSpecListing(HierarchicalStreamReader reader, UnitProject unitProject, int nodeNumber) {
        DocumentDirector director = new DocumentDirector();
        SpecListing specListing = null;
        // A new SpecListing is made only while subSize is below the 1-based position; otherwise
        // the existing item at position minus one is cast and reused.
        if (unitProject.subSize() < nodeNumber) {
            String name = readString(reader, NAME_PROPERTY);
            if (StringUtil.isStringEmptyOrNull(name)) {
                // An empty or null name falls back to the literal default.
                name = "分部工程"; //名称为空时使用默认名称
            }
            specListing = director.addSpecListing(unitProject, name, -1);
        } else {
            specListing = (SpecListing) unitProject.getItem(nodeNumber - 1);
        }
        return specListing;
    }

    private void readListings(HierarchicalStreamReader reader, UnmarshallingContext context, BaseItem parent) {
        // When the spec listing has no FX or CS item, every child of this node is left unread and
        // no listing is imported.
        if (parent == null) {
            return;
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            if ("LISTING".equals(nodeName)) {
                // The parent is passed as XStream's parent object and the target type is forced to
                // Listing; non-LISTING children are skipped.
                context.convertAnother(parent, Listing.class);
            }
            reader.moveUp();
        }

    }

    private void readSubProject(Project project, UnmarshallingContext context, HierarchicalStreamReader reader) {
        String name = readString(reader, NAME_PROPERTY);
        // Each SUBPROJECT node appends a new SubProject at index -1, so duplicate names produce
        // separate subprojects.
        SubProject subProject = new DocumentDirector().addSubProject(project, name, -1);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            if ("UNITPROJECT".equals(nodeName)) {
                readUnitProject(project, subProject, context, reader);
            }
            reader.moveUp();
        }
    }

    private void readProject(Project project, UnmarshallingContext context, HierarchicalStreamReader reader) {
        // Name and type are read from the PROJECT node itself before its SUBPROJECT children are
        // visited.
        String name = readString(reader, NAME_PROPERTY);
        setProjectName(project, name);

        String calcType = readString(reader, "type");
        setCalcType(project, calcType);

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getCurrentNodeName(reader);
            if ("SUBPROJECT".equals(nodeName)) {
                readSubProject(project, context, reader);
            }
            reader.moveUp();
        }
    }

    private void setCalcType(Project project, String type) {
        String calcType = "清单计价";
        // Any type containing the quota keyword selects the alternative literal; null, empty or
        // other values keep the default, which matches the literal marshal writes.
        if (!StringUtil.isStringEmptyOrNull(type) && type.contains("定额")) {
            calcType = "定额计价";
        }
        // The survey entry and the project field are both set so that they agree.
        setSurveyValue(project, "计价方式", calcType);
        project.setCalcType(calcType);
    }

    private void setProjectName(Project project, String name) {
        project.setName(name);
        // The project name is set even if the survey has no matching item or its update fails.
        setSurveyValue(project, "工程名称", name);
    }

    private void setSurveyValue(Project project, String name, String value) {
        // A missing survey item is skipped without error; parse or number errors from setValue are
        // printed and swallowed, so import continues.
        SurveyItem surveyItem = project.getSurvey().getItemByName(name);
        if (surveyItem != null) {
            try {
                surveyItem.setValue(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
