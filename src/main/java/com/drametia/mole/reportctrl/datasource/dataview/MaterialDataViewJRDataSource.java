/*
 * Base material report data source that finds the Project at the root of the owner and takes the
 * project's Material list. It optionally reorders the list and keeps only materials that pass the
 * equipment filter, the report filter and a non-zero quantity, storing the result in datas.
 * Subclasses hook in through setSortInfoList, getMaterialQty and buildDatas, and reuse
 * initProject, sortMaterial and buildMates. The project field is shared state that initProject
 * sets and sorting reads, so it must be set before sortMaterial runs.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.mole.datasource.dataview.MateDataSourceDataViewer;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主材表
 */
public class MaterialDataViewJRDataSource extends DataViewJRDataSource {

    /**
     * Stays null until initProject finds a Project root, and is not cleared by a later owner
     * without one.
     */
    public Project project;

    public MaterialDataViewJRDataSource(Object owner) {
        super(owner);
        owner = buildPrintAsLevelOwner(owner);
        // The viewer gets the id of the owner as returned by buildPrintAsLevelOwner. It answers
        // the isQuotaRGF field itself from isQuotaRGFMaterial and delegates every other field to
        // the base viewer.
        registDataViewer(Material.class, new MateDataSourceDataViewer(((CostItem) owner).getId()) {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if ("isQuotaRGF".equalsIgnoreCase(fieldName)) {
                    return ((Material) obj).isQuotaRGFMaterial();
                }
                return super.getFieldValue(obj, fieldName);
            }
        });
        setFiledNameMap("mateDataDict");
    }


    @Override
    public void buildDatas(Object owner) {
        owner = buildPrintAsLevelOwner(owner);
        initProject(owner);
        if (project == null) {
            return;
        }
        MaterialList mates = project.getMaterialList();
        if (mates == null) {
            return;
        }
        List<Material> mateList = mates.getChildrenByClass(Material.class);
        //设置排序规则
        setSortInfoList(mateList);
        sortMaterial(mateList);
        buildMates(mateList, (CostItem) owner);
    }

    protected void buildMates(List<Material> mates, CostItem owner) {
        if (CollectionUtil.isEmpty(mates)) {
            return;
        }
        List<Material> objects = new ArrayList<Material>();
        for (Material material : mates) {
            // Materials of RCJ type "SB" are skipped only when PrintCons turns the equipment
            // filter on.
            if (PrintCons.isFilterEquipment() && "SB".equals(material.getRCJType())) {
                continue;
            }
            if (!ReportFilterUtil.isAddItem(material)) {
                continue;
            }
            // The quantity is taken for the owner's id, so a material with zero quantity under
            // this owner is dropped.
            if (NumberUtil.doubleIsZero(getMaterialQty(material, owner.getId()))) {
                continue;
            }
            objects.add(material);
        }
        datas = objects;
    }

    public double getMaterialQty(Material material, long id) {
        // PrintCons.MateQty picks which quantity is printed, and any unlisted value falls back to
        // getAllQty.
        switch (PrintCons.MateQty) {
            case ALLQTY:
                double allQty = material.getAllQty(id);
                if (material.getMateProv() != MateProvider.PARTY_A) {
                    //不是甲供材料
                    return allQty;
                }

                if (NumberUtil.doubleIsZero(material.getJgWasteRate())) {
                    return allQty;
                }
                if (!material.isNotCalcJGWaste()) {
                    //此没有参与加工损耗扣减
                    return allQty;
                }
                // Party-A materials with a non-zero waste rate, when isNotCalcJGWaste is true,
                // have the waste taken out: 210 with a rate of 5 gives 200.000.
                return FuncMath.roundFloatTo((allQty / (1 + (material.getJgWasteRate() / 100))), 3);
            case SUMQTY:
                double sumQty = material.getSumQty(id);
                if (material.getMateProv() != MateProvider.PARTY_A)
                    return sumQty;
                // For party-A materials the result is the CalcUtil quantity plus the spt quantity,
                // rounded to Material.DISPLAY_DEC places.
                return FuncMath.roundFloatTo(CalcUtil.getJGMateQty(material, id) + material.getSptQty(id), Material.DISPLAY_DEC);
            case DIRECTQTY:
                return material.getQty(id);
            case BCPQTY:
                return material.getBcpQty(id);
            case SPTQTY:
                return material.getSptQty(id);
            case JXQTY:
                return material.getJXQty(id);
            default:
                return material.getAllQty(id);
        }
    }

    public void sortMaterial(List<Material> result) {
        // No sorting happens unless SummaryScriptletSource enables it; when it is on, project must
        // be non-null.
        if (SummaryScriptletSource.isMaterialSort()) {
            long sortID = project.getId();
            MaterialComparatorUtil.sortMaterialBySortInfo(result, project, sortID);
        }
    }

    /**
     * 设置排序字段，只在需重新排序的时候复写
     *
     * @param mates
     */
    public void setSortInfoList(List<Material> mates) {
    }

    protected void initProject(Object owner) {
        if (!(owner instanceof CostItem)) {
            return;
        }
        IBaseItem root = ((CostItem) owner).getRoot();
        if (root instanceof Project) {
            project = (Project) root;
        }
    }

    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }
}
