/*
 * Migrates a project to version 3.9 in three ordered steps. Listings are set to level 1 and
 * captions to level 0. The "用量" precision rule gains a MultyFormula branch with value and default
 * "5". Each IFormulaProvider then gets a new MultyFormula built from its old quantity expression.
 * For a Quota or Listing, the old expression and calc unit are read, UnitSyncUtil turns the unit
 * into a ratio, and the formula is recalculated. Other providers keep a null expression and an
 * empty unit, so they get an empty formula.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 版本说明：数量表达式转换为表达式组
 */
public class FileV3_9Updater extends AbstractUpdater {
    private static final String VERSION = "3.9";

    public FileV3_9Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project proj,boolean withProcess) {
        if(proj == null){
            return;
        }
        // 0.层次
        updateLevel(proj);
        // 1.精度规则
        updatePrecisionRule(proj);
        // 2.更新数量表达式（单位）
        updateFomulaProvider(proj);
    }
    /**
     * 扩展 量 精度规则
     * @param proj 项目
     */
    private void updatePrecisionRule(Project proj){
        RuleList rules = proj.getPrecisionRules();
        if(rules == null){
            return;
        }
        Rule rule = rules.findRule("用量");
        if(rule == null){
            return;
        }
        // The branch is keyed on className "MultyFormula", the class created later in
        // updateFomulaProvider. If the project has no rule list or no "用量" rule, no branch is
        // added.
        Rule newRule = rule.addBranch("className", "MultyFormula");
        newRule.setDefValue("5");
        newRule.setValue("5");
    }
    /**
     * 更新层次
     * @param proj 项目
     */
    private void updateLevel(Project proj){
        // Levels are set flat, whatever the nesting: each Listing found becomes 1 and each Caption
        // becomes 0.
        List<BaseItem> listings = proj.getChildItemByClass(new Class[]{Listing.class},new Class[]{Listing.class});
        if(!CollectionUtil.isEmpty(listings)){
            for (BaseItem baseItem : listings) {
                Listing listing = (Listing)baseItem;
                listing.setLevel(1);
            }
        }
        List<BaseItem> captions = proj.getChildItemByClass(new Class[]{Caption.class},new Class[]{Caption.class});
        if(!CollectionUtil.isEmpty(captions)){
            for (BaseItem baseItem : captions) {
                Caption caption = (Caption)baseItem;
                caption.setLevel(0);
            }
        }
    }
    /**
     * 更新工程量表达式
     * 1、以原数量表达式生成表达式组
     * 2、按单位设置比例
     * 3、重新计算
     * @param project
     */
    private void updateFomulaProvider(Project project){
        List<IFormulaProvider> findItems = project.getChildrenByClass(IFormulaProvider.class);
        if(CollectionUtil.isEmpty(findItems)){
            return;
        }
        for (IFormulaProvider fPro : findItems) {
            Expression expression = null;
            String unit = "";
            if(fPro instanceof Quota){
                Quota quota = (Quota)fPro;
                expression = quota.getOldQtyExpression();
                unit = quota.getCalcUnit();
            }else if(fPro instanceof Listing){
                Listing listing = (Listing)fPro;
                expression = listing.getOldQtyExpression();
                unit = listing.getCalcUnit();
            }
            // The new formula replaces the provider's current one. Owner and provider are linked
            // to each other before the ratio is set and the recalculation runs.
            MultyFormula formula = new MultyFormula();
            formula.setOwner(fPro);
            fPro.setFormula(formula);
            QtyExpression qtyExpression = new QtyExpression();
            // 1、设置数量
            qtyExpression.setSum("1");
            // 2、设置单位
            double fRadio = UnitSyncUtil.getFormulaRatio(unit);
            // The unit ratio is kept on the formula and not folded into the expression text, so
            // the stored expression is the old one unchanged.
            formula.updateSetRatio(fRadio);
            // 2.1 设置表达式
            if(expression != null){
                String expr = expression.getExpr();
                qtyExpression.setQtyExpr(expr);
                qtyExpression.setFormula(formula);
                formula.getQtyExpressionList().add(qtyExpression);
            }
            // 3、重新计算
            formula.updateRecalc();
        }
    }

    private String multyExpr(String expr,double radio){
        if(NumberUtil.isDouble(expr)){
            return String.format("%s*%s",expr,StringUtil.formatDecimalByDef(radio));
        }
        return String.format("(%s)*%s",expr,StringUtil.formatDecimalByDef(radio));
    }
}
