/*
 * A service interface with one yes-or-no check on a whole project.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.cost.business.project.Project;

/** Service that checks a project against the pricing policy it was made under. */
public interface ICheckPolicyInf {

	public boolean isNotDrametiaProject(Project project);
}
