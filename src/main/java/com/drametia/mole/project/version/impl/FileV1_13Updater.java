/*
 * Brings a project to version 1.13 by copying each quota content's subCode into the matching
 * content memento of the quota's backup. A quota is skipped when it has no content mementos, has
 * any adjustments, has no backup or has no children.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 
 * ClassName: FileV1_13Updater
 * Function:  工程文件1.13版本升级转换器，将定额含量的subCode同步到定额备份中
 * 
 */
public class FileV1_13Updater extends AbstractUpdater {

    private static final String VERSION = "1.13";

    public FileV1_13Updater() {
        super(VERSION);
    }

    /**
     * @see com.drametia.mole.project.version.inf.AbstractUpdater#updateProject(com.drametia.atom.cost.business.project.Project, boolean)
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        List<BaseItem> qList = project.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
        if (CollectionUtil.isEmpty(qList)) {
            return;
        }
        for (BaseItem bItem : qList) {
            // The cast has no check, so every item returned here must be a Quota; the children
            // below are likewise cast to Content.
            Quota quota = (Quota) bItem;
            // 无含量备份的定额不处理
            if (CollectionUtil.isEmpty(quota.getContentMementoList())) {
                continue;
            }
            // 有调整项的定额不处理
            if (!CollectionUtil.isEmpty(quota.getQuotaAdjustList().getAdjList())) {
                continue;
            }
            if (quota.getQuotaMemoto() == null || quota.subSize() == 0) {
                continue;
            }
            QuotaMemento qmt = quota.getQuotaMemoto();
            for (BaseItem cItem : quota.getChildren()) {
                Content cont = (Content) cItem;
                // Mementos are matched by content code. A content with no memento is passed over,
                // and only subCode is copied.
                ContentMemento cmt = qmt.getContentMemento(cont.getCode());
                if (cmt != null) {
                    cmt.setSubCode(cont.getSubCode());
                }
            }
        }
    }
}
