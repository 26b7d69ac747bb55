/*
 * Builds MultyFormulaModel rows that show how report quantities are calculated. Group listings,
 * step costs and captions each give a single name row. Listings and quotas give a header row with
 * code, unit, quantity and display formula, followed by one row for each non-caption quantity
 * expression in their formula. Each child row's expression is annotated with the values of the
 * codes it references. Every header and child formula has * and / rewritten to × and ÷ for print.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.MultyFormulaUtil;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultyFormulaModelNoCaptionQty {
    /**
     * Lists the characters that may follow a code for it to count as a whole reference; both the
     * ASCII and the print forms are included.
     */
    private static List<String> signList = CollectionUtil.asList("+", "-", "*", "×", "/", "÷");
    public static MultyFormulaModel createModelByGrpListing(GrpListing grpListing){
        IBaseItem root = grpListing.getRoot();
        MultyFormulaModel model = new MultyFormulaModel();
        // In a non-unit-cost project the row is named after the enclosing SpecListing, which must
        // exist. In a unit-cost project the item's own name is used. A root that is not a Project
        // leaves the name unset.
        if(root instanceof Project){
            if(! ((Project) root).isUnitCost()){
                SpecListing specListing = (SpecListing) grpListing.getOwnerByClass(SpecListing.class);
                model.setName(specListing.getName());
            }else{
                model.setName(grpListing.getName());
            }
        }
        return model;
    }

    public static MultyFormulaModel createModelByStepCost(StepCost stepCost){
        IBaseItem root = stepCost.getRoot();
        MultyFormulaModel model = new MultyFormulaModel();
        if(root instanceof Project){
            if(! ((Project) root).isUnitCost()){
                SpecListing specListing = (SpecListing) stepCost.getOwnerByClass(SpecListing.class);
                model.setName(specListing.getName());
            }else{
                model.setName(stepCost.getName());
            }
        }
        return model;
    }
    public static MultyFormulaModel createModelByCaption(Caption caption){
        MultyFormulaModel model = new MultyFormulaModel();
        model.setName(getReportTagName(caption));
        return model;

    }
    public static List<MultyFormulaModel> createModelsByListing(Listing listing,int listingSno) {
        List<MultyFormulaModel> models = new ArrayList<MultyFormulaModel>();
        MultyFormulaModel model = new MultyFormulaModel();

        model.setSno(Integer.toString(listingSno));
        model.setCode(listing.getDispCode());
        model.setName(getNameWithTagAndFeature(listing));
        model.setUnit(listing.getCalcUnit());
        model.setQty(listing.getQty());
        model.setFormatQty(listing.getFormatQty());
        model.setListingOrquota(true);
        model.setFormula(replaceMultiplyAndDiv(listing.getFormula().getDispExpr()));
        models.add(model);
        MultyFormula formula = listing.getFormula();
        List<MultyFormulaModel> allChildrenQtyExpressions = createModelsByFormula(formula, listingSno+"");
        // Child rows are appended only when at least two non-caption expressions exist; with one
        // or none, the listing is shown by its header row alone.
        if(allChildrenQtyExpressions != null && allChildrenQtyExpressions.size() > 1) {
            models.addAll(allChildrenQtyExpressions);
        }
        return models;
    }
    public static List<MultyFormulaModel> createModelsByQuota(Quota quota, int quotaSno) {
        List<MultyFormulaModel> models = new ArrayList<MultyFormulaModel>();
        MultyFormulaModel model = new MultyFormulaModel();

        model.setSno(Integer.toString(quotaSno));
        model.setCode(quota.getDispCode());
        model.setName(quota.getName());
        // Replaces the plain name set just above, so the row shows the tag-aware name from
        // getReportTagName.
        model.setName(getReportTagName(quota));
        model.setUnit(quota.getCalcUnit());
        model.setQty(quota.getQty());
        model.setFormatQty(quota.getFormatQty());
        model.setListingOrquota(true);
        model.setFormula(replaceMultiplyAndDiv(quota.getFormula().getDispExpr()));
        models.add(model);

        MultyFormula formula = quota.getFormula();
        List<MultyFormulaModel> allChildrenQtyExpressions = createModelsByFormula(formula, quotaSno+"");
        if(allChildrenQtyExpressions != null && allChildrenQtyExpressions.size() > 1) {
            models.addAll(allChildrenQtyExpressions);
        }
        // Wraps the quota's sequence number in parentheses after the children are built; for
        // example, 3 becomes "(3)". Listing header rows keep the bare number.
        model.setSno("("+model.getSno()+")");
        return models;
    }
    private static String replaceMultiplyAndDiv(String src) {
        src = StringUtil.strReplace(src, "*", "×");
        src = StringUtil.strReplace(src, "/", "÷");
        return src;
    }


    /**
     * Returns null for a null formula or for one with only caption expressions. The code-to-value
     * map is built once from all kept expressions, so every child row can show the values of its
     * siblings' codes. Children are numbered from 1 in list order.
     */
    private static List<MultyFormulaModel> createModelsByFormula(MultyFormula formula, String preSno) {
        if(formula == null)
            return null;
        List<QtyExpression> allQtyExpression = filterQtyExpression(formula);
        if(CollectionUtil.isEmpty(allQtyExpression))
            return null;
        Map<String, Double> codeValueMap = putCodeValueMap(allQtyExpression);
        int childQtyExprSno = 1;
        List<MultyFormulaModel> models = new ArrayList<MultyFormulaModel>();
        for (QtyExpression qtyExpression : allQtyExpression) {
            models.add(createChildFormulaModel(qtyExpression,preSno, codeValueMap,childQtyExprSno++));
        }
        return models;
    }
    private static MultyFormulaModel createChildFormulaModel(QtyExpression qtyExpression, String captionSno, Map<String,Double> codeValueMap, int childQtyExprSno) {
        MultyFormulaModel model = new MultyFormulaModel();
        model.setCode(qtyExpression.getCode());
        // A null name becomes empty. Expressions not collected into the total get the fixed
        // not-collected suffix and keep collect=false on the model.
        String name = qtyExpression.getName() == null ? "" : qtyExpression.getName();
        if(!qtyExpression.isCollect())
            name +="(不汇总)";
        model.setName(name);
        model.setCollect(qtyExpression.isCollect());
        model.setPosition(qtyExpression.getPosition());
        model.setQty(qtyExpression.getQty());
        StringBuilder exprSB = new StringBuilder();
        MultyFormulaUtil.appendExprByQtyExpression(exprSB, qtyExpression);
        String exprStr = exprSB.toString();
        // Values are inserted before the operator rewrite, so the sign check sees the expression
        // as MultyFormulaUtil built it.
        exprStr = addExprCodeValue(codeValueMap, exprStr);
        model.setFormula(replaceMultiplyAndDiv(exprStr));
        return model;
    }
    /**
     * For each code, the first occurrence is checked: if it ends the string or is followed by a
     * space or an operator, the code is replaced by code[value]. For example, with L=3.5, "L*2"
     * becomes "L[" plus the formatted 3.5 plus "]*2". Negative values are formatted from their
     * absolute value with a leading minus. Only the character after the first match is checked,
     * and HashMap iteration order is not fixed.
     */
    private static String addExprCodeValue(Map<String, Double> codeValueMap, String exprStr) {
        if(!codeValueMap.isEmpty()){
            Set<Map.Entry<String, Double>> entrySet = codeValueMap.entrySet();
            for (Map.Entry<String, Double> entry : entrySet) {
                String code = entry.getKey();
                int index = exprStr.indexOf(code);
                if(index!= -1)
                    if(exprStr.length() == index+code.length() || nextChIsSign(exprStr.charAt(index+code.length()))){
                        Double value = entry.getValue();
                        String valueStr = "";
                        if(value < 0){
                            valueStr = "-"+StringUtil.formatDoubleValue(-value);
                        }else{
                            valueStr = StringUtil.formatDoubleValue(value);
                        }
                        exprStr = StringUtil.strReplace(exprStr, code, code+"["+valueStr+"]");
                    }
            }
        }
        return exprStr;
    }
    private static boolean nextChIsSign(char c) {
        if(c == ' '){
            return true;
        }
        if(signList.contains(c+"")){
            return true;
        }
        return false;
    }
    /**
     * Expressions without a code are skipped; a repeated code keeps the value of the last such
     * expression in the list.
     */
    private static Map<String, Double> putCodeValueMap(List<QtyExpression> allQtyExpression) {
        Map<String, Double> codeValueMap = new HashMap<String, Double>();
        for (QtyExpression qtyExpression : allQtyExpression) {
            if(qtyExpression.getCode() != null)
                codeValueMap.put(qtyExpression.getCode(), qtyExpression.getExpression().getValue());
        }
        return codeValueMap;
    }

    /**
     * Caption expressions are dropped; an empty or all-caption list gives null rather than an
     * empty list.
     */
    private static List<QtyExpression> filterQtyExpression(MultyFormula formula) {
        List<QtyExpression> allChildrenQtyExpression = new ArrayList<QtyExpression>();
        List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
        for (QtyExpression qtyExpression : qtyExpressionList) {
            if(qtyExpression instanceof CaptionQtyExpression)
                continue;
            allChildrenQtyExpression.add(qtyExpression);
        }
        if(CollectionUtil.isEmpty(allChildrenQtyExpression))
            return null;
        return allChildrenQtyExpression;
    }
    /**
     * Unlike CaptionQuotaReportModel, this reads the tag switch from SummaryScriptletSource. The
     * tag is prefixed only when that switch is on and the tag is non-empty, and a null name leaves
     * only the tag or an empty string.
     */
    public static String getReportTagName(CostItem costItem){
    	boolean isReportTagName = SummaryScriptletSource.isReportTag();
    	StringBuilder nameSbStr = new StringBuilder();
        if(isReportTagName && ! StringUtil.isStringEmptyOrNull(costItem.getTagID())){
        	nameSbStr.append(costItem.getTagID());
        }
        if(costItem.getName() != null){
        	nameSbStr.append(costItem.getName());
        }
        return nameSbStr.toString();
    }
    /**
     * Appends the feature in parentheses when present; for example, name "Wall" and feature "C30"
     * give "Wall(C30)", with any tag prefix in front.
     */
    public static String getNameWithTagAndFeature(Listing listing){
    	StringBuilder nameSbStr = new StringBuilder();
    	nameSbStr.append(getReportTagName(listing));
        if(!StringUtil.isStringEmptyOrNull(listing.getFeature())){
        	nameSbStr.append("("+listing.getFeature()+")");
        }
        return nameSbStr.toString();
    }
}
