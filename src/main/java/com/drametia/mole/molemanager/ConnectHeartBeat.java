/*
 * Polls the privilege service on a background daemon thread every 30 seconds to confirm the login
 * is still valid, and shuts the application down once it is not. start launches the polling loop
 * in run, and stop interrupts it and waits for it to end. A failed check hands off to the UI
 * thread, where the user chooses between handling open projects first or exiting straight away.
 * Both exit paths end in applicationExit, which closes the db4o stores and saves tag settings
 * before the JVM is terminated.
 */
package com.drametia.mole.molemanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.impl.PPJInfoServiceImpl;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.shell.project.OpenProjectListDialog;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.CommonMessageDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.logservice.AliLogService;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.query.db4o.impl.Db4oConnectionPool;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 定时检查登录状态的心跳类
 *
 */
public class ConnectHeartBeat implements Runnable {

    /**
     * Eagerly created shared instance; callers reach it through getConnectHeartBeat rather than
     * constructing their own.
     */
    private static ConnectHeartBeat ConnectHeartBeat = new ConnectHeartBeat();

    public static ConnectHeartBeat getConnectHeartBeat() {
        return ConnectHeartBeat;
    }

    /**
     * 心跳间隔（毫秒）
     */
    private long heartBeatTime = 30 * 1000;

    private Thread thread = null;

    // 账号退出时的提示信息
    private static final String OCCUPATION_MSG = "您的账号已退出。";

    public void start() {
        // Daemon, so a running heartbeat never keeps the JVM alive on its own.
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        // join can itself be interrupted on the calling thread; the loop retries until the
        // heartbeat thread has really ended, so thread is cleared only once it is gone.
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {}
        }
        thread = null;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the flag as it reads it; an interrupt from stop ends the loop
        // either here or in the sleep below.
        while (!Thread.interrupted()) {
            // 查询登录是否仍然有效
            IPrivilegeService service = (IPrivilegeService) ServiceFactory
                    .createService(IPrivilegeService.class);
            if (!service.login(ApplicationInfo.ApplicationType,
                    ApplicationInfo.ApplicationPort)) {
                // The loop exits after one failed check, so the exit dialog is shown only once.
                doOffLineUser(OCCUPATION_MSG, true);
                break;
            }
            try {
                Thread.sleep(heartBeatTime);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void doOffLineUser(String msg, boolean createModifyPwd) {
        // syncExec runs the dialog on the SWT UI thread and blocks the heartbeat thread until the
        // user has chosen and exit has begun.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                AliLogService.getLogInstance().addKickedLog();
                CommonMessageDialog dialog = new CommonMessageDialog(ShellUtils
                        .getActiveShell(), "退出通知",
                        5, msg) {
                    protected void createButtonsForButtonBar(Composite parent) {
                        createButton(parent, IDialogConstants.OK_ID, "保存工程后退出", true);
                        createButton(parent, IDialogConstants.CANCEL_ID, "退出", false);
                    }
                };
                int result = dialog.open();
                // Any result other than OK, including closing the dialog, takes the plain exit
                // path, which closes all projects first.
                if (result == IDialogConstants.OK_ID) {
                    ConnectHeartBeat.this.saveAndExit();
                } else {
                    ProjectHelperManager.getInstance().closeAllProject();
                    ConnectHeartBeat.this.applicationExit();
                }
            }
        });
    }

    protected void applicationExit() {
        closeApplicationData();
        System.exit(0);
    }

    private void closeApplicationData() {
        // 关闭db4o文件
        closeDB4OFile();
        TagManager.saveConfig(SystemPathInfo.getUserDataFilePath());
    }

    private void closeDB4OFile() {
        Db4oConnectionPool.closeAllDB();
        PeriodInfoServiceImpl.closeAllDB();
        PPJInfoServiceImpl.closeAllDB();
    }

    /**
     * The project list dialog lets the user deal with open projects; whatever it returns, the
     * application exits afterwards.
     */
    protected void saveAndExit() {
        if (ProjectHelperManager.getInstance().getOpenSize() > 0) {
            OpenProjectListDialog dialog = new OpenProjectListDialog(ShellUtils
                    .getActiveShell());
            dialog.open();
        }
        applicationExit();
    }
}
