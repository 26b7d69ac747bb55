package com.drametia.atom.cost.business.project.extend.tz;

public class GCTZSecondProjectType {
}
