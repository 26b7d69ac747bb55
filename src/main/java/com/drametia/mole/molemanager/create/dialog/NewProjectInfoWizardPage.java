/*
 * Builds the only wizard page as two tabs, one for plain or import creation and one for creation
 * from a template, and keeps the wizard's create type in step with the selected tab. The create
 * type itself is stored in NewProjectWizard. canComplete, getPdm and getTempPdm read it back from
 * there to decide which tab's composite answers, so they work only once this page belongs to that
 * wizard.
 */
package com.drametia.mole.molemanager.create.dialog;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.molemanager.create.composite.ProjectCreateByTempComp;
import com.drametia.mole.molemanager.create.composite.ProjectCreateInfoComposite;
import com.drametia.mole.molemanager.filemanage.PrjInfo;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

/**
 * 新建工程向导页内容
 */
public class NewProjectInfoWizardPage extends WizardPage {
    /**
     * Path handed to both tab composites when they are created.
     */
    private String filePath;
    private CTabFolder tabFolder;
    private ProjectCreateInfoComposite infoComposite;
    private ProjectCreateByTempComp tempComp;

    /**
     * 创建向导页
     */
    protected NewProjectInfoWizardPage(String pageName, String filePath) {
        super(pageName);
        this.filePath = filePath;
    }

    public void createControl(Composite parent) {
        HComposite composite = WidgetFactory.createHComposite(parent, 0);
        GridLayoutFactory.fillDefaults().applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

        tabFolder = WidgetFactory.createTabFolder(composite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tabFolder);
        // The type changes only when the user switches tabs or someone calls setCreateType or
        // setPageState; until then the wizard keeps its initial CREATE_PROJ.
        tabFolder.addListener(SWT.Selection, e -> tabFolderListener());
        //新建工程
        infoComposite = new ProjectCreateInfoComposite(tabFolder, SWT.NONE, this, filePath);
        WidgetFactory.createTabItem(tabFolder, "新建工程", infoComposite);

        //按模板新建
        tempComp = new ProjectCreateByTempComp(tabFolder, filePath);
        WidgetFactory.createTabItem(tabFolder, "按模板新建", tempComp);

        ColorUtils.setControlBackground(composite);
        setControl(composite);
    }

    /**
     * tab页变化事件监听
     */
    private void tabFolderListener() {
        CTabItem item = tabFolder.getSelection();
        if (item == null) {
            return;
        }
        //导入工程或者工程
        if (item.getControl().equals(infoComposite)) {
            // The first tab serves both plain creation and import; isImportFileCreate decides
            // which type is recorded.
            if (infoComposite.isImportFileCreate()) {
                setCreateType(CreateTYPE.CREATE_IMPORT);
            } else {
                setCreateType(CreateTYPE.CREATE_PROJ);
            }
        } else if (item.getControl().equals(tempComp)) {
            setCreateType(CreateTYPE.CREATE_BYTEMP);
            // Moves keyboard focus into the template tab.
            tempComp.focusControl();
        }
        // Any tab change marks the page complete; whether finishing may proceed is decided later
        // by canComplete.
        setPageComplete(true);
    }

    /**
     * 是否可以完成
     * @return
     */
    public boolean canComplete() {
        //按模板新建
        if (CreateTYPE.CREATE_BYTEMP.equals(getCreateType())) {
            // For template creation, the template composite's okPressed result decides.
            return tempComp.okPressed();
        }
        //导入,直接新建工程
        return infoComposite.canComplete();
    }

    public ProjectDataModel getTempPdm() {
        // getTempPdm and getPdm exclude each other: only the first delegates for the template type
        // and only the second for every other type, so the wizard gets exactly one model source.
        if (getWizard().getCreateType() != CreateTYPE.CREATE_BYTEMP) {
            return null;
        }
        return tempComp.getPdm();
    }

    /**
     * 获取模型数据,按模板新建时返回null
     * @return
     */
    public ProjectDataModel getPdm() {
        if (getWizard().getCreateType() == CreateTYPE.CREATE_BYTEMP) {
            return null;
        }
        return infoComposite.getPdm();
    }

    public void setCreateType(CreateTYPE createType) {
        getWizard().setCreateType(createType);
    }

    public CreateTYPE getCreateType() {
        return getWizard().getCreateType();
    }

    /**
     * Unlike setCreateType, this also marks the page complete.
     */
    public void setPageState(CreateTYPE createType) {
        setCreateType(createType);
        super.setPageComplete(true);
    }

    /**
     * The cast assumes the page was added to a NewProjectWizard.
     */
    @Override
    public NewProjectWizard getWizard() {
        return (NewProjectWizard) super.getWizard();
    }

    /**
     * 获取模板信息对象
     * @return the prjInfo
     */
    public PrjInfo getPrjInfo() {
        return tempComp.getPrjInfo();
    }

    /**
     * @return the infoComposite
     */
    public ProjectCreateInfoComposite getInfoComposite() {
        return infoComposite;
    }

}
