/*
 * Turns a project's description, after variable substitution, into one report row per line of
 * text. Each row is a plain string, returned whole for any field.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * <p>
 * 描述表数据视图<br>
 * </p>
 */
public class DescDataViewJRDataSource extends DataViewJRDataSource {

	public DescDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	public void buildDatas(Object owner) {
		if (!(owner instanceof Project)) {
			return;
		}
		Project project = (Project) owner;
		String description = project.transDescriptionVariable(project.getDescription());
		if (StringUtil.isEmpty(description)) {
			return;
		}

		List<String> lists = new ArrayList<String>();

		// Text with line breaks is split only at those breaks: carriage returns are removed and
		// each line feed starts a new row, so "a\r\nb" gives "a" and "b", with no length limit.
		if (description.contains("\r") || description.contains("\n")) {
			description = description.replaceAll("\\\r", "");
			String[] split = description.split("\\\n");
			for (String value : split) {
				lists.add(value);
			}
			this.datas = lists;
		} else {
			// Otherwise the text is cut into chunks of at most 161 units, counting 3 for each char
			// above 255 and 1 for any other. So 200 ASCII chars give 161 then 39, and 60 wide
			// chars (180 units) give 53 then 7.
			int descLen = this.getStrLengh(description);
			while (descLen > 161) {
				int index = this.getIndexByBytes(description, 161);
				String subValue = description.substring(0, index);
				lists.add(subValue);
				description = description.substring(index, description.length());
				descLen = this.getStrLengh(description);
			}

			lists.add(description);
			this.datas = lists;
		}
	}

	private int getStrLengh(String value) {
		if (StringUtil.isEmpty(value)) {
			return 0;
		}

		int len = 0;
		for (int index = 0, valueLen = value.length(); index < valueLen; index++) {
			len += value.charAt(index) > 255 ? 3 : 1;
		}
		return len;
	}

	/**
	 * Returns the index of the char that pushes the count past byteLen, so substring(0, index)
	 * stays within the limit.
	 */
	private int getIndexByBytes(String value, int byteLen) {
		if (StringUtil.isEmpty(value)) {
			return -1;
		}

		int len = 0;
		for (int index = 0, valueLen = value.length(); index < valueLen; index++) {
			len += value.charAt(index) > 255 ? 3 : 1;
			if (len > byteLen) {
				return index;
			}
		}
		return 0;
	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// Description rows are strings, so the field name is ignored.
		if (this.currentData instanceof String) {
			return this.currentData;
		}
		return super.getFieldValue(jrField);
	}
}
