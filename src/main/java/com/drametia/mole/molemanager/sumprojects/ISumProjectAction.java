/*
 * Callbacks to an owner: SumPrjCostComposite's re-sum button calls goFirst; afterSumProject takes
 * a Project.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.cost.business.project.Project;

public interface ISumProjectAction {
    void goFirst();

    void afterSumProject(Project sumProject);
}
