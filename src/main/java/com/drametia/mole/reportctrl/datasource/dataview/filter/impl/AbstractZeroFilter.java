/*
 * Base link of a singly linked chain of zero filters. filter asks the next link first and returns
 * true as soon as that link does, so the deepest link is evaluated first and a row is dropped when
 * any link says so. A link judges a row itself only when its global boolean parameter is on and
 * isNeedCls accepts the row, then it delegates to doFilter. The audit helpers read the active
 * project to decide whether audit totals must also be zero.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.dataview.filter.IJRDataFilter;
import com.drametia.support.tools.NumberUtil;

/**
 * 零值过滤镜的抽象基类，采用责任链设计模式的某种设计
 * 
 *
 */
public abstract class AbstractZeroFilter implements IJRDataFilter {

    /**
     * 下一个filter，默认为空
     */
    private AbstractZeroFilter nextFilter;

    /**
     * 构建一个责任链
     * 
     * @param nextFilter
     * @return AbstractZeroFilter
     */
    public AbstractZeroFilter link(AbstractZeroFilter nextFilter) {
        // A null argument leaves the chain unchanged and returns this link, so a fluent chain
        // keeps appending to the current tail.
        if (nextFilter == null) {
            return this;
        }
        // Replaces any existing next link; linking twice on the same filter cuts off the old
        // remainder of the chain.
        this.nextFilter = nextFilter;
        return nextFilter;
    }

    /**
     * @see com.drametia.mole.reportctrl.datasource.dataview.filter.IJRDataFilter#filter(com.drametia
     *      .atom.core.costlib.baseitem.BaseItem)
     */
    @Override
    public final boolean filter(BaseItem item) {
        boolean filter = false;
        if (nextFilter != null) {
            filter = nextFilter.filter(item);
        }
        if (filter) {
            return filter;
        }
        if (!isNeedFitler()) {
            return false;
        }
        // isNeedCls guards the casts that doFilter implementations make.
        if (!isNeedCls(item)) {
            return false;
        }
        return doFilter(item);
    }

    /**
     * 具体filter要实现的功能
     * 
     * @param item
     * @return boolean
     */
    protected abstract boolean doFilter(BaseItem item);

    /**
     * 是否需要filter，通过获取全局参数中查询是否需要
     * 
     * @return boolean
     */
    protected boolean isNeedFitler() {
        // 取得全局参数中是否需要进行filter操作
        GlobalParams params = GlobalParams.getParams();
        // An absent parameter counts as false, so a switch that was never set keeps every row this
        // link covers.
        return params.getBoolParam(this.getFilterParamName(), false);
    }

    /**
     * 判断item是否需要执行当前的filter
     * 
     * @param item
     * @return boolean
     */
    protected abstract boolean isNeedCls(BaseItem item);

    /**
     * 获得参数名称
     * 
     * @return String
     */
    protected abstract String getFilterParamName();

    /**
     * 审核合计金额是否为零
     * 
     * @param item
     * @return boolean
     */
    protected boolean auditTotalIsZero(CostItem item) {
        // Step costs are judged by their listing audit total rather than by a separate audit
        // object.
        if (item instanceof StepCost) {
            StepCost stepCost = (StepCost) item;
            return NumberUtil.doubleIsZero(stepCost.getStepCostListingAuditTotal());
        }
        IAudit audit = item.getAudit();
        if (audit instanceof BaseAudit) {
            return NumberUtil.doubleIsZero(((BaseAudit) audit).getAuditTotal());
        }
        // With no BaseAudit the audit total counts as zero, so only the pricing total decides.
        return true;
    }

    /**
     * 是否在审核阶段
     * 
     * @param item
     * @return boolean
     */
    public boolean isInAudit(BaseItem item) {
        // 以当前激活的工程判断是否处于审核阶段
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        return project.isInAuditing();
    }
}
