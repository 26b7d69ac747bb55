/*
 * Feeds a report whose rows are the unit projects directly under a Project. Its parameters hold
 * the project name and the subreport design directory. Non-Project input gives null for both the
 * rows and the parameters.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UnitProjectDataSource
  implements IReportFillData
{
  public Collection<?> getDSCollection(Object data, ReportConfig config)
  {
    if ((data instanceof Project)) {
      Project project = (Project)data;
      if (project != null) {
        // Only UnitProject children are returned; other child types under the project do not
        // become report rows.
        return project.getChildItemByClass(new Class[] { UnitProject.class });
      }
    }
    return null;
  }

  public Map<String, Object> getParamaters(Object data)
  {
    if (data == null) {
      return null;
    }
    if ((data instanceof Project)) {
      Map<String, Object> result = new HashMap<String, Object>(1);
      Project project = (Project)data;
      result.put("工程名称", project.getName());
      result.put("SUBREPORT_DIR", SystemPathInfo.getReportFilePath() + "/report/design/");
      return result;
    }
    return null;
  }
}
