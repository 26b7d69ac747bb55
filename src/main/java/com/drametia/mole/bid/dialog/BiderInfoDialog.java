/*
 * Displays a read-only, two-column form showing the tender project name, section and bidder read
 * from the project's survey items, plus an encrypted serial number from the privilege service. Two
 * red, bold notices frame the form. Nothing can be edited and nothing is stored; the user confirms
 * with OK or backs out with Cancel, and the caller sees which through the return code of open().
 */
package com.drametia.mole.bid.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * 投标工程信息
 * </p>
 * 
 */

public class BiderInfoDialog extends CommonDialog {

    /**
     * Source of the survey values, read only while the dialog area is built.
     */
    private Project                       project;
    public BiderInfoDialog(Shell parentShell,Project project) {
        super(parentShell);
        this.project = project;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        // Two columns pair each label with its text field. The title and the closing notice span
        // both columns through the horizontal span of 2 in their GridData.
        GridLayout gridLayout = new GridLayout(2,false);
        gridLayout.marginWidth = 15;
        gridLayout.marginHeight = 15;
        gridLayout.verticalSpacing = 10;
        cmpContainer.setLayout(gridLayout);
        
        HLabel lblTitle = new HLabel(cmpContainer, SWT.NONE);
        lblTitle.setText("按最新导则规定，需要将以下信息写入到投标文件中"); 
        lblTitle.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false,2,1));
        lblTitle.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
        lblTitle.setForeground(ResourceManager.getColor(255,0,0));
        
        HLabel hLabel = new HLabel(cmpContainer, SWT.NONE);
        hLabel.setText("招标项目：");                     //* 工程名称 *//
        // The value is looked up by survey item name rather than by the label text, and is shown
        // in a bordered, read-only field that stretches horizontally.
        WidgetFactory.createText(cmpContainer, SurveyUtil.getSurveyItemValue(project.getSurvey(),"工程名称"),SWT.BORDER|SWT.READ_ONLY).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        hLabel = new HLabel(cmpContainer, SWT.NONE);
        hLabel.setText("标段名称：");                       //* 标段 *//
        WidgetFactory.createText(cmpContainer, SurveyUtil.getSurveyItemValue(project.getSurvey(),"标段"),SWT.BORDER|SWT.READ_ONLY).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        hLabel = new HLabel(cmpContainer, SWT.NONE);
        hLabel.setText("投标人名称：");                     //* 投标人 *//
        WidgetFactory.createText(cmpContainer, SurveyUtil.getSurveyItemValue(project.getSurvey(),"投标人"),SWT.BORDER|SWT.READ_ONLY).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        hLabel = new HLabel(cmpContainer, SWT.NONE);
        hLabel.setText("锁序列号：");
      IPrivilegeService tabletSn = ServiceFactory.createService(IPrivilegeService.class);
        // The current date's default string form is passed to the service as its argument,
        // evaluated each time the dialog area is built.
        WidgetFactory.createText(cmpContainer,tabletSn.getEncSerialNumber(new Date().toString()),SWT.BORDER|SWT.READ_ONLY).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // The second notice spans both columns below the fields and tells the user where the three
        // project values can be changed.
        HLabel lblMsg = new HLabel(cmpContainer, SWT.NONE);
        lblMsg.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false,2,1));
        lblMsg.setForeground(ResourceManager.getColor(255,0,0));
        lblMsg.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
        lblMsg.setText("工程名称、标段、投标人名称可以在工程概况修改。");
        
        return cmpContainer;
    }
    /**
     * Return the initial size of the dialog.
     */
    
    @Override
    protected Point getInitialSize() {
        // Fixed starting size of 400 by 270 pixels.
        return new Point(400, 270);
    }

    protected void configureShell(Shell newShell) {
        newShell.setText("投标工程信息");
        super.configureShell(newShell);
    }
    
    /**
     * OK is the default button. Both buttons only close the dialog with their id, since no
     * okPressed override stores anything.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        createButton(parent, IDialogConstants.OK_ID, "确定", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    }
}
