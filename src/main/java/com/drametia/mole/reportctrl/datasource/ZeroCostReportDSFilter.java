/*
 * Drops unit projects and spec listings whose cost is zero from a report data collection, editing
 * that collection in place. Other element types are kept untouched. Whether an item counts as zero
 * depends on whether the project uses the XM cost quota, and is overridden by a non-zero audit
 * total.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.Collection;
import java.util.Iterator;

public class ZeroCostReportDSFilter
  implements ICustomedDSFilter
{
  public Collection<?> filterDataSource(Collection<?> datas)
  {
    if (CollectionUtil.isEmpty(datas)) {
      return datas;
    }
    // Removal goes through the iterator, so the passed collection must support removal; the same
    // instance is returned.
    Iterator<?> iterator = datas.iterator();
    while (iterator.hasNext()) {
      Object next = iterator.next();
      if ((!(next instanceof UnitProject)) && 
        (!(next instanceof SpecListing)))
      {
        continue;
      }
      CostItem item = (CostItem)next;
      // The item's root is cast to Project, so every filtered item must sit under a Project tree.
      Project prj = (Project)item.getRoot();
      if (isZeroItem(prj, item)) {
        iterator.remove();
      }
    }
    return datas;
  }

  /**
   * An item is zero only if it has no BaseAudit with a non-zero audit total. Under the XM cost
   * quota it is also zero when ZJHZQY is missing or zero; otherwise its total must be zero.
   */
  private boolean isZeroItem(Project project, CostItem costItem) {
    Double zjhzQY = costItem.getValueByName("ZJHZQY");
    IAudit audit = costItem.getAudit();
    boolean hasAudit = (audit instanceof BaseAudit) && (!(NumberUtil.doubleIsZero(((BaseAudit)audit).getAuditTotal())));
    if ((!(hasAudit)) && ((CostQuotaUtil.isXMCostQuota(project)) && ((zjhzQY == null) || (NumberUtil.doubleIsZero(zjhzQY.doubleValue()))) || ((!(CostQuotaUtil.isXMCostQuota(project))) && (NumberUtil.doubleIsZero(costItem.getTotal())))))
    {
      return true;
    }
    return false;
  }
}
