/*
 * Builds GCTZ data for a project that has none yet, then merges the TZXMs the GCTZ manager returns
 * into it. The nodes are handled in order: the project first, then each unit project. After that
 * come either the level-0 Captions of each group listing (unit cost) or each spec listing
 * (otherwise). For each node the helper builds its GCTZ with YJBABuilder, collects the manager's
 * TZXMs for the node's id, and merges them. A collected item whose name matches a built item
 * passes on its tzbm and tznr and is dropped. Of the leftovers, only basement-level names are
 * appended.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 工程特征更新帮助类
 */
public class GCTZUpdaterHelper {

    /**
     * Work is done only when the project has no GCTZ yet and a manager exists. A project that
     * already has one is left untouched, unit projects included.
     */
    public static void updateGCTZ(Project project) {
        GCTZ gctz = project.getGctz();
        if(gctz != null) {
            return;
        }
        GCTZManager gctzMgr = project.getGctzMgr();
        if(gctzMgr == null) {
            return;
        }
        updateProjectGCTZ(project);
    }

    private static void updateProjectGCTZ(Project project) {
        GCTZManager gctzMgr = project.getGctzMgr();
        // The builder runs first so that project.getGctz(), null on entry, has a value to merge
        // into below.
        YJBABuilder.buildProjectGCTZ(project);
        List<GCTZ> gctzs = gctzMgr.getGCTZ(project.getId());
        List<TZXM> tzxms = collectTzxms(gctzs);
        adjustPrjGCTZXMBySysGCTZXM(project.getGctz(), tzxms, project);
        updateUnitProGCTZ(project);
    }

    /**
     * Flattens the TZXM lists of all given GCTZ into a new list, keeping their order. The merge
     * then removes from this list, not from any GCTZ's own list.
     */
    private static List<TZXM> collectTzxms(List<GCTZ> gctzs) {
        List<TZXM> tzxms = new ArrayList<>();
        for (GCTZ gctz : gctzs) {
            tzxms.addAll(gctz.getTzxms());
        }
        return tzxms;
    }

    private static void updateUnitProGCTZ(Project project) {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if(CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        GCTZManager gctzMgr = project.getGctzMgr();
        boolean unitCost = project.isUnitCost();
        for (UnitProject unitProject : unitProjects) {
            GCTZ gctz = unitProject.getGctz();
            // A unit project that already has a GCTZ is not rebuilt, but its captions or spec
            // listings are still visited.
            if(gctz == null) {
                updateUnitGCTZ(unitProject, gctzMgr);
            }
            // The project-level unit-cost flag, not the unit project, chooses between captions and
            // spec listings.
            if(unitCost) {
                updateUnitCostGCTZ(unitProject, gctzMgr);
            } else {
                updateSpecCostFBGCTZ(unitProject, gctzMgr);
            }
        }
    }

    private static void updateUnitGCTZ(UnitProject unitProject, GCTZManager gctzMgr) {
        YJBABuilder.buildUnitProjectGCTZ(unitProject);
        List<GCTZ> gctzs = gctzMgr.getGCTZ(unitProject.getId());
        List<TZXM> tzxms = collectTzxms(gctzs);
        adjustPrjGCTZXMBySysGCTZXM(unitProject.getGctz(), tzxms, unitProject);
    }

    private static void updateUnitCostGCTZ(UnitProject unitProject, GCTZManager gctzMgr) {
        List<GrpListing> grps = unitProject.getChildrenByClass(GrpListing.class);
        if(CollectionUtil.isEmpty(grps)) {
            return;
        }
        for (GrpListing grpListing : grps) {
            // Only level-0 items are examined, and of those only Captions without a GCTZ get one
            // built.
            List<CostItem> lv0Items = CalcUtil.getItems(grpListing, 0);
            if(CollectionUtil.isEmpty(lv0Items)) {
                continue;
            }
            for (CostItem costItem : lv0Items) {
                if(!(costItem instanceof Caption)) {
                    continue;
                }
                Caption cap = (Caption)costItem;
                GCTZ gctz = cap.getGctz();
                if(gctz != null) {
                    continue;
                }
                YJBABuilder.buildCaptionGCTZ(cap);
                List<GCTZ> gctzs = gctzMgr.getGCTZ(cap.getId());
                List<TZXM> tzxms = collectTzxms(gctzs);
                adjustPrjGCTZXMBySysGCTZXM(cap.getGctz(), tzxms, cap);
            }
        }
    }

    private static void updateSpecCostFBGCTZ(UnitProject unitProject, GCTZManager gctzMgr) {
        List<SpecListing> specs = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(specs)) {
            return;
        }
        for (SpecListing spec : specs) {
            GCTZ gctz = spec.getGctz();
            // Spec listings that already have a GCTZ are skipped.
            if(gctz != null) {
                continue;
            }
            YJBABuilder.buildSpecListingGCTZ(spec);
            List<GCTZ> gctzs = gctzMgr.getGCTZ(spec.getId());
            List<TZXM> tzxms = collectTzxms(gctzs);
            adjustPrjGCTZXMBySysGCTZXM(spec.getGctz(), tzxms, spec);
        }
    }

    /**
     * Returns early when there is nothing to merge or the built GCTZ has no items. In that second
     * case, unmatched basement items are not added either.
     */
    private static void adjustPrjGCTZXMBySysGCTZXM(GCTZ prjGctz, List<TZXM> oldTZXMs, CostItem costItem) {
        if(CollectionUtil.isEmpty(oldTZXMs)) {
            return;
        }
        List<TZXM> prjTZXMs = prjGctz.getTzxms();
        if(CollectionUtil.isEmpty(prjTZXMs)) {
            return;
        }
        Iterator<TZXM> oldTZXMIterator = oldTZXMs.iterator();
        while (oldTZXMIterator.hasNext()) {
            // Every item on both sides is cast to TZXM2018, so any other TZXM type throws
            // ClassCastException here.
            TZXM2018 oldTZXM = (TZXM2018) oldTZXMIterator.next();
            TZXM2018 findPrjTZXM = (TZXM2018) prjGctz.getTZXMByName(oldTZXM.getTzmc());
            if(findPrjTZXM != null) {
                String tzbm = oldTZXM.getTzbm();
                String tznr = oldTZXM.getTznr();
                // A matched item is removed through the iterator so only unmatched items reach the
                // loop below. The built item keeps its name and takes the code and content.
                oldTZXMIterator.remove();
                findPrjTZXM.setTznr(tznr);
                findPrjTZXM.setTzbm(tzbm);
            }
        }
        for (TZXM oldZXM : oldTZXMs) {
            String tzmc = oldZXM.getTzmc();
            // matches needs the whole name to fit. 地下三层 is appended with tzsy set to the node's
            // id, while 地下八层 or 地下三层A is dropped.
            if(!StringUtil.isStringEmptyOrNull(tzmc) && tzmc.matches("地下[一二三四五六七]层")) {
                oldZXM.setTzsy(costItem.getId());
                prjTZXMs.add(oldZXM);
            }
        }
    }
}
