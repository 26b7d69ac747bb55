/*
 * Upgrades a 2017-quota project's file to version 6.6 in two ordered steps. First, library
 * materials whose type starts with "80" take their calculation type from the material service.
 * Then every content re-totals its AT estimate with the project parameters. Projects that are null
 * or not on the 2017 quota are left untouched. A separate chain, from the project-level backup
 * update through hasInMemoto and getContentsByZCSB, adds Z- or SB-typed contents of non-system
 * quotas to each quota's supplementary backup when no backup entry shares their code and sub-code.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FileV6_6Updater extends AbstractUpdater {
    private static final String VERSION = "6.6";

    public FileV6_6Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }

        // 只针对2017定额做处理
        if (!project.is17CostQuota()) {
            return;
        }

        // 1、更新物料计算类型
        updatePrjMateCType(project);

        // 2、重新计算定额子目暂估合计
        updateContentATTotal(project);
    }

    /**
     * 对非系统定额更新补充备份
     * 
     * @param project
     */
    private void updateBCQuotaMemoto(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            // System quotas are skipped; only supplementary quotas get their backup filled.
            if (quota.isSysQuota()) {
                continue;
            }
            updateBCQuotaMemoto(quota);
        }
    }

    /**
     * 将定额下物料类型为Z或SB且不在补充备份中的子目增加到补充备份
     * 
     * @param quota
     */
    private void updateBCQuotaMemoto(Quota quota) {
        QuotaMemento quotaMemoto = quota.getQuotaMemoto();
        // A quota without a backup object has nowhere to store entries, and hasInMemoto relies on
        // this check having passed.
        if (quotaMemoto == null) {
            return;
        }
        List<Content> contents = getContentsByZCSB(quota);
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            // Matching is on code plus sub-code, so two contents with the same code but different
            // sub-codes each get their own backup entry.
            if (!hasInMemoto(quota, content)) {
                quota.addZCSBContentToAdjustBackup(0, content);
            }
        }
    }

    /**
     * 判断该子目是否存在于补充备份中
     * 
     * @param quota
     * @param content
     * @return
     */
    private boolean hasInMemoto(Quota quota, Content content) {
        // The caller guarantees the memento is non-null; a null or empty memento list means
        // nothing can match, so the content counts as missing.
        QuotaMemento quotaMemoto = quota.getQuotaMemoto();
        List<ContentMemento> memotos = quotaMemoto.getContentMementoList();
        if (CollectionUtil.isEmpty(memotos)) {
            return false;
        }
        for (ContentMemento memento : memotos) {
            // Both fields must agree, e.g. a backup entry A1/2 does not match a content A1/3.
            if (StringUtil.sameStr(memento.getCode(), content.getCode()) &&
                    StringUtil.sameStr(memento.getSubCode(), content.getSubCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取该定额下物料类型为Z或SB的子目
     * 
     * @param quota
     * @return
     */
    private List<Content> getContentsByZCSB(Quota quota) {
        List<Content> result = new ArrayList<Content>();
        // Only direct children of the quota are scanned; non-Content children and contents without
        // a material are ignored.
        if (!quota.hasChildren()) {
            return result;
        }
        List<BaseItem> items = quota.getChildren();
        for (BaseItem bi : items) {
            if (!(bi instanceof Content)) {
                continue;
            }
            Content c = (Content) bi;
            Material material = c.getMaterial();
            if (material == null) {
                continue;
            }
            String curType = material.getRCJType();
            // The type is compared exactly, so anything other than "Z" or "SB", including null, is
            // excluded.
            if (!(StringUtil.sameStr("Z", curType) || StringUtil.sameStr("SB", curType))) {
                continue;
            }
            result.add(c);
        }
        return result;
    }

    /**
     * 重新计算定额子目AT暂估合计
     * 
     * @param project
     */
    private void updateContentATTotal(Project project) {
        List<Content> contents = project.getChildrenByClass(Content.class);
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        // Parameters are fetched once and shared by every content's calculation.
        IProjectParam projectParam = project.getProjectParam();
        for (Content content : contents) {
            content.calATTotal(projectParam);
        }
    }

    /**
     * 按物料库数据更新系统物料计算类型
     * 
     * @param project
     */
    private void updatePrjMateCType(Project project) {
        MaterialList materialList = project.getMaterialList();
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(mates)) {
            return;
        }
        // The destination and the service are built once before the loop and reused for every
        // material's query.
        MateDest mateDest = MateDestUtil.createDestFrom(project);
        IMaterialService mateSvr = ServiceFactory.createService(IMaterialService.class);
        for (Material material : mates) {
            String type = material.getType();
            if (type == null) {
                continue;
            }
            // A plain prefix test: a type "8001" passes, "7801" is skipped.
            if (!type.startsWith("80")) {
                // 只更新类型以80开头的物料
                continue;
            }
            if (material.getMateSrc() != MateSource.SYSMate) {
                // 只更新来源为库物料的物料
                continue;
            }
            // The library is searched by the material's code for the project's destination; no
            // match leaves the current calculation type as it is.
            List<MaterialDataModel> models = mateSvr.queryMaterialsByCode(material.getCode(), mateDest);
            if (CollectionUtil.isEmpty(models)) {
                continue;
            }
            // When several models come back, only the first one's ctype is used.
            String newType = models.get(0).getCtype();
            material.setCType(newType);
        }
    }
}
