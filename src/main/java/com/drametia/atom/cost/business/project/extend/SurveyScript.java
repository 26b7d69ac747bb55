/*
 * Resolves the extra names that a node's description expressions can use. The static methods
 * answer for one owner, and an instance stands for a group of parts whose values are summed.
 * Looking up an object on a group repeats the lookup on every part and returns a new group. So a
 * chain of SUM, then a child name, then a value name sums that value over all children that have
 * it.
 */
package com.drametia.atom.cost.business.project.extend;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.variable.VariableMap;

/**
 * The names a project description's expressions reach from its owner: GK is the owner's description,
 * SUM.x.y sums x.y over the owner's children that have a description, 合计 is the owner's total.
 */
public class SurveyScript implements IScript {

	public static final String SURVEY_NAME = "GK";

	public static final String SUM_NAME = "SUM";

	public static final String TOTAL_NAME = "合计";

	/**
	 * The scripts whose answers are combined: survey-carrying children, or the objects they
	 * returned.
	 */
	private final List<IScript> parts;

	private SurveyScript(List<IScript> parts) {
		this.parts = parts;
	}

	/** The object of a survey owner named GK or SUM, or null for other names. */
	public static IScript getObjectByName(CostItem owner, Survey survey, String name) {
		if (SURVEY_NAME.equals(name)) {
			return survey;
		}
		if (SUM_NAME.equals(name)) {
			List<IScript> children = new ArrayList<IScript>();
			// Takes only direct children that implement ISurvey. BaseItem is itself an IScript, so
			// each child is added as it is.
			for (BaseItem child : owner.getChildren()) {
				if (child instanceof ISurvey) {
					children.add(child);
				}
			}
			return new SurveyScript(children);
		}
		return null;
	}

	/** A value of a survey owner not among its results: 合计 or a description item. */
	public static Double getValueByName(CostItem owner, Survey survey, String name) {
		if (TOTAL_NAME.equals(name)) {
			// 合计 takes priority over a description item with the same name.
			return Double.valueOf(owner.getTotal());
		}
		return survey == null ? null : survey.getValueByName(name);
	}

	public Double getValueByName(String name) {
		double sum = 0;
		boolean found = false;
		// Parts that do not know the name are skipped. For example, values 10, null and 5 give 15,
		// while all null gives null, so a missing name stays distinct from 0.
		for (IScript part : parts) {
			Double value = part.getValueByName(name);
			if (value != null) {
				sum += value.doubleValue();
				found = true;
			}
		}
		return found ? Double.valueOf(sum) : null;
	}

	public IScript getObjectByName(String name) {
		// Parts without the object drop out. The result is never null, even when empty, and an
		// empty group answers null for every value.
		List<IScript> next = new ArrayList<IScript>();
		for (IScript part : parts) {
			IScript obj = part.getObjectByName(name);
			if (obj != null) {
				next.add(obj);
			}
		}
		return new SurveyScript(next);
	}

	public void getVariables(VariableMap varMap) {
	}
}
