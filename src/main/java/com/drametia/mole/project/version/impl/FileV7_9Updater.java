/*
 * Upgrades a project to 7.9 by revisiting content adjustment coefficients. Each project Content,
 * and each Content under the material list, has a zero coefficient replaced by 1. Unlike the 7.8
 * step, every content is then recalculated whether or not its coefficient changed. The quantity
 * precision comes from the "Content.Qty" key of the project parameters and is shared by both
 * passes.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 升级到7.9
 */
public class FileV7_9Updater extends AbstractUpdater {
    /**
     * 7.9
     */
    private static final String VERSION = "7.9";

    /**
     * 构造函数
     */
    public FileV7_9Updater() {
        super(VERSION);
    }

    /**
     * 升级项目
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project == null) {
            return;
        }
        updateAdjustCoef(project);
    }

    /**
     * 如果当前调整系数为0,则置为1,并做相关联的重算
     * @param project 项目
     */
    private void updateAdjustCoef(Project project) {
        List<Content> contents = project.getChildrenByClass(Content.class);
        // The key is built as "Content.Qty", so the precision does not depend on any particular
        // content and can be read even when the project has no contents.
        String key = Content.class.getSimpleName() + '.' + "Qty";
        final int qtyDec = project.getProjectParam().getPrecision(key);
        // An empty project content list does not stop the method. updateContentsCoef simply
        // returns, and material contents are still processed.
        updateContentsCoef(contents, qtyDec);
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(mates)) {
            return;
        }
        List<Content> mateContents = new ArrayList<>();
        for (Material material : mates) {
            // A material with direct contents never contributes quota contents, even if it also
            // has quotas.
            if (material.hasContent()) {
                mateContents.addAll(TypeCastUtil.filterAndCastToType(material.getChildren(), Content.class));
                continue;
            }
            if (material.hasQuota()) {
                List<ComponentQuota> quotas =
                        TypeCastUtil.filterAndCastToType(material.getQuotaChildren(), ComponentQuota.class);
                for (ComponentQuota quota : quotas) {
                    List<Content> children = quota.getChildrenByClass(Content.class);
                    if (CollectionUtil.isEmpty(children)) {
                        continue;
                    }
                    mateContents.addAll(children);
                }
            }
        }
        updateContentsCoef(mateContents, qtyDec);
    }

    /**
     * 处理一些内容的调整系数,并重算数量
     * @param contents 内容
     * @param qtyDec 数量精度
     */
    private void updateContentsCoef(List<Content> contents, int qtyDec) {
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            // For example, a coefficient of 0 becomes 1 before the recalculation, while 1.2 is
            // kept and the content is still recalculated with qtyDec.
            if (NumberUtil.doubleIsZero(content.getAdjustCoef())) {
                content.setAdjustCoefNoCalc(1d);
            }
            content._intenalRecalAllQty(qtyDec);
        }
    }

}
