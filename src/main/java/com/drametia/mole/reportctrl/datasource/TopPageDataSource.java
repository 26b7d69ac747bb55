/*
 * Supplies only parameters and no rows: for a Project it returns a one-entry map holding the
 * project name under ProjectName. Null or any other input yields null, and the row collection is
 * always null.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.Project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TopPageDataSource
  implements IReportFillData
{
  public Collection<?> getDSCollection(Object data, ReportConfig config)
  {
    return null;
  }

  public Map<String, Object> getParamaters(Object data) {
    if (data == null) {
      return null;
    }
    if ((data instanceof Project)) {
      Map<String, Object> result = new HashMap<String, Object>(1);
      Project project = (Project)data;
      result.put("ProjectName", project.getName());
      return result;
    }

    return null;
  }
}
