/*
 * Supplies grid cell values for File rows: "name" is the file name, "path" the parent directory
 * path, "lastModify" the modification time as a yyyy-MM-dd string, and other fields defer to
 * EasyDataViewer.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.Date;

public class FileDataView extends EasyDataViewer {
	public Object getFieldValue(Object rowObject, String field) {
		File file = (File) rowObject;
		if (StringUtil.sameStr("name", field))
			return file.getName();
		else if (StringUtil.sameStr("path", field))
			return file.getParent();
		else if(StringUtil.sameStr("lastModify", field))
		{
			Date rtndate=DateUtil.formateDate(file.lastModified());
			return DateUtil.formatDate(rtndate,"yyyy-MM-dd");
		}
		else
			return super.getFieldValue(rowObject, field);
	}
}
