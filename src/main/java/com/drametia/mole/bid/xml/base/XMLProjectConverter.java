/*
 * Helpers for reading project-level data from bid XML into a Project and its Survey: listing lock
 * flags, control price mode from BZLB, party names for the tendering and construction sides, and a
 * Base64 encoded RTF description read by readZSM. Survey values all pass through
 * setSurveyItemValue, which updates an item by name or adds it.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import org.eclipse.core.internal.preferences.Base64;

public class XMLProjectConverter extends XMLBaseConverter {
	public XMLProjectConverter(ConvertConfig config) {
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	public boolean canConvert(Class type) {
		return Project.class.equals(type);
	}

	/**
	 * All six listing lock flags get the same value.
	 */
	protected void setListingLock(Project project, boolean lock) {
		project.setListingCodeLock(lock);
		project.setListingNameLock(lock);
		project.setListingFeatureLock(lock);
		project.setListingQtyLock(lock);
		project.setListingUnitLock(lock);
		project.setListingOrderLock(lock);
	}

	protected void setInCtrlPriceMode(Project project, HierarchicalStreamReader reader) {
		String bzlb = readStrValue(reader, "BZLB");
		// Only an exact 招标控制价 changes state, setting the bidding flag when is17CostQuota is true
		// and the controlling flag otherwise; other values leave both as they were.
		if ("招标控制价".equals(bzlb)) {
			if (project.is17CostQuota()) {
				project.setInBiding(true);
			} else {
				project.setInControlling(true);
			}
		}
	}

	protected void setSurveyItemValue(Survey survey, String name, String value) {
		// Blank names and null values are skipped, while an empty value is stored; any exception
		// ends the call quietly.
		if ((name == null) || ("".equals(name.trim()))) {
			return;
		}

		if (value == null) {
			return;
		}

		SurveyItem surveyitem = survey.getItemByName(name);
		try {
			if (surveyitem == null) {
				surveyitem = new SurveyItem();
				surveyitem.setName(name);
				surveyitem.setValue(value);
				survey.add(surveyitem);
			} else {
				surveyitem.setValue(value);
			}
		} catch (Exception e) {
			return;
		}
	}

	protected void readJSDW(HierarchicalStreamReader reader, Survey survey) {
		setSurveyItemValue(survey, "招标人", readStrValue(reader, "ZBR"));
		setSurveyItemValue(survey, "发包人", readStrValue(reader, "FBR"));
		setSurveyItemValue(survey, "发包人法人", readStrValue(reader, "FBRDB"));
	}

	protected void readSGDW(HierarchicalStreamReader reader, Survey survey) {
		setSurveyItemValue(survey, "投标人", readStrValue(reader, "TBR"));
		setSurveyItemValue(survey, "投标人法人", readStrValue(reader, "TBRDB"));
		setSurveyItemValue(survey, "承包人", readStrValue(reader, "CBR"));
	}

	protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {

	}

	/**
	 * Each non-blank NR child is Base64 decoded with the platform charset, falling back to the raw
	 * text when decoding fails, then turned from RTF into plain text; with several NR children the
	 * last non-blank one wins.
	 */
	protected void readZSM(HierarchicalStreamReader reader, Project project) {
		String desc;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("NR".equals(nodeName)) {
				if (!"".equals(reader.getValue().trim())) {
					desc = reader.getValue();
					if (desc != null) {
						try {
							desc = new String(Base64.decode(desc.getBytes()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					project.setDescription(StringUtil.rtfToPlainText(desc));
				}
			}
			reader.moveUp();
		}
	}

	protected void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {

	}
}
