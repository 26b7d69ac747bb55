/*
 * A two-page wizard-like dialog: a StackLayout holds a project-files page and a cost page, and
 * both pages get this dialog as their ISumProjectAction callback. afterSumProject brings the cost
 * page to the front with the summed project. goFirst brings the files page back, first copying the
 * summed project's survey name into the summary survey, then clearing the cost page and refreshing
 * the files tree.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.basic.ui.util.CommonDialog;

import java.text.ParseException;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SumProjectsDialog extends CommonDialog implements ISumProjectAction {

    private SumPrjFilesComposite cmpSumPrjFiles;
    private SumPrjCostComposite cmpSumCost;
    /**
     * Shared by both callbacks: whichever composite is its topControl is the only page shown.
     */
    private StackLayout mainLayout;

    public SumProjectsDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(0x00010410);
    }

    protected Control createDialogArea(Composite parent) {
        Composite cmpParent = (Composite) super.createDialogArea(parent);

        mainLayout = new StackLayout();
        cmpParent.setLayout(mainLayout);

        // Both pages are built in the same parent up front; the files page is shown first.
        cmpSumPrjFiles = new SumPrjFilesComposite(cmpParent,this);
        cmpSumCost = new SumPrjCostComposite(cmpParent,this);
        mainLayout.topControl = cmpSumPrjFiles;

        return cmpParent;
    }

    protected void initializeBounds() {
        super.initializeBounds();
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("汇总工程");
    }

    /**
     * No button bar is built, so the dialog has no OK/Cancel row; paging goes through
     * afterSumProject and goFirst.
     */
    protected Control createButtonBar(Composite parent) {
        return null;
    }

    public void afterSumProject(Project project) {
        mainLayout.topControl = cmpSumCost;
        cmpSumCost.setProject(project);
        // StackLayout does not redraw when topControl changes, so the parent must be laid out
        // again for the switch to show.
        cmpSumCost.getParent().layout(true);
    }

    public void goFirst() {
        mainLayout.topControl = cmpSumPrjFiles;
        // The name is copied while the files page still holds the summed project, before the cost
        // page drops its own reference.
        setProject2SumSurvey();
        cmpSumCost.setProject(null);
        cmpSumPrjFiles.getParent().layout(true);
        cmpSumPrjFiles.getCmpSumprj().getGridTreeViewer().refresh();
    }

    protected Point getInitialSize() {
        return new Point(1024, 758);
    }

    /**
     * Copies the value of item "工程名称" in the summed project's survey into item "项目名称" of the
     * summary survey; any null link in that chain ends the method silently, and parse errors from
     * setValue are only printed.
     */
    private void setProject2SumSurvey() {
        Project prj = cmpSumPrjFiles.getSumProject();
        if (prj==null)
            return;
        Survey survey = prj.getSurvey();
        if (survey==null)
            return;
        SurveyItem surveyItem = survey.getItemByName("工程名称");
        if (surveyItem == null)
            return;
        Survey findSurvey = cmpSumPrjFiles.getSumPrjSurvey();
        if (findSurvey==null)
            return;
        SurveyItem findSItem = findSurvey.getItemByName("项目名称");
        if (findSItem==null)
            return;
        try {
            findSItem.setValue(surveyItem.getValue());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
