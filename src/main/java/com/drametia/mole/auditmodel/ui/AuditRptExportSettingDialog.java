/*
 * Builds a settings dialog that filters an audit report export either by absolute increase and
 * decrease amounts or by their ratio to the pre-audit cost. createDialogArea builds two radio
 * buttons, each followed by a composite of number fields. It fills them from the active project's
 * export config or, when any link in that chain is null, from global parameters. okPressed turns
 * the chosen mode into an AuditExportConfig for getExportConfig and saves the mode and all four
 * field texts as next time's defaults.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * 导出审核报告设置对话框
 */
public class AuditRptExportSettingDialog extends CommonDialog {
	/**
	 * 核增金额
	 */
	private HNumberText txtHZJE;
	/**
	 * Amount threshold for decreases; together with txtHZJE it lives in jeSettingCmp.
	 */
	private HNumberText txtHJJE;

	/**
	 * Percentage thresholds for increases and decreases, each shown beside a % label inside
	 * ratioSettingCmp.
	 */
	private HNumberText txtHZRatio;
	private HNumberText txtHJRatio;
	/**
	 * The radio handlers toggle these containers, and a disabled composite blocks input to the
	 * number fields inside it.
	 */
	private Composite jeSettingCmp;
	private Composite ratioSettingCmp;
	/**
	 * 导出审核报告设置数据
	 */
	private AuditExportConfig exportConfig;
	
	private HButton rdbtnJE;
	private HButton rdbtnRatio;
	
	public AuditRptExportSettingDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite)super.createDialogArea(parent);
		cmpContainer.setLayout(new GridLayout());
		//清单导出
		HGroup grpListing = WidgetFactory.createGroup(cmpContainer, "清单导出设置", 1, true);
		grpListing.setLayoutData(new GridData(GridData.FILL_BOTH));
		//按金额导出
		rdbtnJE=WidgetFactory.createRadioButton(grpListing, "按金额设置(清单核增核减大于等于设置值导出)", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				jeSettingCmp.setEnabled(true);
				ratioSettingCmp.setEnabled(false);
			}
		});
		jeSettingCmp = createJESettingDetail(grpListing);
		jeSettingCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//按比例导出
		rdbtnRatio=WidgetFactory.createRadioButton(grpListing, "按比例设置(清单核增核减/审前造价的比例大于等于设置值导出)", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				jeSettingCmp.setEnabled(false);
				ratioSettingCmp.setEnabled(true);
			}
		});
		ratioSettingCmp = createRatioSettingDetail(grpListing);
		ratioSettingCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The amount mode starts enabled and the ratio mode disabled; the config loaders below
		// then apply the stored mode.
		ratioSettingCmp.setEnabled(false);
		
		
		//导出设置
		Project activeProject=ProjectViewUtils.getActiveProject();
		if(activeProject==null){
			setSysAuditExptConfig();
			return cmpContainer;
		}
		
		AuditAnalizer analizer = activeProject.getAuditAnalizer();
		if(analizer==null){
			setSysAuditExptConfig();
			return cmpContainer;
		}
		
		AuditExportConfig config = analizer.getConfig();
		if(config==null){
			setSysAuditExptConfig();
			return cmpContainer;
		}
		
		setProjectAuditExptConfig(config);
		return cmpContainer;
	}
	
	/**
	 * When the mode flag is unset it defaults to amount mode, and a missing threshold becomes an
	 * empty field rather than 0. Both modes' fields are filled, so switching radios shows the last
	 * saved values.
	 */
	private void setSysAuditExptConfig() {
		//从系统参数读取
		boolean filterByJE=GlobalParams.getParams().getBoolParam("AUDIT_RPT_FILTER_JE", true);
		if(filterByJE){
			rdbtnJE.setSelection(true);
			// Setting the selection in code does not fire SWT selection events, so the listeners
			// are notified by hand to run the enable/disable handler given at creation.
			rdbtnJE.notifyListeners(SWT.Selection, new Event());
		}else{
			rdbtnRatio.setSelection(true);
			rdbtnRatio.notifyListeners(SWT.Selection, new Event());
		}
		String j_h_j=GlobalParams.getParams().getProperty("AUDIT_RPT_FILTER_JE_HJ");
		String j_h_z=GlobalParams.getParams().getProperty("AUDIT_RPT_FILTER_JE_HZ");
		
		String r_h_j=GlobalParams.getParams().getProperty("AUDIT_RPT_FILTER_RATIO_HJ");
		String r_h_z=GlobalParams.getParams().getProperty("AUDIT_RPT_FILTER_RATIO_HZ");
		
		txtHJJE.setText(j_h_j==null?"":j_h_j);
		txtHZJE.setText(j_h_z==null?"":j_h_z);
		txtHZRatio.setText(r_h_z==null?"":r_h_z);
		txtHJRatio.setText(r_h_j==null?"":r_h_j);
	}
	
	/**
	 * Only the active mode's pair of fields is filled, so the other pair keeps its initial 0;
	 * values are formatted by StringUtil.formatDoubleValue before display.
	 */
	private void setProjectAuditExptConfig(AuditExportConfig config) {
		if(config.getControlByJE()){
			rdbtnJE.setSelection(true);
			rdbtnJE.notifyListeners(SWT.Selection, new Event());
			txtHJJE.setText(StringUtil.formatDoubleValue(config.getHjJE()));
			txtHZJE.setText(StringUtil.formatDoubleValue(config.getHzJE()));
		}else{
			rdbtnRatio.setSelection(true);
			rdbtnRatio.notifyListeners(SWT.Selection, new Event());
			txtHZRatio.setText(StringUtil.formatDoubleValue(config.getHzRatio()));
			txtHJRatio.setText(StringUtil.formatDoubleValue(config.getHjRatio()));
		}
	}
	
	
	private Composite createRatioSettingDetail(HGroup grpListing) {
		Composite cmpContainer = new Composite(grpListing, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, true);
		cmpContainer.setLayout(gridLayout);
		createHZRatioPart(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createHJRatioPart(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}
	/**
	 * Three-column row holding a label, a number field 100 pixels wide that starts at 0, and a %
	 * label; createHJRatioPart does the same for txtHJRatio.
	 */
	private Composite createHZRatioPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(3, false));
		new HLabel(cmpContainer,SWT.NONE).setText("核增 ≥ ");
		
		txtHZRatio = new HNumberText(cmpContainer, SWT.BORDER);
		GridData gridData = new GridData(100, -1);
		txtHZRatio.setLayoutData(gridData);
		txtHZRatio.setText("0");
		
		new HLabel(cmpContainer,SWT.NONE).setText("%");
		return cmpContainer;
	}
	private Composite createHJRatioPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(3, false));
		new HLabel(cmpContainer,SWT.NONE).setText("核减 ≥ ");
		
		txtHJRatio = new HNumberText(cmpContainer, SWT.BORDER);
		GridData gridData = new GridData(100, -1);
		txtHJRatio.setLayoutData(gridData);
		txtHJRatio.setText("0");
		
		new HLabel(cmpContainer,SWT.NONE).setText("%");
		return cmpContainer;
	}
	
	/**
	 * 创建金额设置
	 * @param grpListing
	 */
	private Composite createJESettingDetail(HGroup grpListing) {
		// Two equal-width columns put the increase part on the left and the decrease part on the
		// right; createRatioSettingDetail uses the same arrangement.
		Composite cmpContainer = new Composite(grpListing, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, true);
		cmpContainer.setLayout(gridLayout);
		createHZJEPart(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createHJJEPart(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}
	/**
	 * Two-column label and field row, without the % label that the ratio parts carry; the field
	 * starts at 0.
	 */
	private Composite createHZJEPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));
		
		new HLabel(cmpContainer,SWT.NONE).setText("核增 ≥ ");
		txtHZJE = new HNumberText(cmpContainer, SWT.BORDER);
		txtHZJE.setText("0");
		GridData gridData = new GridData(100, -1);
		txtHZJE.setLayoutData(gridData);
		return cmpContainer;
	}
	private Composite createHJJEPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));
		new HLabel(cmpContainer,SWT.NONE).setText("核减 ≥ ");
		txtHJJE = new HNumberText(cmpContainer, SWT.BORDER);
		txtHJJE.setText("0");
		GridData gridData = new GridData(100, -1);
		txtHJJE.setLayoutData(gridData);
		return cmpContainer;
	}

	protected Point getInitialSize() {
		return new Point(420, 270);
	}

	protected void configureShell(Shell newShell) {
		newShell.setText("导出审核报告设置");
		super.configureShell(newShell);
	}
	
	/**
	 * Replaces the default button pair: OK means filtered export and button id 2 means export
	 * everything.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "过滤导出(&O)", true);
		createButton(parent, 2, "全部导出(&C)", false);
	}
	
	protected void buttonPressed(int buttonId) {
		// Button 2 never reaches okPressed, so no config is built, exportConfig is left untouched
		// and no parameters are saved; callers tell it apart by return code 2.
		if(buttonId==2){
			close();
			setReturnCode(2);
			return;
		}
		super.buttonPressed(buttonId);
	}
	
	protected void okPressed() {
		// With neither radio selected the dialog still closes as OK, but exportConfig stays null
		// and nothing is saved.
		if(!rdbtnJE.getSelection() && !rdbtnRatio.getSelection()){
			super.okPressed();
			return;
		}
		
		exportConfig = new AuditExportConfig();
		// Only the selected mode's thresholds go into the config; in ratio mode, for example,
		// non-zero amount fields are ignored here.
		exportConfig.setControlByJE(rdbtnJE.getSelection());
		if(exportConfig.getControlByJE()){
			exportConfig.setHjJE(txtHJJE.getValue());
			exportConfig.setHzJE(txtHZJE.getValue());
		}else{
			exportConfig.setHjRatio(txtHJRatio.getValue());
			exportConfig.setHzRatio(txtHZRatio.getValue());
		}
		
		//存储下次默认值
		GlobalParams.getParams().setBoolParam("AUDIT_RPT_FILTER_JE", rdbtnJE.getSelection());
		
		// All four texts are saved whatever the mode, so the inactive pair also reappears on the
		// next opening through setSysAuditExptConfig.
		GlobalParams.getParams().setProperty("AUDIT_RPT_FILTER_JE_HJ", txtHJJE.getText());
		GlobalParams.getParams().setProperty("AUDIT_RPT_FILTER_JE_HZ", txtHZJE.getText());
		GlobalParams.getParams().setProperty("AUDIT_RPT_FILTER_RATIO_HJ", txtHJRatio.getText());
		GlobalParams.getParams().setProperty("AUDIT_RPT_FILTER_RATIO_HZ", txtHZRatio.getText());
		
		super.okPressed();
	}

	/**
	 * Null until OK is pressed with a mode selected.
	 */
	public AuditExportConfig getExportConfig() {
		return exportConfig;
	}
	
	
}
