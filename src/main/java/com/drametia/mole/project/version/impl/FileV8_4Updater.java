/*
 * Upgrades a project to 8.4 by pruning RYJ info items in place. An item is removed only when three
 * things hold: its lock number equals the encrypted serial number from the privilege service, its
 * software version text starts with the fixed V6.2.0 prefix, and StringUtil.hasEmpty reports its
 * hard disk number or MAC number as empty. All other items stay in the list.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfo;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 升级到V8.4
 */
public class FileV8_4Updater extends AbstractUpdater {
    /**
     * 8.4
     */
    private static final String VERSION = "8.4";

    /**
     * 构造函数
     */
    public FileV8_4Updater() {
        super(VERSION);
    }

    /**
     * 升级项目
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project == null) {
            return;
        }
        RYJInfo ryjInfo = project.getRYJInfo();
        if (ryjInfo == null) {
            return;
        }
        List<RYJInfoItem> infoItems = ryjInfo.getInfoItems();
        if (CollectionUtil.isEmpty(infoItems)) {
            return;
        }
        IPrivilegeService pService = ServiceFactory.createService(IPrivilegeService.class);
        // Removing through the iterator lets items be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<RYJInfoItem> iterator = infoItems.iterator();
        while (iterator.hasNext()) {
            RYJInfoItem ryjInfoItem = iterator.next();
            String lockNo = ryjInfoItem.getLockNo();
            // The serial number is requested again for every item, always with an empty string
            // argument. Items with any other lock number are kept.
            if (!StringUtil.sameStr(pService.getEncSerialNumber(""), lockNo)) {
                continue;
            }
            String softwareVer = ryjInfoItem.getSoftwareVer();
            if (softwareVer == null) {
                continue;
            }
            if (!softwareVer.startsWith("版本号：V6.2.0.")) {
                continue;
            }
            // 因为这里是锁号过滤后的,所以需要判断使用锁系列号做的版本信息. 如果v6.2的是根据硬盘号做的锁,就不用处理了.
            String hardDiskNo = ryjInfoItem.getHardDiskNo();
            String macNo = ryjInfoItem.getMacNo();
            // Items that have both a hard disk number and a MAC number are kept.
            if (StringUtil.hasEmpty(hardDiskNo, macNo)) {
                iterator.remove();
            }
        }
    }
}
