/*
 * Imports an XML project file into a newly created project. The dialog holds an ImportComposite
 * preset to the FJ17 cost quota. On OK it checks the settings, fills a ProjectDataModel, creates
 * the project, and then loads the file into it with CXXmlFileAssistant. The model can still be
 * read through getPdm after the dialog closes, and it is null when the import step fails. A
 * ProjectHelper is registered with ProjectHelperManager during the import, then closed and
 * unregistered in a finally block whatever the outcome.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.cxxml.CXXmlFileAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入其他格式XML
 */
public class ImportCXXmlDialog extends CommonDialog {
    /**
     * 导入的其它XML文件路径
     */
    private String filePath;
    /**
     * 导入设置面板
     */
    private ImportComposite importComposite;
    /**
     * 项目属性转接类
     */
    private ProjectDataModel pdm;

    /**
     * 获取项目转接类 .
     * 
     * @return 项目转接类
     */
    public ProjectDataModel getPdm() {
        return pdm;
    }

    /**
     * Create the dialog ImportCXXmlDialog
     * 
     * @param parentShell
     * @param filePath
     */
    public ImportCXXmlDialog(final Shell parentShell, final String filePath) {
        super(parentShell);
        // filePath is stored for both the composite built in createDialogArea and the import
        // itself.
        this.filePath = filePath;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        cmpContainer.setLayout(new FillLayout());

        // The anonymous subclass lets the parent create its control-price button and then hides
        // it, so this dialog never offers a control-price import.
        importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE) {
            protected void createCtrlPriceButton(final Composite cmpContainer) {
                super.createCtrlPriceButton(cmpContainer);
                btnImportCtrlPrice.setVisible(false);
            }
        };
        // Preselects the FJ17 cost quota by its enum name.
        importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.FJ17.getName());

        return cmpContainer;
    }

    @Override
    protected void okPressed() {
        if (!importComposite.checkFileName()) {
            return;
        }
        if (!importComposite.checkFxfee()) {
            return;
        }
        pdm = importComposite.fillPdm();
        // The mate database name is read right after fillPdm and written back once the project
        // exists. Any change made to it in between is therefore discarded.
        String mateDBName = pdm.getMateDBName();
        String msg = importComposite.checkPrjInfoIntegrality(pdm);
        // An empty message means the project information is complete. Any other text is shown and
        // the dialog stays open.
        if (msg.length() > 0) {
            DialogAssistant.openInfomation(msg);
            return;
        }
        if (!importComposite.createNewProject(pdm)) {
            return;
        }
        pdm.setMateDBName(mateDBName);
        // When the import fails, pdm is cleared so getPdm reports no project, but the dialog still
        // closes through super.okPressed.
        if (!importXMLFile(pdm)) {
            pdm = null;
        }
        super.okPressed();
    }

    protected Point getInitialSize() {
        Point point = super.getInitialSize();
        // Sets a minimum width of 400 pixels: a computed width of 320 becomes 400, while 520 is
        // kept.
        point.x = point.x < 400 ? 400 : point.x;
        return point;
    }

    /**
     * 导入其他格式XML 主方法 返回导入是否成功
     * 
     * @return 判断导入是否有效果<code>boolean</code>
     */
    private boolean importXMLFile(ProjectDataModel pdm) {
        boolean result = false;
        // The helper is registered before the project is initialised and unregistered by pdm in
        // the finally block, so the manager does not keep it after this method returns.
        ProjectHelper helper = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(helper);
        try {
            Project project = createProject(helper);
            // Sub-code auto setting follows the composite's listing-code option, saving is
            // automatic, and the cost quota name comes from the model's rule file name.
            ConvertConfig config = new ConvertConfig();
            config.setAutoSetSubCode(importComposite.isAutoListingCode());
            config.setAuotoSave(true);
            config.setCostQuotaName(pdm.getRuleFileName());
            CXXmlFileAssistant assitant = new CXXmlFileAssistant();

            // 导入
            result = assitant.importXMLFile(filePath, project, config);
            // Quantities are recalculated before calc, so the amounts saved with the project come
            // from the imported quantities.
            if (result) {
                // 金额
                project.reCalcAllQty();
                project.calc();
                // 项目保存
                helper.save(false);

                DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
            } else {
                DialogAssistant.openInfomation("XML文件无法识别，无法导入。");
            }

        } catch (IOException e) {
            // IO and business failures are reported to the user and leave result false.
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        } catch (BusinessException e) {
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        } finally {
            // 项目关闭
            helper.close();
            ProjectHelperManager.getInstance().removeProjectHelper(pdm);
        }

        return result;
    }

    /**
     * 创建计价规则最新的空项目.
     * 
     * @param helper
     *            项目管理
     * @return 计价规则最新的空项目
     * @throws IOException
     *             <code>IOException</code>文件操作异常
     * @throws BusinessException
     *             <code>BusinessException</code>业务异常
     */
    private Project createProject(final ProjectHelper helper) throws IOException, BusinessException {
        // Any IOException or BusinessException from initProject propagates to importXMLFile, which
        // reports it.
        return helper.initProject(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
     * .Shell)
     */
    protected void configureShell(final Shell newShell) {
        // The window title is set before the base configuration runs.
        newShell.setText("导入其他格式XML");
        super.configureShell(newShell);
    }
}
