/*
 * Loads survey templates from XML files under the system survey path of a cost quota, and reads
 * and writes survey items by name. Readers return "" or null rather than throwing, and
 * ParseExceptions from SurveyItem.setValue are printed and dropped. synZJAndZJZXRInfo keeps the
 * two names of each pair in step.
 */
package com.drametia.atom.cost.extend.builder.util;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/** Reads and keeps in step the items of a project survey (工程概况). */
public class SurveyUtil {

	/**
	 * Each pair names one fact two ways; pair[0] and pair[1] are kept equal by synZJAndZJZXRInfo.
	 */
	private static final String[][] ZJ_ZJZXR_PAIRS = new String[][] { { "中介机构", "工程造价咨询人" },
			{ "中介机构法人", "工程造价咨询人法人" } };

	/**
	 * Null for a missing file, an XML root that is not a Survey, or an IOException.
	 */
	public static Survey readSurvey(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			Object obj = PersistentUtil.loadFromXML(file);
			return obj instanceof Survey ? (Survey) obj : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Survey getSystemSurvey(String fileName, String costQuotaName) {
		if (costQuotaName == null) {
			return null;
		}
		// The file name is appended directly to the survey path, so that path must end with a
		// separator.
		return readSurvey(new File(SystemPathInfo.getSurveyFilePath(costQuotaName) + fileName));
	}

	/**
	 * Never null: a missing survey, name, item or value all give "".
	 */
	public static String getSurveyItemValue(Survey survey, String name) {
		if (survey == null || name == null) {
			return "";
		}
		SurveyItem item = survey.getItemByName(name);
		if (item == null || item.getValue() == null) {
			return "";
		}
		return item.getValue();
	}

	public static void setSurveyValue(Survey survey, String name, String value) {
		if (survey == null || name == null) {
			return;
		}
		SurveyItem item = survey.getItemByName(name);
		if (item == null) {
			// A null value never creates an item, but it is still written to an existing one.
			if (value == null) {
				return;
			}
			item = new SurveyItem();
			item.setName(name);
			survey.add(item);
		}
		setValue(item, value);
	}

	private static void setValue(SurveyItem item, String value) {
		try {
			item.setValue(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public static void synZJAndZJZXRInfo(Survey survey) {
		if (survey == null) {
			return;
		}
		for (String[] pair : ZJ_ZJZXR_PAIRS) {
			SurveyItem zjItem = survey.getItemByName(pair[0]);
			SurveyItem zjzxrItem = survey.getItemByName(pair[1]);
			if (zjItem == null || zjzxrItem == null) {
				continue;
			}
			boolean zjEmpty = isEmpty(zjItem.getValue());
			boolean zjzxrEmpty = isEmpty(zjzxrItem.getValue());
			// Only a one-sided value is copied across; when both sides are filled or both empty
			// (blank counts as empty), nothing changes.
			if (zjEmpty && !zjzxrEmpty) {
				setValue(zjItem, zjzxrItem.getValue());
			} else if (!zjEmpty && zjzxrEmpty) {
				setValue(zjzxrItem, zjItem.getValue());
			}
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
