/*
 * Hosts NewProjectWizard in a resizable dialog and adds a link beside the standard buttons that
 * ends the dialog with a model marked for template creation. Callers read the result with getPdm,
 * which prefers the link's model and otherwise asks the wizard.
 */
package com.drametia.mole.molemanager.create.dialog;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 新建工程向导对话框
 */
public class ProjCreateWirzadDialog extends CommonWizardDialog {
    //工程文件路径
    private String filePath;
    //工程数据模型
    private ProjectDataModel pdm;

    /**
     * filePath is later set on the model that the link builds.
     */
    public ProjCreateWirzadDialog(Shell parentShell, IWizard newWizard, String filePath) {
        super(parentShell, newWizard, false);
        this.filePath = filePath;
    }

    @Override
    protected NewProjectWizard getWizard() {
        return (NewProjectWizard) super.getWizard();
    }

    /** 
     * 初始化Shell,设置Shell样式
     */
    @Override
    public int getShellStyle() {
        return SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.MODELESS;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite composite = WidgetFactory.createHComposite(parent, SWT.NONE);
        // Two columns: the link on the left, then the inherited button bar created inside this
        // composite.
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
        createLink(composite);
        super.createButtonBar(composite);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Runs after super so that the Finish button exists before it is relabelled.
        getButton(IDialogConstants.FINISH_ID).setText("新建");
    }

    /**
     * 创建跳转到按模板新建链接
     */
    private void createLink(Composite parent) {
        HLink lnkCreateByTemp = new HLink(parent, SWT.NONE);
        lnkCreateByTemp.setText("<a>" + "跳到按模板新建" + "</a>");
        GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).align(SWT.BEGINNING, SWT.CENTER)
                .applyTo(lnkCreateByTemp);
        lnkCreateByTemp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A fresh model on each click, carrying the dialog's file path; the project
                // creation composite fills in the rest before the jump flag is set.
                pdm = new ProjectDataModel();
                pdm.setPath(filePath);
                //向导页第一页中的工程创建页
                getWizard().getInfoPage().getInfoComposite().getProjCreateComposite().setPdmInfo(pdm);
                pdm.setJump2ByTemp(true);
                // From here on pdm is non-null, so getPdm returns this model instead of the
                // wizard's.
                okPressed();
            }

        });
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    public ProjectDataModel getPdm() {
        // Null until the link is used; getPdm then falls back to the model set by the wizard's
        // performFinish.
        if (pdm == null) {
            return getWizard().getPdm();
        }
        return pdm;
    }

    protected Point getInitialSize() {
        // Initial size in pixels: 700 wide by 600 high.
        return new Point(700, 600);
    }

}
