/*
 * Builds CaptionQuotaReportModel rows from either a caption or a quota. Each factory copies
 * display, quantity and audit values into the model and passes the source item in as its backing
 * cost item. Both factories return null for a null input. A caption gets a unit price computed as
 * total divided by quantity at the project's total precision. A quota takes its stored price, and
 * takes its audit figures from an attached QuotaAudit.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CaptionQuotaReportModelHelper {

    public static CaptionQuotaReportModel createModelByCaption(Caption caption) {
        if(caption == null)
            return null;
        CaptionQuotaReportModel model = new CaptionQuotaReportModel(caption);
        model.setId(caption.getId());
        model.setCode(caption.getCode());
        model.setCalcUnit(caption.getCalcUnit());
        model.setTotal(caption.getTotal());
        model.setName(caption.getName());
        model.setQuota(false);
        // With a zero quantity, qty stays 0 and qtyExpr stays null, so no expression is printed.
        if(!NumberUtil.doubleIsZero(caption.getQty())){
            model.setQty(caption.getQty());
            model.setQtyExpr(caption.getQtyExpr());
        }
        // Audit quantity and audit price are set only when non-zero; otherwise the model keeps the
        // default 0.
        if(!NumberUtil.doubleIsZero(CaptionModelUtil.getCaptionAuditQty(caption))){
            model.setAuditQty(CaptionModelUtil.getCaptionAuditQty(caption));
        }
        if(!NumberUtil.doubleIsZero(CaptionModelUtil.getCaptionAuditPrice(caption))){
            model.setAuditPrice(CaptionModelUtil.getCaptionAuditPrice(caption));
        }
        
        model.setPrice(calcCaptionPrice(caption));
        model.setAuditTotalDiff(CaptionModelUtil.getCaptionAuditTotalDiff(caption));
        model.setAuditTotal(CaptionModelUtil.getCaptionAuditTotal(caption));
        model.setAuditTag(CaptionModelUtil.getCaptionAuditTag(caption));
        
        model.setRemark(CostItemUtil.getRemark(caption));
        return model;
    }

	/**
	 * Returns 0 for a zero quantity to avoid dividing by zero. The root must be a Project, or the
	 * cast fails. Precision comes from the owner's "Total" setting, except under a StepCost, which
	 * uses "StepCostListing.Total". For example, total 1000, qty 3 and 2 decimals give 333.33.
	 */
	private static Double calcCaptionPrice(Caption caption) {
		double qty = caption.getQty();
        if(NumberUtil.doubleIsZero(qty))
        	return 0.00;
        Project prj = (Project) caption.getRoot();
        IProjectParam projectParam = prj.getProjectParam();
        IBaseItem owner = caption.getOwner();
        int totalDec = projectParam.getPrecision(owner, "Total");
        if(owner instanceof StepCost){
            totalDec = projectParam.getPrecision("StepCostListing.Total");
        }
        return FuncMath.roundFloatTo(caption.getTotal()/qty, totalDec);
	}
    public static CaptionQuotaReportModel createModelByQuota(Quota quota) {
        if(quota == null)
            return null;
        CaptionQuotaReportModel model = new CaptionQuotaReportModel(quota);
        
        model.setCode(quota.getCode());
        // Gets an empty string when the adjustment is hidden, so getHsCode prints no prefix.
        model.setHsCode(getAdjustString(quota));
        
        model.setRemark(CostItemUtil.getRemark(quota));
        model.setPrice(quota.getPrice());
        model.setCalcUnit(quota.getCalcUnit());
        model.setTotal(quota.getTotal());
        model.setName(quota.getName());
        model.setQuota(true);
        
        IAudit audit = quota.getAudit();
        // Audit price, quantity, total and tag are copied only from a QuotaAudit; otherwise they
        // stay at 0 and null. The audit difference below is always read from the quota.
        if(audit != null && audit instanceof QuotaAudit){
        	QuotaAudit quotaAudit = (QuotaAudit) audit;
        	model.setAuditPrice(quotaAudit.getAuditPrice());
        	model.setAuditQty(quotaAudit.getAuditQty());
        	model.setAuditTotal(quotaAudit.getAuditTotal());
        	model.setAuditTag(quotaAudit.getTag());
        }
        
        model.setAuditTotalDiff(quota.getAuditTotalDiff());
        List<String> adjExprList = quota.getDisplayAdjExprList();
        String hs = StringUtil.join(adjExprList, ";");
        model.setHs(hs);
        List<String> hsExprList = quota.getDisplayAdjExprList();
        List<String> hsList = CollectionUtil.createList(StringUtil.join(hsExprList, ";"));
        model.setHsList(hsList);
        model.setId(quota.getId());
        model.setQty(quota.getQty());
        model.setFormatQty(quota.getFormatQty());
        model.setFormatAuditQty(quota.getFormatAuditQty());
        model.setQtyExpr(quota.getQtyExprStr());
        
        return model;
    }
    private static String getAdjustString(Quota quota) {
        if(!quota.adjustVisible())
            return "";
        return quota.getAdjustNoString();
    }
    
}
