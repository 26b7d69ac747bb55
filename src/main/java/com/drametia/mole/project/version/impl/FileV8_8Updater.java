/*
 * Upgrades a project to 8.8 by copying each listing's subCode field value into the listing through
 * ListingExtendUtil.setSubCode.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.constant.ListingExtendUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 升级到V8.8
 */
public class FileV8_8Updater extends AbstractUpdater {
    /**
     * 8.8
     */
    private static final String VERSION = "8.8";

    /**
     * 构造函数
     */
    public FileV8_8Updater() {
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
        updateListingSubCode(project);
    }

    private void updateListingSubCode(Project project){
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        for (Listing listing : listings) {
            // The field is read reflectively by its name rather than through an accessor.
            Object fieldValue = ClassUtil.getFieldValue("subCode", listing);
            // instanceof is false for null as well as for non-String values, so such listings are
            // left untouched.
            if (!(fieldValue instanceof String)) {
                continue;
            }
            ListingExtendUtil.setSubCode(listing, (String) fieldValue);
        }
    }
}
