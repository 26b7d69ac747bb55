/*
 * Runs three UI-driven imports (exchange file, SL file, BIM file), each inside a ProgressDialog
 * whose runnable registers a ProjectHelper for the model, creates the project through it, imports,
 * saves, and then closes and unregisters the helper in a finally block. Errors raised inside the
 * runnable are not rethrown; their text is appended to a shared buffer. After the dialog returns,
 * an empty buffer means success, shown in an information dialog with true returned; otherwise the
 * helper is removed for the model again and the collected text is shown, with false returned.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.quota.util.QuotaAssistant;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.sl.convert.SLFileAssistant;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * @描述 导入数据操作
 */
public class ImportOperation {

    /**
     * 导入爽算交换文件
     * 
     * @param pdm 项目数据模型
     * @param filePath 爽算交换文件路径
     * @param isAutoListingCode 是否自动生成清单编号  true：算量编码自动更新清单编码
     * @return 是否成功
     */
    public boolean importSSFile(final ProjectDataModel pdm, final String filePath, final boolean isAutoListingCode) {
        // sb is written from inside the runnable and read after dialog.run, and its emptiness
        // alone decides the result.
        ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "导入爽算交换文件");
        final StringBuilder sb = new StringBuilder();
        final SSInfoHolder holder = new SSInfoHolder();
        // The listing code flag travels to the converters through the holder.
        holder.setAutoResetSubCode(isAutoListingCode);
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("导入爽算交换文件中……", -1);
                    ProjectHelper helper = new ProjectHelper(pdm);
                    // Registered before the project is created and removed in finally, so the
                    // manager holds this helper only for the length of the import.
                    ProjectHelperManager.getInstance().addProjectHelper(helper);
                    try {
                        Project project = createProject(helper);
                        SSImporter importer = new SSImporter(project, holder, ModifyZCOrSBUtil.getSyncProc());
                        importer.importSSFile(filePath);
                        // 保存工程
                        helper.save(false);
                    } catch (Exception e) {
                        // A null message still counts as failure, because StringBuilder appends
                        // the text "null".
                        sb.append(e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Runs on both success and failure paths, after save on success.
                        helper.close();
                        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sb.length() == 0) {
            DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
            return true;
        } else {
            // Unregisters the helper for pdm again, after the runnable's finally has already done
            // so.
            deleteProject(pdm);
            DialogAssistant.openInfomation(sb.toString());
        }
        return false;
    }

    private void deleteProject(ProjectDataModel pdm) {
        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
    }

    /**
     * 创建算量工程
     */

    private Project createProject(ProjectHelper helper) throws IOException, BusinessException {
        return helper.initProject(false);
    }

    /**
     * 导入算量工程文件
     * 
     * @param pdm 项目数据模型
     * @param config 转换配置类
     * @param filePath 算量文件路径
     * @return 是否成功
     */
    public boolean importSLFile(final ProjectDataModel pdm, final ConvertConfig config, final String filePath) {
        ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "导入算量工程");
        // Only this flow sets the dialog non-cancelable explicitly.
        dialog.setCancelable(false);
        final StringBuffer sb = new StringBuffer("");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("导入算量工程中……", -1);
                    ProjectHelper helper = new ProjectHelper(pdm);
                    ProjectHelperManager.getInstance().addProjectHelper(helper);
                    try {
                        Project project = createProject(helper);
                        // 导入算量工程文件
                        SLFileAssistant slFileAssistant = new SLFileAssistant();
                        // A false return is a failure without an exception: the helper is
                        // unregistered and a message recorded.
                        if (slFileAssistant.importSLFile(project, filePath, config)) {
                            // 自动套用定额
                            if (config.isAutoQuotaApply() || config.isAuotoConcreteAdj()) {
                                doAutoApplyQuota(project, config);
                            }
                            // 保存工程
                            project.reCalcAllQty();
                            // Runs after the quota pass and after quantities are recomputed, so
                            // calc and the save that follows use the adjusted quotas.
                            project.calc();
                            helper.save(false);

                        } else {
                            deleteProject(pdm);
                            sb.append(String.format("导入失败：%s。", filePath));
                        }
                    } catch (Exception e) {
                        // On this path close runs here and again in finally, so the helper is
                        // closed twice.
                        helper.close();
                        sb.append(e.getLocalizedMessage());
                    } finally {
                        helper.close();
                        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
                    }
                    monitor.done();
                }

                private void doAutoApplyQuota(Project project, ConvertConfig config) {
                    // All Quota descendants are gathered once, before any of them is changed.
                    List<BaseItem> childItemByClass = project.getChildItemByClass(new Class[] {Quota.class});
                    // Expected to be a String-to-String map keyed by quota ID path; it is read
                    // only when concrete adjustment is on and must then be non-null.
                    Map<String, String> adjustInfo = (Map) config.getExternalInfo();
                    if (CollectionUtil.isEmpty(childItemByClass)) {
                        return;
                    }
                    // One assistant serves every quota, and for a given quota applyQuota runs
                    // before its concrete adjustment.
                    QuotaAssistant assistant = new QuotaAssistant(true, config.getSpecialQDBName());
                    for (BaseItem baseItem : childItemByClass) {
                        Quota quota = (Quota) baseItem;
                        if (config.isAutoQuotaApply()) {
                            assistant.applyQuota(project, quota, false);
                        }
                        if (config.isAuotoConcreteAdj()) {
                            String newCtype = adjustInfo.get(quota.getIDPath());
                            // Quotas with no entry or an empty type are left unadjusted.
                            if (!StringUtil.isStringEmptyOrNull(newCtype)) {
                                assistant.doQuotaConcreteAdjust(quota, newCtype);
                            }
                        }
                    }
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sb.length() == 0) {
            DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
            return true;
        } else {
            deleteProject(pdm);
            DialogAssistant.openInfomation(sb.toString());
        }
        return false;
    }

    /**
     * Same flow as importSSFile except that the holder is marked as a BIM file and BimImporter
     * reads the file; the flag comes before the path in this signature.
     */
    public boolean importBIMFile(final ProjectDataModel pdm, final boolean isAutoListingCode, final String filePath) {
        ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "导入Bim文件");
        final StringBuilder sb = new StringBuilder();
        final SSInfoHolder holder = new SSInfoHolder();
        holder.setAutoResetSubCode(isAutoListingCode);
        // This flag is the only holder setting that differs from importSSFile.
        holder.setBimFile(true);
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("导入示例BIM文件中……", -1);
                    ProjectHelper helper = new ProjectHelper(pdm);
                    ProjectHelperManager.getInstance().addProjectHelper(helper);
                    try {
                        Project project = createProject(helper);
                        BimImporter importer = new BimImporter(project, holder, ModifyZCOrSBUtil.getSyncProc());
                        // An empty path makes importBimFile return without reading, so the new
                        // project is still saved and success is reported.
                        importer.importBimFile(filePath);
                        // 保存工程
                        helper.save(false);
                    } catch (Exception e) {
                        sb.append(e.getMessage());
                        e.printStackTrace();
                    } finally {
                        helper.close();
                        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sb.length() == 0) {
            DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
            return true;
        } else {
            deleteProject(pdm);
            DialogAssistant.openInfomation(sb.toString());
        }
        return false;
    }

}
