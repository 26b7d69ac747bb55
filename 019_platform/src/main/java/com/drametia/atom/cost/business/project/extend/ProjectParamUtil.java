package com.drametia.atom.cost.business.project.extend;

public class ProjectParamUtil {
}
