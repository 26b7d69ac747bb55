/*
 * Shows a maximized, modal print dialog for a summary project whose report scheme is fixed, not
 * chosen by the user. A static initializer loads each .mrs file from the sum-project report
 * directory into schemeMap and maps cost-quota names to scheme names. The constructor picks the
 * scheme name from the project's cost-quota name, keeping 08投标汇总(厦门) when the name is not mapped.
 * createDialogArea then builds a ReportComposite whose scheme area shows that name read-only,
 * loads the scheme, fills the print list, previews its first item and disables the list-editing
 * and single-report actions.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.ReportSchemeTableCombo;
import com.drametia.atom.shell.report.jasper.action.PrintListActionGrp;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrintSumProjectDialog extends CommonDialog {

	/**
	 * Filled once at class load and shared by every dialog instance; report files added afterwards
	 * are not picked up.
	 */
	private static Map<String, ReportSchemeItem> schemeMap = new HashMap<>();

	private static Map<String, String> costquotaSchemeMap = new HashMap<>();//工程的清单规则与打印表格的映射关系

	static {
		String sumPrjReportPath = SystemPathInfo.getSumPrjReportPath();
		File   rptFilePath      = new File(sumPrjReportPath);
		// When the directory does not exist, schemeMap stays empty.
		if (FileUtil.directoryExist(rptFilePath)) {
			File[] schemeFiles = rptFilePath.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					// Only regular files whose name ends exactly in .mrs (case-sensitive) qualify.
					if (file.isFile() && file.getName().endsWith(".mrs"))
						return true;
					return false;
				}
			});
			if (!CollectionUtil.isEmpty(schemeFiles))
				for (File file : schemeFiles) {
					ReportSchemeItem reportSchemeItem = ReportSchemeUtil.readReportSchemeItem(file.getPath());
					// Keyed by FileUtil.getFileName with the .mrs suffix; these keys must equal
					// the scheme names in costquotaSchemeMap and DISPLAY_REPORT_SCHEME for the
					// lookup in createDialogArea to find a scheme.
					schemeMap.put(FileUtil.getFileName(file, ".mrs"), reportSchemeItem);
				}
		}

		costquotaSchemeMap.put("福建(清单08)", "08投标汇总(福建)");
		costquotaSchemeMap.put("厦门(清单08)", "08投标汇总(厦门)");
		costquotaSchemeMap.put("福建(清单13)", "13投标汇总(福建)");
		costquotaSchemeMap.put("厦门(清单13)", "13投标汇总(厦门)");
		// The 16费用定额 quota names reuse the 13投标汇总 schemes; no separate 16 scheme is mapped.
		costquotaSchemeMap.put("福建(16费用定额)", "13投标汇总(福建)");
		costquotaSchemeMap.put("厦门(16费用定额)", "13投标汇总(厦门)");
		costquotaSchemeMap.put("福建(17费用定额)", "17投标汇总(福建)");
		costquotaSchemeMap.put("厦门(17费用定额)", "17投标汇总(厦门)");
	}

	// 核对汇总报表
	private        String          DISPLAY_REPORT_SCHEME = "08投标汇总(厦门)";
	private        ReportComposite reportComposite;
	private        Project         project;

	public PrintSumProjectDialog(Shell parentShell, Project project) {
		super(parentShell);
		// Resizable and maximizable, and it blocks input to the application's other windows until
		// closed.
		setShellStyle(SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		this.project = project;

		String costQuotaName = project.getCostQuotaName();
		if (costquotaSchemeMap.containsKey(costQuotaName))
			DISPLAY_REPORT_SCHEME = costquotaSchemeMap.get(costQuotaName);
	}

	@Override  // 窗体最大化
	protected void initializeBounds() {
		super.initializeBounds();
		this.getShell().setMaximized(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite cmpParent = (Composite) super.createDialogArea(parent);
		cmpParent.setLayout(new FillLayout());
		// The anonymous subclass replaces the scheme picker: the combo is still built inside a
		// StackLayout, but the read-only text is the top control, so only the fixed scheme name is
		// visible.
		reportComposite = new ReportComposite(cmpParent, SWT.NONE, project) {
			@Override
			protected void createTopSchemePart(Composite composite) {
				Label lblReportSchema = new Label(composite, SWT.NONE);
				lblReportSchema.setText("报表方案");
				Composite cmpContainer = new Composite(composite, SWT.NONE);
				cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				StackLayout layout = new StackLayout();
				cmpContainer.setLayout(layout);
				// Assigns the inherited schemeCombo field, so the composite still has a combo
				// instance even though it is never shown.
				schemeCombo = new ReportSchemeTableCombo(cmpContainer, this, 8);
				schemeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				HText txtSchemeTop = WidgetFactory.createText(cmpContainer, DISPLAY_REPORT_SCHEME, SWT.BORDER | SWT.READ_ONLY);
				layout.topControl = txtSchemeTop;
			}
		};
		// A plain map lookup by name; if no .mrs file produced this key, schemeItem is null.
		ReportSchemeItem schemeItem = schemeMap.get(DISPLAY_REPORT_SCHEME);
		// 通过选择方案去填充列表信息
		ReportCompositeCtrl reportCompositeCtrl = reportComposite.getReportCompositeCtrl();
		// 更新选择方案
		reportCompositeCtrl.updateSelectScheme(schemeItem);
		// 更新打印列表
		reportCompositeCtrl.fillPrintList();

		// 预览选择中的第一个打印项目
		ReportItem         reportItem         = (ReportItem) reportCompositeCtrl.getPrintScheme().getItemList().get(0);
		// Runs only after the scheme is set and the print list is filled, and always previews the
		// list's first item.
		reportCompositeCtrl.preView(reportItem);

		PrintListComposite listComposite = reportComposite.getListComposite();

		// 去掉添加、删除、保存方案
		PrintListActionGrp printListActionGrp  = listComposite.getPrintListActionGrp();
		// The scheme is fixed, so the printed list cannot be altered or stored as a new scheme.
		printListActionGrp.getAddAction().setEnabled(false);
		printListActionGrp.getRemoveAction().setEnabled(false);
		printListActionGrp.getSaveAction().setEnabled(false);
		printListActionGrp.getSaveasAction().setEnabled(false);
		// 去掉单张报表打印按钮
		reportComposite.getBtnSingleReport().setEnabled(false);
		return cmpParent;
	}

	protected Control createButtonBar(Composite parent) {
		// Returning null means no OK/Cancel button bar is created for this dialog.
		return null;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("打印汇总工程");
	}
}
