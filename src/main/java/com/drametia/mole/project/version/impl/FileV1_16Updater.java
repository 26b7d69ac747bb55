/*
 * Brings a project to version 1.16 by creating its equipment list and then sending a DOWNMSG_TYPE
 * calculation notice with the project as both target and source.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

public class FileV1_16Updater extends AbstractUpdater {

    private static final String VERSION = "1.16";
    
    public FileV1_16Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        project.createEquipmentList();
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
    }
}
