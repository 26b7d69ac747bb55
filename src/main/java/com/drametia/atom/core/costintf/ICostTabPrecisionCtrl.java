/*
 * Both methods return the precision for a cost table total, one for submitted figures and one for
 * audit figures.
 */
package com.drametia.atom.core.costintf;

/** An owner of cost tables that decides the precision their totals are rounded to. */
public interface ICostTabPrecisionCtrl {

	public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode);

	public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode);
}
