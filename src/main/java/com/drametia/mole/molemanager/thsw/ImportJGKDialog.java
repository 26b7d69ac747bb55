/*
 * Imports the file at filePath into a new project. The standard ImportComposite is subclassed to
 * add a unit-project combo ahead of the fee controls and to drop the control-price button. On OK
 * the inputs are checked, a ProjectDataModel is filled and a project is created. importJGKFile
 * then registers a ProjectHelper, runs THSWJGKImporter under a progress dialog, recalculates and
 * saves, and always closes the helper. Callers read the result through getPdm.
 */
package com.drametia.mole.molemanager.thsw;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImportJGKDialog extends CommonDialog
{

  private String filePath;
  private ImportComposite importComposite;
  /**
   * Assigned in the overriding createFxFee, and initUnitProjCombo reads it right after the
   * composite is built.
   */
  private Combo cmbUnitProject;
  private ProjectDataModel pdm;
  /**
   * A field rather than a local, because the anonymous runnable in importData must write it;
   * importJGKFile's local of the same name shadows it.
   */
  private boolean result;

  public ImportJGKDialog( Shell parentShell, String filePath )
  {
    super(parentShell);
    this.filePath = filePath;
  }

  protected Control createDialogArea( Composite parent )
  {
    Composite cmpContainer = (Composite) super.createDialogArea(parent);
    cmpContainer.setLayout(new GridLayout(1, false));

    importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE)
    {

      @Override
      protected void createFxFee( Group grpMain )
      {
        new Label(grpMain, SWT.NONE).setText("单位工程");
        cmbUnitProject = new Combo(grpMain, SWT.READ_ONLY);
        GridData gdUnitProject = new GridData(GridData.FILL_HORIZONTAL);
        cmbUnitProject.setLayoutData(gdUnitProject);
        // The label and combo are added before the inherited fee controls, so they come first in
        // the group.
        super.createFxFee(grpMain);
      }

      @Override
      protected void createCtrlPriceButton( Composite comp )
      {

      }

    };
    importComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
        true, true));
    Combo cmbCostQuota = importComposite.getCostQuotaCombo();
    // Filled once now, then refilled on every cost-quota selection.
    initUnitProjCombo(cmbCostQuota);
    cmbCostQuota.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent e )
      {
        initUnitProjCombo(cmbCostQuota);
      }

    });
    return cmpContainer;
  }

  /**
   * Refills the unit list for the chosen cost quota and keeps the old choice when it is still
   * listed. With previous "A" and new list [B, A], index 1 is selected; if "A" is gone, index 0 is
   * selected. A null list empties the combo, and SWT ignores select(0) on an empty combo.
   */
  private void initUnitProjCombo( Combo cmbCostQuota )
  {
    String curUnitProjectType = cmbUnitProject.getText();
    List<String> unitList = CostQuotaVerManager.getUnitProject(cmbCostQuota
        .getText());
    if (unitList != null)
    {
      cmbUnitProject.setItems(unitList.toArray(new String[0]));
      int index = unitList.indexOf(curUnitProjectType);
      if (index >= 0)
      {
        cmbUnitProject.select(index);
      }
      else
      {
        cmbUnitProject.select(0);
      }
    }
    else
    {
      cmbUnitProject.setItems(new String[0]);
      cmbUnitProject.select(0);
    }
  }

  @Override
  protected void okPressed()
  {
    if (importComposite.checkFileName() && importComposite.checkFxfee())
    {
      pdm = importComposite.fillPdm();
      String mateDBName = pdm.getMateDBName();

      String msg = importComposite.checkPrjInfoIntegrality(pdm);
      // Any non-empty message means incomplete info, so the dialog stays open.
      if (msg.length() > 0)
      {
        DialogAssistant.openInfomation(msg);
        return;
      }
      if (StringUtil.isStringEmptyOrNull(cmbUnitProject.getText()))
      {
        DialogAssistant.openInfomation("请选择单位工程类型");
        return;
      }
      if (!importComposite.createNewProject(pdm))
        return;
      // Puts back the name read before createNewProject, overwriting whatever that call left in
      // the field.
      pdm.setMateDBName(mateDBName);
      if (!importJGKFile(pdm, cmbUnitProject.getText()))
      {
        // A failed import still closes the dialog; callers see the failure as a null getPdm.
        pdm = null;
      }
      super.okPressed();
    }
  }

  @Override
  protected Point getInitialSize()
  {
    Point point = super.getInitialSize();
    // Width is at least 400: 350 becomes 400, while 500 stays 500.
    point.x = point.x < 400 ? 400 : point.x;
    return point;
  }

  /**
   * Runs the import in a forked, non-cancellable progress dialog. result becomes true only if
   * doImport and finalize both return normally. Exceptions from run are printed, and an importer
   * error forces false and shows errInfo with the file path.
   */
  private boolean importData( Project project, String unitProjectType )
  {
    result = false;
    ProgressDialog progress = new ProgressDialog(getShell(), "导入清华斯维尔算量工程");
    progress.setCancelable(false);
    final THSWJGKImporter importer = new THSWJGKImporter(filePath, project);
    try
    {
      progress.run(true, false, new IRunnableWithProgress()
      {
        @Override
        public void run( IProgressMonitor monitor )
        {
          // -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate bar.
          monitor.beginTask("导入中", -1);
          importer.doImport(null, unitProjectType);
          importer.finalize();
          result = true;
        }
      });
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    if (importer.hasError())
    {
      DialogAssistant.openInfomation(String.format(
          "由于%s，无法导入选定文件%s", importer.getErrInfo(), filePath));
      result = false;
    }
    return result;
  }

  /**
   * The helper is registered with the manager before the project is initialized from it. On
   * success quantities are recalculated before calc and save(false). IOException and
   * BusinessException are shown to the user and leave result false.
   */
  private boolean importJGKFile( ProjectDataModel pdm, String unitProjectType )
  {
    boolean result = false;
    ProjectHelper helper = new ProjectHelper(pdm);
    ProjectHelperManager.getInstance().addProjectHelper(helper);

    try
    {
      Project project = createProject(helper);
      result = importData(project, unitProjectType);
      if (result)
      {
        project.reCalcAllQty();
        project.calc();
        helper.save(false);
        DialogAssistant.openInfomation(String.format("已成功导入：%s。",
            filePath));
      }
    }
    catch (IOException e)
    {
      DialogAssistant.openInfomation(e.getLocalizedMessage());
    }
    catch (BusinessException e)
    {
      DialogAssistant.openInfomation(e.getLocalizedMessage());
    }
    finally
    {
      // The helper registered above is closed and unregistered on every outcome.
      helper.close();
      ProjectHelperManager.getInstance().removeProjectHelper(pdm);
    }
    return result;
  }

  private Project createProject( ProjectHelper helper ) throws IOException,
      BusinessException
  {
    return helper.initProject(false);
  }

  protected void configureShell( Shell newShell )
  {
    super.configureShell(newShell);
    newShell.setText("导入清华斯维尔算量工程");
  }

  /**
   * Null until OK completes an import, and reset to null when that import fails.
   */
  public ProjectDataModel getPdm()
  {
    return pdm;
  }
}
