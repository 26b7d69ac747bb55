/*
 * Brings a project to version 1.12 in two passes. First, a read-only system survey item named 议价定额
 * is cloned into the project's survey and into each ISurvey found through specialty listings, just
 * after the item named 风险费, and each survey that receives it is recalculated. Then quantity
 * expressions are filled from quantities at the Content Qty precision. This covers quota contents,
 * the content mementos kept in quota backups, and contents under material-list entries.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class FileV1_12Updater extends AbstractUpdater {
    
    private static final String VERSION = "1.12";

    public FileV1_12Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 在风险费之后插入议价定额概况项
        List<BaseItem> surveyList = project.getChildItemByClass(new Class[] { ISurvey.class },
                new Class[] { SpecListing.class });
        // A null result is replaced so that the project's own survey, added next, is still
        // processed.
        if (surveyList == null) {
            surveyList = new ArrayList<BaseItem>();
        }
        // The project goes last in the list and is cast to ISurvey below, so Project must
        // implement ISurvey.
        surveyList.add(project);

        // This item is only a template: each survey gets its own clone rather than this instance.
        SurveyItem siTemp = new SurveyItem();
        siTemp.setLevel(2);
        siTemp.setName("议价定额");
        siTemp.setEditValue("YJDE");
        siTemp.setClassType(SurveyItem.ClassType.EXPRESSION);
        siTemp.setReadOnly(true);
        siTemp.setVisible(true);
        siTemp.setSystem(true);
        siTemp.setAddToSummary(false);
        siTemp.setCatalogue(127);
        for (BaseItem isurvey : surveyList) {
            Survey survey = ((ISurvey) isurvey).getSurvey();
            // If 风险费 is missing, the index is -1 and the new item goes to position 0; if it sits
            // at 4, the new item goes to 5.
            int index = getSurveyItemIndex(survey, "风险费");
            try {
                survey.add(index + 1, siTemp.clone());
                survey.calcSurvey();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        
        // The precision is read once and shared by all three content passes below.
        int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
        // 定额含量计量公式
        List<BaseItem> contList = project.getChildItemByClass(new Class[] { Content.class }, new Class[] { Content.class });
        if (!CollectionUtil.isEmpty(contList)) {
            for (BaseItem bItem : contList) {
                if (bItem instanceof Content) {
                    ((Content) bItem).initQtyExprByQty(qtyDec);
                }
            }
        }
        // 定额备份中的含量计量公式
        List<BaseItem> quotaList = project.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
        if (!CollectionUtil.isEmpty(quotaList)) {
            for (BaseItem bItem : quotaList) {
                if (!(bItem instanceof Quota)) {
                    continue;
                }
                Quota quota = (Quota) bItem;
                if (quota.getQuotaMemoto()==null) {
                    continue;
                }
                List<ContentMemento> cmList=quota.getQuotaMemoto().getContentMementoList();
                if (!CollectionUtil.isEmpty(cmList)) {
                    for(ContentMemento cm:cmList){
                        // Memento quantities are rounded with FormatUtil to qtyDec places and
                        // stored as the quantity expression.
                        cm.setQtyExp(FormatUtil.roundDecimal(cm.getQty(), qtyDec));
                    }
                }
            }
        }
        // 工程材料表定额部分
        if (project.getMaterialList().subSize() > 0) {
            for (BaseItem bItem : project.getMaterialList().getChildren()) {
                if (bItem instanceof Material) {
                    Material mate = (Material) bItem;
                    if (!mate.hasChildren()) {
                        continue;
                    }
                    for (BaseItem cItem : mate.getChildren()) {
                        if (cItem instanceof Content) {
                            ((Content) cItem).initQtyExprByQty(qtyDec);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives -1 for a null survey, a null name or an unknown name. Otherwise gives the position of
     * the named item in getSurveyItems, found with indexOf.
     */
    private int getSurveyItemIndex(Survey survey, String surveyName) {
        if (survey == null || surveyName == null) {
            return -1;
        }
        SurveyItem sItem = survey.getItemByName(surveyName);
        if (sItem == null) {
            return -1;
        }
        List<SurveyItem> items = survey.getSurveyItems();
        return items.indexOf(sItem);
    }
}
