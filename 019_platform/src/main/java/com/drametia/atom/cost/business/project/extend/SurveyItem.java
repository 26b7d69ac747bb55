package com.drametia.atom.cost.business.project.extend;

public class SurveyItem {
	public enum ClassType {
		DATE, EXPRESSION, OPTION;
	}
}
