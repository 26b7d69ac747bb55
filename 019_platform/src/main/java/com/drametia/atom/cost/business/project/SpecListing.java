package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

public class SpecListing extends CalcCostItem implements ISurvey, IFeeHolder {
}
