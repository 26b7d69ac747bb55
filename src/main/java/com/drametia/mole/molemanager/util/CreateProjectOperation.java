/*
 * Creates project files through ProjectHelper in three ways: from a template XML, as an empty
 * project, or by importing a ZB tender file. Each path registers its helper with the
 * ProjectHelperManager singleton while it works and removes it afterwards on the success paths.
 * Work runs inside progress dialogs, and errors are collected into a buffer or list captured by
 * the runnable, then shown in a dialog once it returns.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.molemanager.filemanage.PrjInfo;
import com.drametia.mole.molemanager.filemanage.PrjTempletUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.zb.util.ZbUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CreateProjectOperation {

    /**
     * Set by readTemplet in the first progress run of createProjectByTemp and read by saveProject
     * in the second, so those two steps must run in that order.
     */
    private Project project = null;

    /**
     * Runs two progress dialogs in turn: read the template into project, then save it. Both share
     * sb, so the save runs only if the read left sb empty.
     */
    public boolean createProjectByTemp(final ProjectDataModel pdm, final PrjInfo info) {
        if (info == null) {
            DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
            return false;
        }
        ProgressDialog progress = new ProgressDialog(ShellUtils.getActiveShell(), "创建工程中");
        final StringBuilder sb = new StringBuilder();
        try {
            progress.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.setTaskName("正在创建工程……");
                    try {
                        project = readTemplet(pdm, info);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sb.append("读取工程文件失败");
                    } catch (BusinessException e) {
                        e.printStackTrace();
                        sb.append(e.getMessage());
                    }
                }
            });

            if (sb.toString().length() > 0) {
                DialogAssistant.openError(sb.toString());
                return false;
            }

            progress.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.setTaskName("正在保存工程文件……");
                    try {
                        saveProject(pdm);
                    } catch (BusinessException e) {
                        e.printStackTrace();
                        sb.append(e.getMessage());
                    }
                }
            });

            if (sb.toString().length() > 0) {
                DialogAssistant.openError(sb.toString());
                return false;
            }

            return true;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Registers a fresh helper for the data model, attaches the template-built project and saves
     * it. An IOException becomes a BusinessException with a user-facing message, and a
     * BusinessException is rethrown. The helper is removed only after a successful save.
     */
    protected void saveProject(ProjectDataModel pdm) throws BusinessException {
        ProjectHelper ph = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(ph);
        ph.setProject(project);

        try {
            ph.save(false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BusinessException("保存工程文件出错，创建工程失败");
        } catch (BusinessException e) {
            e.printStackTrace();
            throw e;
        }

        ProjectHelperManager.getInstance().removeProjectHelper(ph);
    }

    /**
     * Initialises an empty project through a temporary helper, fills it from the template XML
     * using the XML2017_v1_2 format, then names it after the data model. The helper is
     * deregistered before returning; the project is kept in the field for the later save.
     */
    private Project readTemplet(ProjectDataModel pdm, PrjInfo info) throws IOException, BusinessException {
        ProjectHelper helper = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(helper);

        Project project = helper.initProject(false);

        ConvertConfig config = new ConvertConfig();
        config.setXmlType(XML_TYPE.XML2017_v1_2);
        BidUtil.readFromXML(project, getTempletPath(info), config);

        ProjectHelperManager.getInstance().removeProjectHelper(helper);

        project.setName(pdm.getName());

        return project;
    }

    /**
     * Shows a message and returns null when info is null; createProjectByTemp already returns
     * before this on a null info.
     */
    private static String getTempletPath(PrjInfo info) {
        if (info == null) {
            DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
            return null;
        }

        return PrjTempletUtil.getTempletPath(info.getFolder(), info.getTemplate());
    }

    /**
     * Creates an empty project file under an unknown-step progress dialog. A false result from
     * initProject or the message of a BusinessException is collected into sb and shown afterwards
     * as information, giving false.
     */
    public boolean createProject(final ProjectDataModel pdm) {
        final StringBuffer sb = new StringBuffer();
        WidgetFactory.runUnknownStepProgress(ShellUtils.getActiveShell(), "创建工程中", new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                monitor.setTaskName("正在创建工程……");
                try {
                    if (!initProject(pdm)) {
                        sb.append("创建工程失败。");
                    }
                } catch (BusinessException e) {
                    sb.append(e.getLocalizedMessage());
                }
            }
        });
        if (sb.length() > 0) {
            DialogAssistant.openInfomation(sb.toString());
            return false;
        }
        return true;
    }

    /**
     * initProject is called only for its effect of creating the project file. The helper is
     * removed in finally whether or not that succeeds, an IOException is reported as a permission
     * or path problem, and any normal completion returns true.
     */
    private boolean initProject(ProjectDataModel pdm) throws BusinessException {
        ProjectHelper helper = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(helper);

        try {
            helper.initProject(false);
        } catch (IOException e) {
            throw new BusinessException("创建工程失败,无权限或路径无效！");
        } finally {
            ProjectHelperManager.getInstance().removeProjectHelper(helper);
        }

        return true;
    }

    /**
     * Runs on the caller's thread up to the import: registers a helper, initialises the project,
     * marks it as unit-cost when the data model says so, checks that ZbUtil accepts the file, then
     * imports and saves under a progress dialog. It returns true only if the nested import reports
     * no errors.
     */
    public boolean importZBFile(final ProjectDataModel pdm, final String filePath, final ConvertConfig config) {

        boolean result = false;

        final ProjectHelper helper = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(helper);

        try {
            Project project = helper.initProject(false);

            project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE",
                    pdm.isUnitCost() ? "UNIT_COST_STRUCT_TYPE" : null);

            // When the file cannot be imported, the helper is closed and deregistered and false is
            // returned.
            if (!ZbUtil.canImportFile(project, filePath)) {
                helper.close();
                helper.close();
                ProjectHelperManager.getInstance().removeProjectHelper(pdm);
                return result;
            }

            final List<String> errors = importZBFile(pdm, helper, project, filePath, config);
            // On success, saveZBFile has already closed and deregistered the helper.
            if (errors.isEmpty()) {
                result = true;
            } else {
                helper.close();
                ProjectHelperManager.getInstance().removeProjectHelper(pdm);
                DialogAssistant.openInfomation(errors.get(0));
                result = false;
            }

        } catch (IOException e) {
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        } catch (BusinessException e) {
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Imports the ZB file into the project inside a progress dialog and saves it, returning the
     * error messages collected along the way. An empty list means both steps succeeded.
     */
    public List<String> importZBFile(final ProjectDataModel pdm, final ProjectHelper helper, final Project project,
            final String filePath, final ConvertConfig config) {
        final List<String> errors = new ArrayList<String>(1);
        final ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "导入ZB招标文件");

        try {
            dialog.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("导入ZB招标文件中…", IProgressMonitor.UNKNOWN);
                    ZbUtil.importZBFile(filePath, project, config, errors);
                    // Import errors skip the save; the outer importZBFile then closes the helper
                    // and shows the first error.
                    if (!errors.isEmpty()) {
                        monitor.done();
                        return;
                    }
                    monitor.subTask("保存招标文件");
                    saveZBFile(pdm, helper, errors);
                    monitor.done();

                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // A failure thrown out of the runnable adds a generic import-failure message to the
            // list.
            errors.add("导入ZB招标文件失败");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return errors;
    }

    /**
     * Saves only when no errors have been recorded, adding a message to errors if saving fails. In
     * every case it then closes the helper and deregisters it by the data model.
     */
    public void saveZBFile(ProjectDataModel pdm, ProjectHelper helper, List<String> errors) {
        if (errors.isEmpty()) {
            // 保存前重新计算工程量和造价
            if (helper.getProject() != null) {
                helper.getProject().reCalcAllQty();
                helper.getProject().calc();
            }
            try {
                helper.save(false);
            } catch (IOException e) {
                errors.add("招标文件保存失败");
                e.printStackTrace();
            } catch (BusinessException e) {
                errors.add("招标文件保存失败");
                e.printStackTrace();
            } catch (Exception e) {
                errors.add(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        helper.close();
        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
    }

}
