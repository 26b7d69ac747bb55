/*
 * Reads one content (material line) element from a print XML into the current quota, builds a
 * Material from its attributes, and then either links it to an equal material already in the
 * project's material list or adds it to that list. unmarshal takes its owner from the shared
 * BidProjectHelper.bidprojectCtrl and goes on only when that owner is a Quota whose root is a
 * Project. readContent builds the material, sets the quantity and recurses into nested elements,
 * whose contents hang under the new material. readMateInfo fills in name, type, provider and
 * price-difference data using the static rcjMap and the config's guide-rule options, and
 * dealMaterial does the deduplication.
 */
package com.drametia.mole.bid.xml.converter17V3_0;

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
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17.CodeSplitUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.converter17.BidPrintContentConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 装标的item--BL
 */
public class BidPrintContentConverter17V3_0 extends BidPrintContentConverter17 {

    /**
     * Kept here as well as passed to super, because readMateInfo needs the ZC content codes and
     * the guide-rule options from it.
     */
    private ConvertConfig config;
    /**
     * Maps category labels read from LB to RCJ type codes. A label missing from this map is used
     * as the type only if MaterialTypeUtil gives it a non-empty type text.
     */
    private static Map<String, String> rcjMap = new HashMap<String, String>();
    private static boolean bcptag = false;

    static {
        rcjMap.put("商品混凝土", "CS");
        rcjMap.put("预制构件", "G");

    }

    public BidPrintContentConverter17V3_0(ConvertConfig config) {
        super(config);
        this.config = config;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The owner comes from the shared project control, not from the XStream context. If it is
        // not a Quota inside a Project, nothing is read and null is returned.
        BaseItem owner = BidProjectHelper.bidprojectCtrl.getOwnerObj();
        if (!(owner instanceof Quota)) {
            return null;
        }
        if (!(owner.getRoot() instanceof Project)) {
            return null;
        }
        Quota quota = (Quota) owner;
        Project project = (Project) owner.getRoot();

        String code = readStrValue(reader, "BH");

        //处理单个清单工料机明细
        Content content = this.readContent(reader, quota, project);
        if (content == null) {
            return null;
        }
        // Only the top-level content is deduplicated here; nested contents are deduplicated inside
        // readContent as they are read.
        dealMaterial(content, project);

        return content;
    }

    protected Content readContent(HierarchicalStreamReader reader, BaseItem owner, Project project) {
        String code = readStrValue(reader, "BH");
        // An element without BH produces no content, so any nested elements under it are skipped
        // too.
        if (StringUtil.isStringEmptyOrNull(code)) {
            return null;
        }
        Material material = new Material();
        //暂时定义成系统建议主材， 如果匹配不到，再改为mateProject
        material.setMateSrc(MateSource.SYSMate);

        // CodeSplitUtil fills the material's code fields from BH at level 0. If the code is found
        // the source stays SYSMate; otherwise the item is kept as a project material.
        boolean isFind = CodeSplitUtil.setMaterialCode(material, 0, code, project);
        //找不到也留着，作为暂列项目存在，先放code字段中。
        if (isFind) {
            material.setMateSrc(MateSource.SYSMate);
        } else {
            material.setMateSrc(MateSource.ProjectMate);
        }
        // The sub code is settled before the attributes are read, using the code that
        // CodeSplitUtil just set.
        dealSubCode(material, project);
        this.readMateInfo(reader, material, project);

        Content content = new Content();
        // Percent calculation is turned off only when the RCJ type is Z; any other type, including
        // none, keeps it on.
        content.setCalcPercent(!"Z".equals(material.getRCJType()));
        // The content is added to its owner before its children are read. Nested contents are
        // owned by the new material, which the recursive call below receives as owner.
        owner.add(content);
        content.setMaterial(material);

        String sl = readStrValue(reader, "SL");
        // SL may come in scientific notation, for example 1.5E-3; handleDoubleE formats it as a
        // decimal before it becomes the quantity expression.
        content.setQtyExpr(handleDoubleE(sl));

        //读子清单
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                code = readStrValue(reader, "BH");
                Content materialContent = this.readContent(reader, material, project);
                if (materialContent != null) {
                    dealMaterial(materialContent, project);
                }
                reader.moveUp();
            }
            reader.moveUp();
        }
        return content;
    }

    /**
     * Keeps sub codes from clashing. An empty sub code is generated from the code, and an existing
     * one is regenerated when the list already holds a material with the same code and sub code.
     * Without a material list nothing changes.
     */
    protected void dealSubCode(Material material, Project project) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        if (StringUtil.isStringEmptyOrNull(material.getSubCode())) {
            material.setSubCode(materialList.genSubCode(material.getCode()));
        } else {
            Material m = materialList.searchMaterial(material.getCode(), material.getSubCode());
            if (m != null) {
                material.setSubCode(materialList.genSubCode(material.getCode()));
            }
        }
    }

    /**
     * Ensures the project list holds only one copy of each material. When an equal one already
     * exists, the content is repointed to it; otherwise the new material is added, marked as a
     * project material if it differs from the system entry, and has its type restored by
     * MateCodeUtil.
     */
    private void dealMaterial(Content content, Project project) {
        Material material = content.getMaterial();

        MaterialList materialList = project.getMaterialList();
        Material sameMaterial = getMaterialFromProject(material, materialList);
        // The quantity expression is saved here, cleared before the material swap and written back
        // afterwards, so the content keeps the quantity it was read with while using the shared
        // material.
        String qtyExp = content.getCalcQtyExp();
        if (sameMaterial != null) {
            content.setQtyExpr("");
            content.setMaterial(sameMaterial);
            content.setQtyExpr(qtyExp);
        } else {
            if (materialList != null) {
                materialList.addMate(material);
            }
            MaterialDataModel materialDataModel = this.getMaterialDataModel(material);
            //与系统材料不一致时改为项目材料
            if (materialDataModel != null && !same(material, materialDataModel)) {
                material.setMateSrc(MateSource.ProjectMate);
            }
            MateCodeUtil.restoreMateType(project, material, material.getCode());
        }
    }

    /**
     * @param material  导入的材料
     * @param model 系统的
     * @return 名称、规格、单位是否一致
     */
    private boolean same(Material material, MaterialDataModel model) {
        if (material == null || model == null) {
            return false;
        }
        // Only the imported spec is trimmed. Name is compared case-sensitively; spec and unit
        // ignore case.
        if (StringUtil.sameStr(material.getName(), model.getName())
            && StringUtil.sameStrIgnoreCase(material.getMspec().trim(), model.getSpec())
            && StringUtil.sameStrIgnoreCase(material.getCalcUnit(), model.getUnit())) {
            return true;
        }
        return false;
    }

    /**
     * 从系统库获取材料的名称和规格
     *
     * @param material
     * @return
     */
    protected MaterialDataModel getMaterialDataModel(Material material) {
        // Only the first system entry for the code is used. An empty result or a BusinessException
        // gives null, which dealMaterial treats as no mismatch.
        try {
            IQueryService queryService = QueryServiceManager.getQueryService();
            List<MaterialDataModel> mdmList = queryService.getMaterial(material.getCode());
            if (CollectionUtil.isEmpty(mdmList)) {
                return null;
            }
            return mdmList.get(0);
        } catch (BusinessException e) {
            e.printStackTrace();
            return null;
        }

    }

    private Material getMaterialFromProject(Material material, MaterialList materialList) {
        // Scans the list's Material children in order and returns the first one that sameMate
        // accepts.
        if (materialList == null || CollectionUtil.isEmpty(materialList.getChildrenByClass(Material.class))) {
            return null;
        }
        List<Material> materials = materialList.getChildrenByClass(Material.class);
        for (Material material2 : materials) {
            if (this.sameMate(material, material2)) {
                return material2;
            }
        }
        return null;
    }

    /**
     * A match needs name, spec, market price, RCJ type, unit, provider and code to agree. RCJ type
     * and unit ignore case, and the provider is compared with ==.
     */
    private boolean sameMate(Material mate1, Material mate2) {
        if (mate1 == null || mate2 == null) {
            return false;
        }
        if (StringUtil.sameStr(mate1.getName(), mate2.getName())
            && StringUtil.sameStr(mate1.getMspec(), mate2.getMspec())
            && NumberUtil.sameDouble(mate1.getMarketPrice(), mate2.getMarketPrice())
            && StringUtil.sameStrIgnoreCase(mate1.getRCJType(), mate2.getRCJType())
            && StringUtil.sameStrIgnoreCase(mate1.getCalcUnit(), mate2.getCalcUnit())
            && mate1.getMateProv() == mate2.getMateProv()
            && StringUtil.sameStr(mate1.getCode(), mate2.getCode())) {
            return true;
        }
        return false;
    }

    /**
     * 处理数量中的科学计数法
     *
     * @param sl
     * @return
     */
    private String handleDoubleE(String sl) {
        // Text without E or e is returned unchanged. If parsing fails, the raw text is kept, so a
        // bad quantity passes through instead of failing the import.
        if (!sl.contains("E") && !sl.contains("e")) {
            return sl;
        }
        try {
            return StringUtil.formatDecimalByDef(Double.valueOf(sl));
        } catch (Exception e) {
            return sl;
        }
    }

    /**
     * Fills the material from the MC, DW, GG, DJ, LB, BH, GYFS and ZYCL attributes, then sets its
     * price-difference data and cement flag. Returns the same instance it was given.
     */
    private Material readMateInfo(HierarchicalStreamReader reader, Material material, Project project) {
        String name = readStrValue(reader, "MC");
        
        material.setName(name);
        material.setCalcUnit(readStrValue(reader, "DW"));
        material.setMspec(readStrValue(reader, "GG"));        
        
        material.setMarketPrice(readDecValue(reader, "DJ"));
        String rcjLB = readStrValue(reader, "LB");
        String code = readStrValue(reader, "BH");
        // Codes collected from ZCZM elements marked as provisional main material flag the material
        // as ZD. This only takes effect for codes already added to this config when the material
        // is read.
        if (config.getZcContentCodes().contains(code)) {
            material.setZD(true);
        }
        // The G2P_ContentLB option may replace the LB text before mapping. For example, 商品混凝土
        // becomes type CS, while a label the type table does not know leaves the RCJ type as it
        // was.
        rcjLB = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentLB",
            rcjLB);
        if (rcjMap.containsKey(rcjLB)) {
            material.setRCJType(rcjMap.get(rcjLB));
        } else {
            String typeText = MaterialTypeUtil.getTypeText(rcjLB);

            if (!StringUtil.isEmpty(typeText)) {
                material.setRCJType(rcjLB);
            }
        }

        String gyfs = readStrValue(reader, "GYFS");
        // If the provider is still empty after option mapping, it defaults to the party B provider
        // name.
        gyfs = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentGYFS", gyfs);
        if (StringUtil.isEmpty(gyfs)) {
            gyfs = MateProvider.PARTY_B.getName();
        }
        material.setMateProvName(gyfs);
        // Boolean.valueOf accepts only the text true, in any case, as main material; anything
        // else, including null, gives false.
        material.setMainMate(Boolean.valueOf(readStrValue(reader, "ZYCL")));
        //材料的价格差异分类
        setMatePriceDiffCate(material, project.getExecutor());

        // The cement flag depends on both name and RCJ type, so it has to be checked after the
        // type is settled above.
        if (CementMaterialDealer.isCementMaterial(material.getName(), material.getRCJType())) {
            material.addMateFlag("SNYL");
        }
        return material;
    }

    /**
     * When the code is an RG material, the quota compare price is the market price shifted by the
     * category price minus the executor's material price, for example 100 + (120 - 110) = 110,
     * then rounded by FuncMath.roundFloatTo. Other materials take the category price directly.
     */
    private void setMatePriceDiffCate(Material mate, PolicyExecutor executor) {
        //设置定额价差
        MatePriceDiffCate cate = executor.getMatePriceDiffCateByMaterialCode(mate.getCode());
        if (cate != null) {
            mate.setCompareType(cate.getCode());
            if (SystemParam.getInstance().isRGMate(mate.getCode())) {
                Double adjustPrice = executor.getMaterialPrice(mate.getCode());
                double comparePrice = mate.getMarketPrice() + (cate.getPrice() - adjustPrice);
                mate.setComparePrice(FuncMath.roundFloatTo(comparePrice, -6));
            } else {
                mate.setComparePrice(cate.getPrice());
            }
        }
        //设置项目价差
        MatePriceDiffCate xmCate = executor.getXMMatePriceDiffCateByMaterialCode(mate.getCode());
        if (xmCate != null) {
            mate.setXmCompareType(xmCate.getCode());
            mate.setXmComparePrice(xmCate.getPrice());
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
