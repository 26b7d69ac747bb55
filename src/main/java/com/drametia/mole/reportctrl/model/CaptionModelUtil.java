package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CaptionAudit;
import com.drametia.atom.cost.business.project.Caption;

/**
 * Static audit readers for captions. Each falls back when the audit is null or not the expected
 * type.
 */
public class CaptionModelUtil {
	/**
	 * 获取 分部分项的 审核中的审定工程量
	 * @param caption
	 * @return
	 */
	public static double getCaptionAuditQty(Caption caption){
		IAudit audit = caption.getAudit();
		if(!(audit != null && audit instanceof CaptionAudit)){
			return 0;
		}else{
			return 0;
		}
	}

	/**
	 * 获取审定单价 审核审定单价
	 * @param caption
	 * @return
	 */
	public static double getCaptionAuditPrice(Caption caption){
		IAudit audit = caption.getAudit();
		if(!(audit != null && audit instanceof CaptionAudit)){
			return 0;
		}else{
			return 0;
		}
	}

	/**
	 * 获取送审与审定差 审核送审与审定差
	 * @param caption
	 * @return
	 */
	public static double getCaptionAuditTotalDiff(Caption caption){
		IAudit audit = caption.getAudit();
		if(!(audit != null && audit instanceof BaseAudit)){
			/*说明当前还没有 进行审核 或 审核状态还未时，没有完成 无法 比较审定合计和送审合计的 
			 * 正确做法是 返回 当前返回合价*/
			return caption.getTotal();
		}else{
			// Difference as computed by the audit for this caption.
			return ((BaseAudit)audit).getTotalDiff(caption);
		}
	}

	/**
	 * 获取审定合价
	 * @param caption
	 * @return
	 */
	public static double getCaptionAuditTotal(Caption caption){
		// Returns 0 when there is no BaseAudit.
		IAudit iAudit = caption.getAudit();
		if (!(iAudit != null && iAudit instanceof BaseAudit)) {
			return 0;
		}else{
			return ((BaseAudit) iAudit).getAuditTotal();
		}
	}
	
	/**
	 * 获取审核标识
	 * @param caption
	 * @return
	 */
	public static String getCaptionAuditTag(Caption caption){
		// Returns null when there is no BaseAudit; the caller stores it as-is.
		IAudit iAudit = caption.getAudit();
		if (!(iAudit != null && iAudit instanceof BaseAudit)) {
			return null;
		}else{
			return ((BaseAudit) iAudit).getTag();
		}
	}
}
