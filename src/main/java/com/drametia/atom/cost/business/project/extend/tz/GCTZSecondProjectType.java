/*
 * Lists the levels that a TZXM item's secType field can hold.
 */
package com.drametia.atom.cost.business.project.extend.tz;

/** The level a project-wide feature item belongs to: the project, every sub project or every unit project. */
public enum GCTZSecondProjectType {
	PROJECT, SUBPROJECT, UNITPROJECT, COMMON_UNIT;
}
