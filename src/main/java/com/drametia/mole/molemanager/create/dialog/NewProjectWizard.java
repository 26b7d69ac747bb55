/*
 * Runs a one-page project-creation wizard. performFinish asks the info page whether it can finish,
 * fetches the model for the current create type and disables Cancel while the work runs. It then
 * creates a project, creates one from a template or runs the import, and re-enables Cancel if that
 * fails. The create type is held here and set by the page as its tabs change, and the extension
 * constants are matched against chosen file paths when imports are checked.
 */
package com.drametia.mole.molemanager.create.dialog;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.mole.molemanager.create.composite.ProjectCreateInfoComposite;
import com.drametia.mole.molemanager.util.CreateProjectOperation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Button;

/**
* @Description: 新建工程向导
*/
public class NewProjectWizard extends Wizard {
    public static String newTitle = "新建工程"; //$NON-NLS-1$
    public static String newTempTitle = "按模板新建项目"; //$NON-NLS-1$
    public static String EXCEL = ".xls";
    public static String EXCELX = ".xlsx";
    public static String ZB = ".zb";
    public static String XML = ".xml";
    public static String SL = ".sl";
    public static String SS = ".ss";
    public static String SS2 = ".ss2";
    public static String BQE = ".bqe";

    private CreateProjectOperation operation = new CreateProjectOperation();
    private NewProjectInfoWizardPage infoPage;
    private String filePath;
    private ProjectDataModel pdm; // 工程数据对象
    /**
     * Plain creation until the page records another type.
     */
    private CreateTYPE createType = CreateTYPE.CREATE_PROJ;

    /** 
     * 完成事件
     */
    public boolean performFinish() {
        // Returning false from performFinish keeps the wizard dialog open.
        if (!infoPage.canComplete()) {
            return false;
        }
        pdm = getPagePdm();
        if (pdm == null) {
            //按模板点击确定按钮,可以触发完成事件,但是当前工程无更改,点击确定会有返回,所有给返回一个false结果
            //即不关闭向导对话框.
            return false;
        }
        //禁用取消按钮
        disbaleCancel(false);
        boolean result = true;
        // Template and plain types go to CreateProjectOperation; every other type, including
        // CREATE_IMPORT and the format-specific import types, goes to the info composite's
        // doingImport.
        if (createType == CreateTYPE.CREATE_BYTEMP) {
            //按模板新建
            result = operation.createProjectByTemp(pdm, infoPage.getPrjInfo());
        } else if (createType == CreateTYPE.CREATE_PROJ) {
            //新建工程
            result = operation.createProject(pdm);
        } else {
            ProjectCreateInfoComposite infoComposite = infoPage.getInfoComposite();
            result = infoComposite.doingImport();
        }
        if (!result) {//没有执行完成或者执行异常,取消按钮重新启用
            disbaleCancel(true);
        }
        return result;
    }

    private ProjectDataModel getPagePdm() {
        if (createType == CreateTYPE.CREATE_BYTEMP) {
            // The template branch also stores the model in pdm; the caller then assigns the same
            // value again.
            pdm = infoPage.getTempPdm();
            return pdm;
        }
        return infoPage.getPdm();
    }

    /**
     * 构造方法
     */
    public NewProjectWizard(String filePath) {
        super();
        setWindowTitle(newTitle);
        this.filePath = filePath;
    }

    /**
     * 获取向导窗体
     */
    @Override
    public ProjCreateWirzadDialog getContainer() {
        // The cast assumes this wizard is shown in a ProjCreateWirzadDialog; any other container
        // fails here.
        return (ProjCreateWirzadDialog) super.getContainer();
    }

    /**
     * 添加wizard的page
     */
    public void addPages() {
        infoPage = new NewProjectInfoWizardPage("工程信息", filePath);
        addPage(infoPage);
    }

    /**
     * 禁用或者启用取消按钮
     * @param isEnable
     */
    public void disbaleCancel(boolean isEnable) {
        // The argument is the enable flag: false disables Cancel and true enables it. The buttons
        // are refreshed first, then Cancel alone is set, if the dialog has one.
        IWizardContainer container = getContainer();
        container.updateButtons();
        if (container instanceof CommonWizardDialog) {
            CommonWizardDialog dialog = (CommonWizardDialog) container;
            Button button = dialog.getButton(IDialogConstants.CANCEL_ID);
            if (button != null) {
                button.setEnabled(isEnable);
            }
        }
    }

    /**
     * 获得工程数据对象
     * @return the 数据模型对象
     */
    public ProjectDataModel getPdm() {
        // Model from the latest performFinish call; null before the first call.
        return pdm;
    }

    /**
     * 获取工程信息页
     * @return the infoPage
     */
    public NewProjectInfoWizardPage getInfoPage() {
        return infoPage;
    }

    /**
     * @return the createType
     */
    public CreateTYPE getCreateType() {
        return createType;
    }

    /**
     * @param createType the createType to set
     */
    public void setCreateType(CreateTYPE createType) {
        this.createType = createType;
    }

}
