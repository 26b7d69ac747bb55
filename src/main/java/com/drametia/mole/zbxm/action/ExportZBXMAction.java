/*
 * Exports the active project as an indicator-analysis XML file from a workbench action. run checks
 * the user's function switch and the active project, builds a fixed ConvertConfig, asks whether
 * listings and quotas go out at full cost, asks for a save path, then passes all three to
 * exportFile. exportFile runs ZBXMPersist.export inside a progress dialog and collects failure
 * messages in a list it shares with the background runnable. It restores the ExportXmlUtil merge
 * setting afterwards and picks the success or failure message by whether that list is empty. The
 * other delegate methods are empty.
 */
package com.drametia.mole.zbxm.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonMessageDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.util.ExportXmlUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.zbxm.converter.ZBXMPersist;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ExportZBXMAction implements IWorkbenchWindowActionDelegate {

    /**
     * The constructor.
     */
    public ExportZBXMAction() {
    }

    /**
     * The action has been activated. The argument of the method represents the 'real' action sitting
     * in the workbench UI.
     * 
     * @see IWorkbenchWindowActionDelegate#run
     */
    public void run(IAction action) {
        // Free users get no export and no message; the action simply ends.
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
        }

        // Without an active project there is nothing to export, so the action ends before any
        // dialog opens.
        Project project = getCurrentProject();
        if (project == null) {
            return;
        }
        ConvertConfig config = buildConvertConfig(project);
        if (config == null) {
            return;
        }

        CommonMessageDialog dialog = new CommonMessageDialog(ShellUtils.getActiveShell(), "导出指标分析文件",
                3, "清单定额是否按全费用导出？\n选择【是】按全费用导出，选择【否】按当前合价导出。");
        // The dialog's return code sets the export mode: 0 turns full-cost export on and 1 turns
        // it off. Any other code, such as closing the window, ends the action before a path is
        // asked for.
        int questionCancelYNTag = dialog.open();
        if (questionCancelYNTag == 0) {
            // 选择是，按全费用导出
            config.setExportQFY(true);
        } else if (questionCancelYNTag == 1) {
            // 选择否，按当前合价导出
            config.setExportQFY(false);
        } else {
            // 点叉操作
            return;
        }

        // 选择导出文件路径
        final String fileName = getSaveFilePath(project);
        // getSaveFilePath returns null when the dialog is cancelled or gives an empty path, so
        // nothing is written.
        if (StringUtil.isStringEmptyOrNull(fileName)) {
            return;
        }

        exportFile(project, fileName, config);
    }

    /**
     * Fills a new ConvertConfig with the fixed options this export uses: XML type XML2017_v2_1_1,
     * quotas with codes, standard fee names, ZY price and quantity, the control-list bid type and
     * automatic sub codes. FBJ, SBF, tagged names and listing export are off. The project argument
     * is not read, and run sets the full-cost flag later from the user's answer.
     */
    private ConvertConfig buildConvertConfig(Project project) {
        ConvertConfig config = new ConvertConfig();
        config.setXmlType(XML_TYPE.XML2017_v2_1_1);
        config.setExportJGEquip(true);
        config.setExportQuota(true);
        config.setWithQuotaCode(true);
        config.setExportStandarFeeName(true);
        config.setExportFBJ(false);
        config.setExportZYPrice(true);
        config.setExportZYQty(true);

        config.setExportNameWithTag(false);
        config.setExportSBF(false);
        config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
        config.setExportListing(false);

        config.setAutoSetSubCode(true);
        return config;
    }

    /**
     * Runs the export and then shows one information dialog. The file name and the error list are
     * final so the anonymous runnable can use them, and the list is how the runnable's failures
     * reach the message at the end.
     */
    private void exportFile(Project project, final String fileName, ConvertConfig config) {
        final List<String> errorMessages = new ArrayList<String>();
        ProgressDialog dialog = new ProgressDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "导出指标项目文件");
        // The merge flag value returned here goes back to restoreIsMergeInExportXml in the finally
        // block, so it is restored whether the export succeeds, fails or is interrupted.
        boolean isMerge = ExportXmlUtil.initIsMergeInExportXml();
        try {
            dialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // -1 is IProgressMonitor.UNKNOWN, so the progress is indeterminate. The label
                    // shows only the file's base name; for example, out/Tower.xml is shown as
                    // Tower.xml.
                    monitor.beginTask("导出文件 → " + new File(fileName).getName(), -1);
                    ZBXMPersist persist = new ZBXMPersist();
                    try {
                        persist.export(project, fileName, config);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // IOException messages from the export are collected here, other failures
                        // below. An empty list selects the success message below.
                        errorMessages.add(e.getMessage());
                    }
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // Unchecked failures thrown inside the runnable arrive wrapped in
            // InvocationTargetException. Recording the wrapped exception's text selects the
            // failure message.
            errorMessages.add(String.valueOf(e.getTargetException()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            ExportXmlUtil.restoreIsMergeInExportXml(isMerge);
        }
        if (errorMessages.isEmpty()) {
            // Each & in the path is doubled because SWT treats a single & in label text as a
            // mnemonic marker and would hide it.
            DialogAssistant.openInfomation(String.format("成功导出指标分析文件%s。", fileName).replace("&", "&&"));
        } else {
            DialogAssistant.openInfomation("导出指标分析文件失败！");
        }
    }

    /**
     * Asks for a target .xml file and proposes the project name plus .xml, e.g. Tower.xml for a
     * project named Tower. setOverwrite(true) makes SWT ask for confirmation when an existing file
     * is chosen. Returns null on cancel or an empty result, otherwise the selected path.
     */
    public String getSaveFilePath(Project project) {
        FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SAVE);
        fileDialog.setText("导出指标项目文件");
        fileDialog.setFileName(project.getName() + ".xml");
        fileDialog.setFilterExtensions(new String[] { "*.xml" });
        fileDialog.setOverwrite(true);
        String selected = fileDialog.open();
        if (StringUtil.isStringEmptyOrNull(selected)) {
            return null;
        }
        return selected;
    }

    /**
     * The active project comes from the ProjectHelperManager singleton; run treats null as no open
     * project.
     */
    private Project getCurrentProject() {
        return ProjectHelperManager.getInstance().getActiveProject();
    }

    /**
     * Selection in the workbench has been changed. We can change the state of the 'real' action here if we want, but this
     * can only happen after the delegate has been created.
     * 
     * @see IWorkbenchWindowActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /**
     * We can use this method to dispose of any system resources we previously allocated.
     * 
     * @see IWorkbenchWindowActionDelegate#dispose
     */
    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }
}
