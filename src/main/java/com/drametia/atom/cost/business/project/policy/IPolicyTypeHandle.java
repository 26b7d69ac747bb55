/*
 * Interface for one kind of policy change that can be applied to a project and taken back with
 * undo.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.project.Project;

/** One kind of adjustment a policy file makes to a project, able to apply and to take it back. */
public interface IPolicyTypeHandle {

	void apply(Project project);

	void undo(Project project);
}
