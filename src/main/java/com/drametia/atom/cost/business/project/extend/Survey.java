package com.drametia.atom.cost.business.project.extend;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;

/** The project description of a tree node: an ordered list of named items. */
public class Survey implements IScript, Cloneable {

	private int version;

	private List<SurveyItem> surveyItems = new ArrayList<SurveyItem>();

	private IScript owner;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<SurveyItem> getSurveyItems() {
		if (surveyItems == null) {
			surveyItems = new ArrayList<SurveyItem>();
		}
		return surveyItems;
	}

	public void setSurveyItems(List<SurveyItem> surveyItems) {
		this.surveyItems = surveyItems;
	}

	public IScript getOwner() {
		return owner;
	}

	public void setOwner(IScript owner) {
		this.owner = owner;
	}

	public SurveyItem getItemByName(String name) {
		if (name == null) {
			return null;
		}
		for (SurveyItem item : getSurveyItems()) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	public int indexOf(String name) {
		List<SurveyItem> items = getSurveyItems();
		for (int i = 0; i < items.size(); i++) {
			if (name != null && name.equals(items.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(String name) {
		return indexOf(name) != -1;
	}

	public void add(SurveyItem item) {
		item.setOwner(this);
		getSurveyItems().add(item);
	}

	public void add(int index, SurveyItem item) {
		item.setOwner(this);
		getSurveyItems().add(index, item);
	}

	public SurveyItem removeItemByName(String name) {
		int index = indexOf(name);
		if (index == -1) {
			return null;
		}
		SurveyItem item = getSurveyItems().remove(index);
		item.setOwner(null);
		return item;
	}

	/** Evaluates every expression item over the owner. */
	public void calcSurvey() {
		for (SurveyItem item : new ArrayList<SurveyItem>(getSurveyItems())) {
			item.setOwner(this);
			item.calcExpr();
		}
	}

	/** The numeric value of the item of that name. */
	public Double getValueByName(String name) {
		SurveyItem item = getItemByName(name);
		if (item == null) {
			return null;
		}
		return Double.valueOf(item.getFloatValue());
	}

	public IScript getObjectByName(String name) {
		return null;
	}

	public void getVariables(VariableMap varMap) {
		for (SurveyItem item : getSurveyItems()) {
			if (item.getName() != null) {
				varMap.put(item.getName(), Double.valueOf(item.getFloatValue()));
			}
		}
	}

	/** After reading from XML, where the items carry no owner: each item read belongs to this survey. */
	private Object readResolve() {
		for (SurveyItem item : getSurveyItems()) {
			item.setOwner(this);
		}
		return this;
	}

	/** A copy with copies of the items; the copy has the same owner. */
	@Override
	public Survey clone() throws CloneNotSupportedException {
		Survey copy = (Survey) super.clone();
		copy.surveyItems = new ArrayList<SurveyItem>();
		for (SurveyItem item : getSurveyItems()) {
			copy.add(item.clone());
		}
		return copy;
	}
}
