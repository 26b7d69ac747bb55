/*
 * Collects a template file, a project code and name, and three options on one page. On Finish it
 * copies them into a TemplateSettingModel together with a save path built from the workspace
 * folder and the name. The page validates on every edit of the template or name, so Finish is
 * enabled only for an existing template file, a non-blank name and a name with no project file of
 * that name in the folder. performFinish creates nothing itself; the caller reads the model
 * through getTemplateSettingModel once the wizard ends.
 */
package com.drametia.atom.shell.project.template.wizard;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

import java.io.File;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Wizard of a new project from a template: the template file, the new project's code and name, and what to clear. */
public class CreateProjectByTemplateWizard extends Wizard {

	/**
	 * Supplies the initial code and name; when null, both fields start empty.
	 */
	private ProjectDataModel pdm;

	/**
	 * Workspace folder: the save path is built inside it, and an existing file of the same name
	 * there blocks the page.
	 */
	private String path;

	/**
	 * Filled only in performFinish, so its values are defaults until Finish is pressed.
	 */
	private TemplateSettingModel templateSettingModel = new TemplateSettingModel();

	private SettingPage page;

	public CreateProjectByTemplateWizard(ProjectDataModel pdm, String path) {
		this.pdm = pdm;
		this.path = path;
		setWindowTitle("按模板新建工程");
	}

	@Override
	public void addPages() {
		page = new SettingPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Finish is only reachable with the page complete, so the trimmed name here is non-blank
		// and the template path named an existing file when last validated.
		String name = page.txtName.getText().trim();
		templateSettingModel.setTemplate(new File(page.txtTemplate.getText().trim()));
		templateSettingModel.setCode(page.txtCode.getText().trim());
		templateSettingModel.setProjectName(name);
		templateSettingModel.setClearListing(page.btnClearListing.getSelection());
		templateSettingModel.setClearQTY(page.btnClearQty.getSelection());
		templateSettingModel.setToNewVersion(page.btnNewVersion.getSelection());
		// Example: folder "work" and name "Road" give the path of File("work", "Road" +
		// FILE_EXTENSION), joined with the platform separator.
		templateSettingModel.setSaveURL(new File(path, name + FileExtension.FILE_EXTENSION).getPath());
		// Always true, since nothing here can fail, so the wizard closes.
		return true;
	}

	public TemplateSettingModel getTemplateSettingModel() {
		return templateSettingModel;
	}

	private class SettingPage extends WizardPage {

		private Text txtTemplate;

		private Text txtCode;

		private Text txtName;

		private Button btnClearListing;

		private Button btnClearQty;

		private Button btnNewVersion;

		SettingPage() {
			super("templateSetting");
			setTitle("按模板新建工程");
			setDescription("选择工程模板并填写新工程的编号和名称");
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout(3, false));
			new Label(container, SWT.NONE).setText("工程模板：");
			txtTemplate = new Text(container, SWT.BORDER);
			txtTemplate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Button btnBrowse = new Button(container, SWT.PUSH);
			btnBrowse.setText("浏览...");
			btnBrowse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
					// The filter shows only template files, but a typed path is accepted as long
					// as validate finds it is a file.
					dialog.setFilterExtensions(new String[] { "*" + FileExtension.FILE_TEMP_EXTEND });
					String file = dialog.open();
					if (file != null) {
						txtTemplate.setText(file);
					}
				}
			});
			new Label(container, SWT.NONE).setText("工程编号：");
			txtCode = new Text(container, SWT.BORDER);
			txtCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			// Prefilled from pdm; a null pdm or a null code leaves the field empty.
			txtCode.setText(pdm == null || pdm.getCode() == null ? "" : pdm.getCode());
			new Label(container, SWT.NONE).setText("工程名称：");
			txtName = new Text(container, SWT.BORDER);
			txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			txtName.setText(pdm == null || pdm.getName() == null ? "" : pdm.getName());
			btnClearListing = new Button(container, SWT.CHECK);
			btnClearListing.setText("清除清单及定额");
			btnClearListing.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			btnClearQty = new Button(container, SWT.CHECK);
			btnClearQty.setText("清除工程量");
			btnClearQty.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			btnNewVersion = new Button(container, SWT.CHECK);
			btnNewVersion.setText("升级到最新版本");
			btnNewVersion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			ModifyListener listener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			};
			// Only the template and the name are watched, because the code is never checked.
			txtTemplate.addModifyListener(listener);
			txtName.addModifyListener(listener);
			setControl(container);
			// Runs once on creation, so the empty template field disables Finish from the start.
			validate();
		}

		/**
		 * The first failing check wins, in the order template, name, clash, so only one message
		 * shows at a time: an empty template and an empty name show only the template message.
		 */
		private void validate() {
			String message = null;
			if (!new File(txtTemplate.getText().trim()).isFile()) {
				message = "请选择工程模板文件";
			} else if (txtName.getText().trim().length() == 0) {
				message = "请填写工程名称";
			} else if (new File(path, txtName.getText().trim() + FileExtension.FILE_EXTENSION).exists()) {
				message = "该工作区下已有同名工程";
			}
			setErrorMessage(message);
			setPageComplete(message == null);
		}
	}
}
