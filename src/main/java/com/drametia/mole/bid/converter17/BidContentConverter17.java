/*
 * Converts a cost-listing content entry (one material line) to and from the bid XML through
 * XStream. Marshalling writes the material's code, price code, name, spec, unit, quantity, price,
 * category, supply mode and main-material flag, then the component contents of a composite
 * material nested under PHB/PHBZC. A thread-local flag leaves the main-material flag out inside
 * components. Unmarshalling needs the current owner object to be a quota inside a project, builds
 * a material from the element, reads nested components recursively, and then either reuses a
 * matching material already in the project's material list or registers the new one.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CementMaterialDealer;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffCate;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidContentConverter17 extends BidAbstractConverter implements Converter {
    /**
     * Maps an imported category name, after option mapping, straight to a material type code; any
     * category not listed here goes through MaterialTypeUtil in readMateInfo.
     */
    private static Map<String, String> rcjMap = new HashMap<String, String>();
    /**
     * True only while marshal is writing the children of a composite material, so nested contents
     * skip ZYCL; being thread-local, concurrent marshalling on other threads does not see it.
     */
    private static final ThreadLocal<Boolean> bcptag = ThreadLocal.withInitial(() -> false);
    protected ConvertConfig config;

    static {
        rcjMap.put("商品混凝土", "CS");
        rcjMap.put("预制构件", "G");
    }

    /**
     * Returns null, so this converter declares no property list of its own to the base class.
     */
    @Override
    protected String[] getProperties() {
        return null;
    }

    public BidContentConverter17(ConvertConfig config) {
        this.config = config;
    }

    /**
     * Writes nothing at all when the content has no material. The SL quantity is written with
     * precision -6, and with export-listing on, DJ is always "0" instead of the material's price.
     */
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Content content = (Content) source;
        Project project = (Project) content.getRoot();
        String costQuotaName = project.getCostQuotaName();
        Material mate = content.getMaterial();
        if (mate == null) return;

        writerStr(writer, "BH", MateCodeUtil.getDisplayCode(content.getMateCode(), content.getSubCode()));
        writerStr(writer, "YBH", BidConverterUtil17.getContentYBH(content));
        writerStr(writer, "JGBM", getMateSourceCode(mate, costQuotaName));

        if (config.isExportNameWithTag()) {
            writerStr(writer, "MC", mate.getTagName());
        } else {
            writerStr(writer, "MC", content.getName());
        }

        writerStr(writer, "GG", BidConverterUtil17.getMaterialValue(mate, "GG"));
        writerStr(writer, "DW", BidConverterUtil17.getMaterialValue(mate, "DW"));
        writerDec(writer, "SL", content.getCalcAllQty(), -6);

        if (config.isExportListing()) {
            writerStr(writer, "DJ", "0");
        } else {
            writerStr(writer, "DJ", BidConverterUtil17.getMaterialValue(mate, "DJ"));
        }

        // LB and GYFS take the material's own value as the default and pass it through the P2G
        // rule options, which may replace it with a bid-side value.
        String value = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ContentLB", BidConverterUtil17.getMaterialValue(mate, "LB"));
        writerStr(writer, "LB", value);
        value = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ContentGYFS", BidConverterUtil17.getMaterialValue(mate, "GYFS"));
        writerStr(writer, "GYFS", value);

        // 组成材料内不输出主要材料标记
        if (!bcptag.get())
            writerStr(writer, "ZYCL", BidConverterUtil17.getMaterialValue(mate, "ZYCL"));

        //输出组成材料
        if (!mate.hasContent() || "J".equals(mate.getRCJType())) {
            return;
        }

        List<BaseItem> items = mate.getChildren();
        if (items == null || items.isEmpty()) return;
        writer.startNode("PHB");
        // The flag is set only around the child loop and reset to false afterwards, so ZYCL is
        // written again for contents that follow this one at the outer level.
        bcptag.set(true);
        for (BaseItem item : items) {
            writeObj(context, writer, "PHBZC", (Content) item);
        }
        bcptag.set(false);
        writer.endNode();
    }

    private String getMateSourceCode(Material mate, String costQuotaName) {
        return MateSourceUtil.getPriceCode(mate, costQuotaName);
    }

    /**
     * Children are resolved (dealMaterial) inside readContent before their parent, so a
     * component's material is already in the project list when the composite is resolved. A
     * missing BH makes readContent return null and the whole content is dropped.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        BaseItem parent = BidProjectHelper.bidprojectCtrl.getOwnerObj();
        if (!(parent instanceof Quota)) return null;
        if (!(parent.getRoot() instanceof Project)) return null;
        Quota quota = (Quota) parent;
        Project project = (Project) parent.getRoot();
        // 原始编号
        String code = readStrValue(reader, "BH");
        Content content = readContent(reader, quota, project);
        if (content == null) return null;
        config.readContent(code, content);
        dealMaterial(content, project); // 处理主材
        return content;
    }

    /**
     * Reads one content element and, recursively, any PHB/PHBZC descendants; each child is added
     * to this material rather than to the quota, and each child is attached to the project's
     * material list before the outer content is returned.
     */
    protected Content readContent(HierarchicalStreamReader reader, BaseItem parent, Project project) {
        String code = readStrValue(reader, "BH"); // 原始编号
        if (StringUtil.isStringEmptyOrNull(code)) return null;

        Material material = new Material();
        material.setMateSrc(MateSource.SYSMate);
        // The source starts as a system material and stays so only if the code is found; otherwise
        // the material is treated as a project-specific one.
        boolean isFind = CodeSplitUtil.setMaterialCode(material, 0, code, project);
        if (isFind)
            material.setMateSrc(MateSource.SYSMate);
        else material.setMateSrc(MateSource.ProjectMate);

        dealSubCode(material, project);

        // readMateInfo must run before the next step because it sets the RCJ type that decides
        // whether the percentage applies.
        readMateInfo(reader, material, project);

        Content newContent = new Content();
        newContent.setCalcPercent(!"Z".equals(material.getRCJType())); //主要材料不取百分比

        // The content is added to its parent before the material is set on it.
        parent.add(newContent);
        newContent.setMaterial(material);


        String sl = readStrValue(reader, "SL");
        newContent.setQtyExpr(handleDoubleE(sl));

        // Outer loop enters each PHB node and the inner loop each PHBZC; every moveDown is paired
        // with a moveUp, including for components with an empty BH, which are skipped.
        while (reader.hasMoreChildren()) {
            reader.moveDown(); //<PHB>
            while (reader.hasMoreChildren()) {
                reader.moveDown();//<PHBZC>
                // 原始编号
                code = readStrValue(reader, "BH");
                if (!StringUtil.isStringEmptyOrNull(code)) {
                    Content childContent = readContent(reader, material, project);
                    if (childContent != null) {
                        config.readContent(code, childContent);
                        dealMaterial(childContent, project);
                    }
                }

                reader.moveUp();//</PHBZC>
            }
            reader.moveUp();//</PHB>
        }
        return newContent;
    }

    /**
     * Keeps an imported subcode only if no project material already has the same code and subcode;
     * an empty subcode or a clash gets a newly generated one, and without a material list the
     * subcode is left as read.
     */
    protected void dealSubCode(Material material, Project project) {
        MaterialList mateList = project.getMaterialList();
        if (mateList == null) return;

        if (!StringUtil.isStringEmptyOrNull(material.getSubCode())) {
            //若项目中已有相同编码和子目码的材料，则自动生成新的子目码
            Material inMaterial = mateList.searchMaterial(material.getCode(), material.getSubCode());
            if (inMaterial != null) {

                material.setSubCode(mateList.genSubCode(material.getCode()));
            }
        } else {
            material.setSubCode(mateList.genSubCode(material.getCode()));
        }
    }

    /**
     * If a matching material already exists in the project, the content is repointed to it and the
     * new material is discarded; otherwise the new material is added and checked against the
     * library record for its code.
     */
    private void dealMaterial(Content newContent, Project project) {
        Material newMaterial = newContent.getMaterial();
        MaterialList mateList = project.getMaterialList();
        Material material = getMaterialFromProject(newMaterial, mateList);

        String qtyExp = newContent.getCalcQtyExp();
        // The quantity expression is captured first, cleared while the material is swapped, then
        // written back, so the content keeps its imported quantity against the shared material.
        if (material != null) { // 引用
            newContent.setQtyExpr("");
            newContent.setMaterial(material);
            newContent.setQtyExpr(qtyExp);
            return;
        }
        mateList.addMate(newMaterial);
        MaterialDataModel mdm = getMaterialDataModel(newMaterial);
        // A library record whose name, spec or unit differs from the imported data turns the
        // material into a project material; with no library record the source set in readContent
        // stays.
        if (mdm != null) { // 引用库里面的
            if (!same(newMaterial, mdm))
                newMaterial.setMateSrc(MateSource.ProjectMate);
        }
        MateCodeUtil.restoreMateType(project, newMaterial, newMaterial.getCode());
    }

    /**
     * Name must match exactly, while spec (trimmed on the material side) and unit are compared
     * ignoring case.
     */
    private boolean same(Material m, MaterialDataModel mdm) {
        if (m == null || mdm == null) return false;

        if (!StringUtil.sameStr(m.getName(), mdm.getName()) ||
                !StringUtil.sameStrIgnoreCase(m.getMspec().trim(), mdm.getSpec()) ||
                !StringUtil.sameStrIgnoreCase(m.getCalcUnit(), mdm.getUnit())
        ) {
            return false;
        }

        return true;
    }

    /**
     * Uses only the first library record returned for the code; a query failure is printed and
     * treated as no record.
     */
    protected MaterialDataModel getMaterialDataModel(Material material) {
        try {
            IQueryService service = QueryServiceManager.getQueryService();
            List<MaterialDataModel> mdmList = service.getMaterial(material.getCode());
            if (CollectionUtil.isEmpty(mdmList)) return null;
            return mdmList.get(0);
        } catch (BusinessException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Material getMaterialFromProject(Material srcMaterial, MaterialList mateList) {
        if (mateList == null) return null;

        if (CollectionUtil.isEmpty(mateList.getChildrenByClass(Material.class)))
            return null;

        List<Material> mates = mateList.getChildrenByClass(Material.class);
        for (Material mate : mates) {
            if (sameMate(srcMaterial, mate)) {
                return mate;
            }
        }
        return null;
    }

    /**
     * Seven fields must all agree; the subcode is not among them, so a material whose subcode
     * dealSubCode regenerated can still resolve to an existing entry with the same code.
     */
    private boolean sameMate(Material m1, Material m2) {
        if (m1 == null || m2 == null) return false;

        if (!StringUtil.sameStr(m1.getName(), m2.getName()) ||
                !StringUtil.sameStr(m1.getMspec(), m2.getMspec()) ||
                !NumberUtil.sameDouble(m1.getMarketPrice(), m2.getMarketPrice()) ||
                !StringUtil.sameStrIgnoreCase(m1.getRCJType(), m2.getRCJType()) ||
                !StringUtil.sameStrIgnoreCase(m1.getCalcUnit(), m2.getCalcUnit()) ||
                m1.getMateProv() != m2.getMateProv() ||
                !StringUtil.sameStr(m1.getCode(), m2.getCode())
        ) {
            return false;
        }
        return true;
    }

    /**
     * Only strings holding E or e are reformatted, e.g. "1.5E-4" is parsed as a double and
     * formatted by StringUtil; plain numbers and unparsable text come back unchanged.
     */
    private String handleDoubleE(String sl) {
        if (sl.contains("E") || sl.contains("e")) {
            try {
                return StringUtil.formatDecimalByDef(Double.valueOf(sl));
            } catch (Exception e) {
                return sl;
            }
        } else {
            return sl;
        }
    }

    /**
     * Reads MC, DW, GG, DJ, LB, BH, GYFS and ZYCL in that order; the BH read here is discarded.
     */
    protected Material readMateInfo(HierarchicalStreamReader reader, Material newMaterial, Project project) {
        String name = readStrValue(reader, "MC");
        newMaterial.setName(name);
        String unit = readStrValue(reader, "DW");
        newMaterial.setCalcUnit(unit);
        String gg = readStrValue(reader, "GG");
        newMaterial.setMspec(gg);

        newMaterial.setMarketPrice(readDecValue(reader, "DJ"));


        String rcjLB = readStrValue(reader, "LB");//-- 人材机类别
        readStrValue(reader, "BH");//-- 编号
        rcjLB = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentLB", rcjLB);
        // If the category is neither in rcjMap nor known to MaterialTypeUtil, the RCJ type is left
        // as it was.
        if (rcjMap.containsKey(rcjLB))
            newMaterial.setRCJType(rcjMap.get(rcjLB));
        else {
            String type = MaterialTypeUtil.getTypeText(rcjLB);
            if (!StringUtil.isEmpty(type))
                newMaterial.setRCJType(rcjLB);
        }

        String gyfs = readStrValue(reader, "GYFS");//-- 供应方式
        gyfs = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentGYFS", gyfs);
        // An empty supply mode after option mapping defaults to the party-B provider name.
        if (StringUtil.isEmpty(gyfs)) {
            gyfs = MateProvider.PARTY_B.getName();
        }
        if (config.isImportCtrlPrice())
            newMaterial.setFjCtrlPrice(newMaterial.getMarketPrice());
        newMaterial.setMateProvName(gyfs);

        // Boolean.valueOf gives true only for "true" in any case; anything else, including a
        // missing value, gives false.
        boolean ishz = Boolean.valueOf(readStrValue(reader, "ZYCL"));
        newMaterial.setMainMate(ishz);
        setMatePriceDiffCate(newMaterial, project.getExecutor());
        // The cement check runs last because it needs the name and RCJ type set above.
        if (CementMaterialDealer.isCementMaterial(newMaterial.getName(), newMaterial.getRCJType())) {
            newMaterial.addMateFlag("SNYL");
        }

        return newMaterial;
    }

    /**
     * Sets the price-difference category and price, then separately the XM category and price;
     * either is skipped when the executor has none for the code.
     */
    private void setMatePriceDiffCate(Material material, PolicyExecutor executor) {
        MatePriceDiffCate diffCate = executor.getMatePriceDiffCateByMaterialCode(material.getCode());
        if (diffCate != null) {
            material.setCompareType(diffCate.getCode());

            // For labour, the compare price shifts the market price by the policy gap, rounded at
            // -6: market 100, category price 120, executor price 110 gives 100 + (120 - 110) =
            // 110.
            if (SystemParam.getInstance().isRGMate(material.getCode())) {//人工的特殊处理
                Double mp = executor.getMaterialPrice(material.getCode());
                double price = material.getMarketPrice() + (diffCate.getPrice() - mp);
                material.setComparePrice(FuncMath.roundFloatTo(price, -6));
            } else {
                material.setComparePrice(diffCate.getPrice());
            }
        }
        MatePriceDiffCate diffCate1 = executor.getXMMatePriceDiffCateByMaterialCode(material.getCode());
        if (diffCate1 != null) {
            material.setXmCompareType(diffCate1.getCode());
            material.setXmComparePrice(diffCate1.getPrice());
        }
    }

    /**
     * Exact class equality, so subclasses of Content are not handled by this converter.
     */
    public boolean canConvert(Class type) {
        return Content.class.equals(type);
    }
}
