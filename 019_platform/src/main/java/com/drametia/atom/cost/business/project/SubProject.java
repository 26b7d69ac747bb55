package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IScript;
import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyScript;

/** A sub project (单项工程): a group of unit projects under the project. */
public class SubProject extends CalcCostItem implements ISurvey {

	private Survey survey;

	private String zbTempName;

	private int tag;

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
		if (survey != null) {
			survey.setOwner(this);
		}
	}

	public String getZbTempName() {
		return zbTempName;
	}

	public void setZbTempName(String zbTempName) {
		this.zbTempName = zbTempName;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public List<String> getMonList() {
		Project project = getProject();
		return project == null ? null : project.getMonList();
	}

	public List<String> getJxtbList() {
		Project project = getProject();
		return project == null ? null : project.getJxtbList();
	}

	public List<BaseItem> getChildrenbyItem() {
		return new ArrayList<BaseItem>(getChildren());
	}

	/** The safety and civilised construction fee (安全文明施工费) of its unit projects. */
	public double getAQWMSGF() {
		double total = 0;
		for (UnitProject unit : getChildrenByClass(UnitProject.class)) {
			total += unit.getAQWMSGF();
		}
		return total;
	}

	private Project getProject() {
		Object root = getRoot();
		return root instanceof Project ? (Project) root : null;
	}

	/** A value of the results, else 合计 or an item of the project description. */
	@Override
	public Double getValueByName(String name) {
		Double value = super.getValueByName(name);
		return value != null ? value : SurveyScript.getValueByName(this, getSurvey(), name);
	}

	/** A child of that code, else GK (the project description) or SUM (a sum over the children). */
	@Override
	public IScript getObjectByName(String name) {
		IScript obj = super.getObjectByName(name);
		return obj != null ? obj : SurveyScript.getObjectByName(this, getSurvey(), name);
	}
}
