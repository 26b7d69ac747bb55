/*
 * Upgrades a project to 9.1 by visiting Content items in two places: under the material list
 * (direct children and the children of each quota child) and under every project Quota. For each
 * content it first saves the current quantity, quantity expression and all-quantity into extended
 * attributes through ContentExtendUtil. It then overwrites the qty, qtyExp and allQty fields with
 * one randomly perturbed value. The tag field is shared by all calls on the same instance, so the
 * sign of the perturbation alternates from one content to the next in visiting order.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.content.ContentExtendUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.Random;

/**
 * 升级到V9.1 部分内容升级
 */
public class FileV9_1Updater extends AbstractUpdater {
    /**
     * 9.1
     */
    private static final String VERSION = "9.1";
    /**
     * 调整标记,用于正负扰动交替
     */
    private boolean tag = false;

    /**
     * 构造函数
     */
    public FileV9_1Updater() {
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
        updateContent(project);
    }

    private void updateContent(Project project) {
        // Material list contents are processed before project quota contents, which fixes the
        // order in which the alternating sign is assigned.
        procMaterialList(project);
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            if (!quota.hasChildren()) {
                continue;
            }
            procContents(quota.getChildren());
        }
    }

    private void procContents(List<BaseItem> cItems) {
        if (CollectionUtil.isEmpty(cItems)) {
            return;
        }
        for (BaseItem cItem : cItems) {
            // Children that are not Content are skipped.
            if (!(cItem instanceof Content)) {
                continue;
            }
            Content content = (Content) cItem;
            syncQtyInfo(content);
        }
    }

    /**
     * 同步数量信息到扩展属性,并对数量做随机扰动
     * @param content 内容
     */
    public void syncQtyInfo(Content content) {
        double qty = content.getQty();
        // The current values are stored before the fields are overwritten below. Doing it
        // afterwards would store the perturbed numbers instead.
        ContentExtendUtil.setQty(content, content.getQty());
        ContentExtendUtil.setQtyExpr(content, content.getQtyExp());
        ContentExtendUtil.setAllQty(content, content.getAllQty());
        // 把它处理成正负扰动
        int rate = new Random().nextInt(100);
        rate = tag ? rate : -rate;
        tag = !tag;
        qty = qty * (100 + rate) / 100.0;
        // All three fields receive the same perturbed value through reflection. qtyExp becomes its
        // String.valueOf form, such as "13.0".
        ClassUtil.setValue(content, "qty", qty);
        ClassUtil.setValue(content, "qtyExp", String.valueOf(qty));
        ClassUtil.setValue(content, "allQty", qty);
    }

    private void procMaterialList(Project project) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null || !materialList.hasChildren()) {
            return;
        }
        for (BaseItem mateItem : materialList.getChildren()) {
            // Every child of the material list is cast to Material, so any other child type would
            // throw ClassCastException.
            Material mate = (Material) mateItem;
            // Materials without children are skipped entirely, including their quota children.
            if (!mate.hasChildren()) {
                continue;
            }
            List<BaseItem> mateContents = mate.getChildren();
            procContents(mateContents);
            List<BaseItem> quotaContents = mate.getQuotaChildren();
            for (BaseItem qBaseItem : quotaContents) {
                // Quota children that have no children of their own are skipped.
                if (!qBaseItem.hasChildren()) {
                    continue;
                }
                procContents(qBaseItem.getChildren());
            }
        }
    }
}
