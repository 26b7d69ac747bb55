/*
 * Upgrades a loaded Project to the current format. A static initializer finds every
 * AbstractUpdater subclass in the impl package, creates each with its no-argument constructor, and
 * sorts them by main version and then sub version. updateWhenNeeded runs, in that ascending order,
 * each updater whose needsUpdate accepts the project and version. It then refreshes the surveys of
 * every node in the project tree from the system default templates, and finally calculates the
 * project if it has not been calculated.
 */
package com.drametia.mole.project.version;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.mole.project.version.inf.IProjectUpdater;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrjFileVerManager {

    /**
     * Shared static list; its order is the order in which updaters run, and it is fixed by the
     * sort in the static block.
     */
    private static final List<AbstractUpdater> PROJECT_UPDATERS = new ArrayList<AbstractUpdater>();
    static {
        List<Class<?>> classes = ClassUtil.getClasses(PrjFileVerManager.class.getClassLoader(), "com.drametia.mole.project.version.impl", false);
        if (!CollectionUtil.isEmpty(classes)) {
            for (Class<?> cls : classes) {
                // Classes that are not updaters are skipped. An updater that fails to instantiate
                // is logged and left out, and the rest still load.
                if (AbstractUpdater.class.isAssignableFrom(cls)) {
                    try {
                        AbstractUpdater updater = (AbstractUpdater) cls.newInstance();
                        PROJECT_UPDATERS.add(updater);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

            Collections.sort(PROJECT_UPDATERS, new Comparator<AbstractUpdater>() {
                @Override
                public int compare(AbstractUpdater o1, AbstractUpdater o2) {
                    // Orders by main version, then sub version; for example (2,1) comes before
                    // (2,3), which comes before (3,0).
                    int m1 = o1.getMainVersion();
                    int s1 = o1.getSubVersion();
                    int m2 = o2.getMainVersion();
                    int s2 = o2.getSubVersion();
                    if (m1 == m2) {
                        return s1 - s2;
                    } else {
                        return m1 - m2;
                    }
                }
            });
        }
        // An empty list only prints a warning. updateWhenNeeded then runs no updaters but still
        // refreshes surveys and calculates.
        if (CollectionUtil.isEmpty(PROJECT_UPDATERS)) {
            System.out.println("工程升级类为空，请排查原因。");
        }
    }

    public static void updateWhenNeeded(String version, Project project, boolean withProcess) {
        for (IProjectUpdater updater : PROJECT_UPDATERS) {
            // An exception from one updater is swallowed, and the following updaters still get
            // their needsUpdate check.
            if (updater.needsUpdate(project, version)) {
                try {
                    updater.updateProject(project, withProcess);
                } catch (Exception e) {

                }
            }
        }
        updateSurveyWhenNeeded(project);
        if (!project.isCalced()) {
            project.calc();
        }
    }

    private static void updateSurveyWhenNeeded(Project project) {
        // Each template is loaded once per call, keyed by file name and the project's cost quota
        // name, and reused for every node at its level.
        Survey prjDefaultSurvey = SurveyUtil.getSystemSurvey("ProjectSurvey.xml", project.getCostQuotaName());
        Survey subPrjDefaultSurvey = SurveyUtil.getSystemSurvey("SubProjectSurvey.xml", project.getCostQuotaName());
        Survey unitPrjDefaultSurvey = SurveyUtil.getSystemSurvey("UnitProjectSurvey.xml", project.getCostQuotaName());
        Survey specLstDefaultSurvey = SurveyUtil.getSystemSurvey("SpecListingSurvey.xml", project.getCostQuotaName());
        updateSurvey(project, prjDefaultSurvey);
        if (!project.hasChildren()) {
            return;
        }
        // The walk casts each level directly: Project children to SubProject, then UnitProject,
        // then SpecListing. Any other child type raises ClassCastException.
        for (BaseItem sItem : project.getChildren()) {
            SubProject sprj = (SubProject) sItem;
            updateSurvey(sprj, subPrjDefaultSurvey);
            if (!sItem.hasChildren()) {
                continue;
            }
            for (BaseItem uItem : sprj.getChildren()) {
                UnitProject uprj = (UnitProject) uItem;
                updateSurvey(uprj, unitPrjDefaultSurvey);
                if(!uItem.hasChildren()) {
                    continue;
                }
                for (BaseItem spItem : uprj.getChildren()) {
                    SpecListing spec = (SpecListing) spItem;
                    updateSurvey(spec, specLstDefaultSurvey);
                }
            }
        }
    }

    private static void updateSurvey(ISurvey surveyPro, Survey sysSurvey) {
        if (surveyPro == null || sysSurvey == null) {
            return;
        }
        Survey curSurvey = surveyPro.getSurvey();
        // A node is skipped when its survey version is equal or newer; for example system 3
        // against current 3 changes nothing, while system 4 against 3 upgrades.
        if (curSurvey != null && sysSurvey.getVersion() <= curSurvey.getVersion()) {
            return;
        }
        try {
        	// Each node gets its own clone of the template, and every item's owner is set to that
        	// clone. If cloning fails, the node is left unchanged.
        	sysSurvey = sysSurvey.clone();
        	List<SurveyItem> surveyItems = sysSurvey.getSurveyItems();
        	if(!CollectionUtil.isEmpty(surveyItems)){
        		for (SurveyItem surveyItem : surveyItems) {
        			surveyItem.setOwner(sysSurvey);
				}
        	}
		} catch (CloneNotSupportedException e) {
			return;
		}
        
        // A node with no survey simply receives the fresh clone, which is then computed.
        if (curSurvey == null) {
            surveyPro.setSurvey(sysSurvey);
            sysSurvey.calcSurvey();
            return;
        }
        List<SurveyItem> surveyItems = curSurvey.getSurveyItems();
        if (!CollectionUtil.isEmpty(surveyItems)) {
            for (SurveyItem surveyItem : surveyItems) {
                // Read-only expression items are skipped so the template's expression stays. Items
                // whose name is absent from the template are dropped.
                if (surveyItem.isReadOnly() && surveyItem.getClassType() == SurveyItem.ClassType.EXPRESSION) {
                    continue;
                }
                SurveyItem newItem = sysSurvey.getItemByName(surveyItem.getName());
                if (newItem == null) {
                    continue;
                }
                // A null edit value is passed through getStringWhetherNull. A value that fails to
                // parse leaves the template's default value in place.
                newItem.setEditValue(StringUtil.getStringWhetherNull(surveyItem.getEditValue()));
                try {
                    newItem.setValue(surveyItem.getValue());
                } catch (NumberFormatException e) {

                } catch (ParseException e) {

                }
            }
        }
        // The merged clone replaces the node's survey, and calcSurvey recomputes it with the
        // carried-over values.
        surveyPro.setSurvey(sysSurvey);
        sysSurvey.calcSurvey();
    }

    /**
     * Appends without re-sorting, so the updater runs after all discovered ones whatever its
     * version. It stays registered for every later call.
     */
    public static void addUpdater(AbstractUpdater updater) {
        PROJECT_UPDATERS.add(updater);
    }
}
