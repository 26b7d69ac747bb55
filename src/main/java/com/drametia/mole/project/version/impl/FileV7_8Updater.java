/*
 * Upgrades a project to 7.8 in two passes. First it strips colons, hyphens and spaces from the
 * ghSJ text of each RYJ info item. Then it finds each Content whose adjustment coefficient is
 * zero, sets that coefficient to 1 and recalculates its all-quantity. It does this first for the
 * project's contents and then for contents found under the material list. Both content passes
 * share one quantity precision, read once from the project parameters using the first project
 * content.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfo;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 升级到7.8
 */
public class FileV7_8Updater extends AbstractUpdater {
    /**
     * 7.8
     */
    private static final String VERSION = "7.8";

    /**
     * 构造函数
     */
    public FileV7_8Updater() {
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
        updateGHSJ(project);
        updateAdjustCoef(project);
    }

    private void updateGHSJ(Project project) {
        RYJInfo ryjInfo = project.getRYJInfo();
        List<RYJInfoItem> infoItems = ryjInfo.getInfoItems();
        if (CollectionUtil.isEmpty(infoItems)) {
            return;
        }
        for (RYJInfoItem ryjInfoItem : infoItems) {
            // A null value is left as null. Other values lose every colon, hyphen and space, so
            // "ab-cd ef:gh" becomes "abcdefgh".
            String ghSJ = ryjInfoItem.getGhSJ();
            if (ghSJ == null) {
                continue;
            }
            ryjInfoItem.setGhSJ(ghSJ.replaceAll(":", "").replaceAll("-", "").replaceAll(" ", ""));
        }
    }

    /**
     * 如果当前调整系数为0,则置为1,并做相关联的重算
     * @param project 项目
     */
    private void updateAdjustCoef(Project project) {
        List<Content> contents = project.getChildrenByClass(Content.class);
        // When the project has no contents at all, the material list contents are not visited
        // either.
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        // The precision is looked up for the first content only and reused for every content in
        // both passes, including material contents. The empty check above guarantees that get(0)
        // exists.
        final int qtyDec = project.getProjectParam().getPrecision(contents.get(0), "Qty");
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
        // A material with direct Content children contributes only those, and its quota children
        // are skipped. Only materials without content fall back to the Content children of each
        // ComponentQuota.
        for (Material material : mates) {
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
     * 处理一些内容的调整系数
     * @param contents 内容
     * @param qtyDec 数量精度
     */
    private void updateContentsCoef(List<Content> contents, int qtyDec) {
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            // Contents with a non-zero coefficient are left untouched and are not recalculated.
            // NumberUtil.doubleIsZero decides what counts as zero.
            if (!NumberUtil.doubleIsZero(content.getAdjustCoef())) {
                continue;
            }
            // The coefficient is set before the recalculation so that the quantities are
            // recomputed with 1 instead of 0.
            content.setAdjustCoefNoCalc(1d);
            content._intenalRecalAllQty(qtyDec);
        }
    }

}
