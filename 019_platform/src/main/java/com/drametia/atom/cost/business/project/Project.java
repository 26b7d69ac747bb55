package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;

public class Project extends CalcCostItem implements ISurvey, IPriceFileSettingSupport {
	public static class Total {
	}
}
