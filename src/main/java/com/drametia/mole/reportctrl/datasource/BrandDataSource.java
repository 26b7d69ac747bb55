/*
 * Feeds a brand report with the rows of the project's brand table and a parameter map holding the
 * project name and two subreport directories under the report file path.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrandDataSource
implements IReportFillData

{
	
	private Map<String, Object> result;

	@Override
	public Map<String, Object> getParamaters(Object data) {
		//返回导出界面的参数信息
		if(data==null)
			return null;
		// The map is built once and cached in the field, so later calls return it unchanged
		// whatever data they pass. A first call with a non-Project caches an empty map.
		if(result!=null)
			return result;
						
		result = new HashMap<String, Object>() ;
		if(data instanceof Project){
			Project project = (Project)data;
			result.put("工程名称", project.getName());
			result.put("USER_SUBREPORT_DIR", SystemPathInfo.getReportFilePath()+"/report/");
			result.put("SUBREPORT_DIR", SystemPathInfo.getReportFilePath()+"/report/design/");

		}
			
		return result;
	}

	@Override
	public Collection<?> getDSCollection(Object data, ReportConfig reportConfig) {
		if(!(data instanceof Project))return null;
		Project prj=(Project)data;	
		BrandTable table = prj.getBrandTable();
		// A missing or empty brand table yields null rather than an empty collection.
		if ( table == null) return null;
		
		List<BrandDetail> childItem = table.getChildItem();
		if( CollectionUtil.isEmpty( childItem ) )
			return null;
		return childItem;
	}



}
