package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;

public class SubProject extends CalcCostItem implements ISurvey {
}
