/*
 * Adds audit features to the project shell according to the user's privilege status. It shows or
 * hides an action set, inserts an audit open drop-down item after the open item of a toolbar, and
 * inserts a material price item after the brand price item. The audit open item wraps its handler
 * in AuditOpenListener with this object as the project event listener. A project OPEN event raised
 * while the handler runs therefore comes back to trigger, which may ask to enter auditing and then
 * open DiscountMatePriceDialog. The drop-down arrow shows a menu that is cached in mnuAudit until
 * its container is disposed.
 */
package com.drametia.mole.molemanager.ui.action.audit;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.shell.project.intf.IEventHandler;
import com.drametia.atom.shell.project.intf.IProjectExtendIntf;
import com.drametia.atom.shell.project.material.SimpleViewPolicyDialog;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.NumberUtil;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * 类名:AuditProjectExtendIntf 审核定额接口实现
 */
public class AuditProjectExtendIntf implements IProjectExtendIntf, IPrjEventListener
{
    /** 按审核线计算材料价格 */
    private static final String AUDIT_MATE_FUNC = "按审核线计算材料价格";

    /** 系统功能：审核打开 */
    private static final String AUDIT_OPEN_FUNC = "审核";

    /** 审核打开 */
    private static final String AUDIT_OPEN_EVENT = "审核打开";

    /** 审核清单文件菜单项 */
    private static final String AUDIT_EQD_FILE = "审核宏远08清单文件";

    /** action set */
    private static final String AUDIT_ACTIONSET_ID = "com.drametia.atom.shell.fileB";

    /** 审核菜单 */
    private Menu mnuAudit;

    /**
     * 方法名：setAudtiActionSet<br>
     * 功能：设置审核的action set的隐藏显示<br>
     * 参数：@param visible<br>
     * 返回类型：void<br>
     */
    private void setAudtiActionSet(boolean visible)
    {
        // Both helpers take an array of ids; only the single audit action set id is passed.
        if (visible) {
            ActionInternalUtil.showActionSet(new String[] {AUDIT_ACTIONSET_ID});
        }
        else {
            ActionInternalUtil.hideActionSet(new String[] {AUDIT_ACTIONSET_ID});
        }
    }

    /**
     * Created lazily in iniAuditActionSet; a non-null value means the listener is already attached
     * to the window, so repeated calls do not add a second one.
     */
    IPerspectiveListener perspectiveListiner = null;

    /**
     * Reads the privilege on every call rather than caching it, so each perspective activation
     * reflects the current user status.
     */
    private void setAuditActionStauts()
    {
        HyLogUtil.logInfo("auditextend begin set audit action");
        // 获取用户的版本级别，确定是否显示审核模块
        IPrivilegeService privilegeService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        HyLogUtil.logInfo("auditextend begin check user status");
        boolean canUse = privilegeService.canUseStatus("厦门审核版", false);
        HyLogUtil.logInfo("auditextend do set actionset");
        setAudtiActionSet(canUse);
        HyLogUtil.logInfo("auditextend finish set actionset");
    }

    /**
     * 方法名：iniAuditActionSet<br>
     * 功能：初始化审核actionset<br>
     * 参数：<br>
     * 返回类型：void<br>
     */
    @Override
    public void iniAuditActionSet()
    {
        HyLogUtil.logInfo("auditextend begin iniactionset");
        // 透视图激活时重新设置审核actionset
        if (perspectiveListiner == null) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            // Returning here leaves perspectiveListiner null and skips setting the status, so a
            // later call retries the whole setup.
            if (workbench == null) {
                return;
            }
            IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
            if (workbenchWindow == null) {
                return;
            }
            perspectiveListiner = new IPerspectiveListener()
            {
                @Override
                public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId)
                {
                }

                @Override
                public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
                {
                    // Re-applies visibility on each activation, because switching perspective can
                    // show the action set again.
                    setAuditActionStauts();
                }
            };
            HyLogUtil.logInfo("auditextend add perspectivelistener");
            workbenchWindow.addPerspectiveListener(perspectiveListiner);
        }
        // Runs on every call, including calls where the listener already existed.
        setAuditActionStauts();
    }

    /**
     * switchManager-按用户权限添加或移除审核打开工具项
     */
    @Override
    public void switchManager(final IEventHandler handler, final ToolBar toolBar)
    {
        if ((toolBar == null) || toolBar.isDisposed()) {
            return;
        }

        // 获取用户的版本级别，确定是否显示审核模块
        IPrivilegeService privilegeService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        // Without the privilege, both the toolbar item and the action set are removed, so the
        // audit entry disappears completely.
        if (!privilegeService.canUseStatus("厦门审核版", false)) {
            disposeToolItem(toolBar, AUDIT_OPEN_FUNC);
            setAudtiActionSet(false);
            return;
        }

        // The action set is shown even when the toolbar item already exists, so a repeated call
        // still restores it.
        setAudtiActionSet(true);
        // An existing item with the same text means this toolbar was already switched; returning
        // avoids a duplicate item.
        if (findPosition(toolBar, AUDIT_OPEN_FUNC) > -1) {
            return;
        }

        // 审核在打开工具栏的位置
        int index = findPosition(toolBar, "打开");
        // With no open item there is no anchor, and nothing is added.
        if (index < 0) {
            return;
        }
        // Placed right after the open item, for example at index 3 when the open item is at 2.
        // DROP_DOWN gives the item an arrow part.
        ToolItem ti = new ToolItem(toolBar, SWT.DROP_DOWN, index + 1);
        ti.setText(AUDIT_OPEN_FUNC);
        ti.setImage(ResourceManager.getImage(AuditProjectExtendIntf.class, "icons/审核模式打开.png"));

        Listener listener = new Listener()
        {
            /**
             * 功能:事件处理
             * @param event
             */
            @Override
            public void handleEvent(Event event)
            {
                // Arrow clicks are left to the menu listener below; only clicks on the item body
                // raise the audit open event.
                if (event.detail != SWT.ARROW) {
                    handler.handle(AUDIT_OPEN_EVENT);
                }
            }
        };

        // 打开的监听器追加过程添加逻辑
        AuditOpenListener auditListener = new AuditOpenListener(new Listener[] {listener}, this);
        ti.addListener(SWT.Selection, auditListener);
        // Both Selection listeners run on each click; this one acts only on the arrow, the other
        // only on the body.
        ti.addListener(SWT.Selection, new Listener()
        {
            /**
             * 功能:事件处理
             * @param event
             */
            @Override
            public void handleEvent(Event event)
            {
                showImportMenu(handler, toolBar, event);
            }
        });
    }

    /**
     * 功能：打开审核
     * @param project
     */
    public void auditOpen(Project project)
    {
        if (project == null) {
            return;
        }
        // A project already in auditing is not prompted again.
        if (project.isInAuditing()) {
            return;
        }
        IAudit intf = project.getAudit();
        // A BaseAudit with a non-zero audit total already has results, so the prompt is skipped.
        // Other IAudit types always reach the question.
        if (intf instanceof BaseAudit) {
            BaseAudit baseAudit = (BaseAudit) intf;
            if (!NumberUtil.doubleIsZero(baseAudit.getAuditTotal())) {
                // 已有审减结果不弹出进入审核线框
                return;
            }
        }
        // 获取激活的shell
        Shell shell = ShellUtils.getActiveShell();
        // 返回0表示选择了“是”
        boolean result = DialogAssistant.openQuestion("是否要进入审核状态并统一审前量价？") == 0;
        if (!result) {
            return;
        }

        auditOpen(project, shell);
    }

    private void auditOpen(Project project, Shell shell)
    {
        // 自动导入审核数据
        CostAuditExecuteAction.assignAuditData(project);
        // Set after the audit data is assigned; once set, auditOpen(Project) returns early at the
        // in-auditing check.
        project.setInAuditing(true);
        // Projects for which isXMCostQuota is false stop here, already in auditing, without the
        // discount dialog.
        if (!CostQuotaUtil.isXMCostQuota(project)) {
            return;
        }
        // The dialog preselects this audit file instead of the project's current price fix file.
        String curPriceFixName = PriceFixFileHelper.XM_AUDIT_FILE;
        DiscountMatePriceDialog dialog = new DiscountMatePriceDialog(shell, project, curPriceFixName);
        dialog.open();
    }

    protected void openCancelLimitPriceDialog()
    {
        java.io.File file = new File(SystemPathInfo.getCostQuatoFilePath(), "/限价政策/厦建价[2021]11号.pol");
        // When the policy file is absent, only an information message is shown and no dialog
        // opens.
        if (!file.exists()) {
            DialogAssistant.openInfomation("根据厦建价[2021]11号通知，限价控制线标准已终止执行。");
            return;
        }
        SimpleViewPolicyDialog dialog = new SimpleViewPolicyDialog(ShellUtils.getActiveShell());
        dialog.open();
    }

    /**
     *    按审核线设置材料价格
     */
    public void switchMateFunc(final Project project, ToolBar toolBar, final GridTreeViewer gridTreeViewer)
    {
        if ((toolBar == null) || toolBar.isDisposed()) {
            return;
        }

        IPrivilegeService privilegeService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        // The item is removed when the privilege is missing or the progress settlement service
        // reports a contract for the project.
        if (!privilegeService.canUseStatus("厦门审核版", false)
            || ((IProgressSettlementService) ServiceFactory.createService(IProgressSettlementService.class))
                .hasContract(project)) {
            disposeToolItem(toolBar, AUDIT_MATE_FUNC);
            return;
        }

        // Projects for which isXMCostQuota is false also lose the item.
        if (!CostQuotaUtil.isXMCostQuota(project)) {
            disposeToolItem(toolBar, AUDIT_MATE_FUNC);
            return;
        }

        // An item with the same text already exists, so nothing is added twice.
        if (findPosition(toolBar, AUDIT_MATE_FUNC) > -1) {
            return;
        }

        ToolItem ti = null;
        // 查询品牌价
        int index = findPosition(toolBar, "查询品牌价");
        // Inserted right after the brand price item when it exists; otherwise it is appended at
        // the end of the toolbar.
        if (index > -1) {
            ti = new ToolItem(toolBar, SWT.PUSH, index + 1);
        }
        else {
            ti = new ToolItem(toolBar, SWT.PUSH);
        }
        ti.setText(AUDIT_MATE_FUNC);
        ti.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DiscountMatePriceDialog dialog = new DiscountMatePriceDialog(ShellUtils.getActiveShell(), project);
                // The grid is refreshed only when the dialog closes with OK, since only then were
                // prices changed.
                if (dialog.open() == Window.OK) {
                    GridUtil.refreshGrid(gridTreeViewer);
                }
            }
        });
    }

    /**
     * 定位工具条位置，未找到返回-1
     */
    private int findPosition(ToolBar toolBar, String func)
    {
        ToolItem[] items = toolBar.getItems();
        // Exact text match, first hit wins; for items [new, open, save], looking up open returns
        // 1.
        for (int index = 0; index < items.length; index++) {
            if (func.equals(items[index].getText())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 释放
     */
    private void disposeToolItem(ToolBar toolBar, String name)
    {
        // Disposes every item with matching text, not only the first.
        for (ToolItem toolItem : toolBar.getItems()) {
            if (name.equals(toolItem.getText())) {
                toolItem.dispose();
            }
        }
    }

    /**
     * 审核菜单
     */
    private void createAuditMenu(Composite cmpContainer, final IEventHandler handler, Point point)
    {
        // An existing menu is shown again instead of being rebuilt.
        if (mnuAudit != null) {
            mnuAudit.setVisible(true);
            return;
        }
        mnuAudit = new Menu(cmpContainer);

        final MenuItem itmAuditEqd = new MenuItem(mnuAudit, SWT.PUSH);
        itmAuditEqd.setText(AUDIT_EQD_FILE);
        itmAuditEqd.addSelectionListener(new SelectionAdapter()
        {
            /**
             * 功能:菜单选中调用
             * @param e
             */
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handler.handle(AUDIT_OPEN_FUNC);
            }
        });

        mnuAudit.setVisible(true);
        // The point is in display coordinates, as computed by showImportMenu.
        mnuAudit.setLocation(point);

        // Frees the menu with its container and clears the field, so the next arrow click builds a
        // new menu.
        cmpContainer.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                if (mnuAudit == null) {
                    return;
                }
                mnuAudit.dispose();
                mnuAudit = null;
            }
        });
    }

    /**
     * 工程打开时进入审核
     */
    @Override
    public void trigger(Project project, ProjectEvent event)
    {
        if (project == null) {
            return;
        }

        // Only the OPEN event leads to auditOpen; every other event is ignored.
        if (event != ProjectEvent.SHOW && event == ProjectEvent.OPEN) {
            // 审核打开
            auditOpen(project);
        }
    }

    protected void showImportMenu(final IEventHandler handler, final ToolBar toolBar, Event e)
    {
        // The event comes from the drop-down item's Selection listener, so its widget is that
        // ToolItem.
        ToolItem item = (ToolItem) e.widget;
        if (e.detail == SWT.ARROW) {
            Rectangle rect = item.getBounds();
            // Converts the item's lower-left corner to screen coordinates; bounds x=40, y=0,
            // height=24 give toolbar point (40, 24) before conversion.
            Point pt = item.getParent().toDisplay(rect.x, rect.y + rect.height);
            createAuditMenu(toolBar.getParent(), handler, pt);
        }
    }
}
