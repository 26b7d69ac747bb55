/*
 * Import panel for EQD files: it lets the user choose a city and county and set two import
 * options, checks the file and builds the ProjectDataModel for the import. setFilePath validates
 * the file and, when it passes, picks the default city. The city combo's listener refills the
 * county combo, so code that changes the city fires that listener by hand. canComplete repeats the
 * check before import, and getPdm builds the model once from the current selections.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.eqd.util.CheckEQDPasswordDialog;
import com.drametia.mole.eqd.util.EqdValidator;
import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * 
 * @Description: 导入EQD文件
 */
public class ImportEQDComposite extends HComposite {

	private Combo cmbCity;
	private Combo cmbCounty;
	private Button btnFallEffect;// 设置清单定额设置降效工程量的方式
	private ProjectDataModel pdm;

	private EqdValidator eqdValidator;
	private ValidateInfo validateInfo;

	private Label lblTips;
	/**
	 * Version strings handed to ValidateInfo.canImport in checkFile.
	 */
	private static final String EVEVER = "V1.3.0F";
	private static final String FILEVER = "1.01.0007";

	private String filePath;
	/**
	 * Index 0 is null to match the empty first entry in cmbCity, so a combo index maps directly to
	 * an entry here.
	 */
	private List<Option> areaList;
	private Button btnPS;

	public ImportEQDComposite(Composite parent, int style) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		createContent();
	}

	private void createContent() {
		HGroup group = WidgetFactory.createGroup(this, "设置工程信息", 1, false);

		createSetCityArea(group);// 地区
		createFallEffectArea(group);// 降效定额
		lblTips = WidgetFactory.createHLabel(group, "", SWT.NONE);
		lblTips.setForeground(ResourceManager.getColor(0, 0, 255));// 蓝色字体

		initCmbCity();
	}

	/**
	 * A missing or non-existent path leaves the previous filePath unchanged. A file that fails
	 * checkFile keeps the current city selection.
	 */
	public void setFilePath(String filePath) {
		if (filePath == null) {
			return;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		this.filePath = filePath;
		if (!checkFile()) {
			return;
		}
		setDefaultXmArea(filePath);
	}

	private void createFallEffectArea(Composite parent) {
		Composite composite = WidgetFactory.createHComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		// 清单定额工程量清零（结算）
		btnPS = WidgetFactory.createCheckButton(composite, "清单定额工程量清零(结算)", null);
		btnPS.setSelection(false);
		// 清单定额锁定
		btnFallEffect = WidgetFactory.createCheckButton(composite, "设置降效定额汇总方式为【手动汇总】", null);
		// Checked by default; isLockRefQuotaQty reports this box.
		btnFallEffect.setSelection(true);
		WidgetFactory.createHLabel(composite, "为防止导入时重算降效定额工程量引起导入后价格误差，建议设置为【手动汇总】", SWT.NONE);
	}

	/**
	 * 清单定额是否锁定
	 * 
	 * @return
	 */
	public boolean isLockRefQuotaQty() {
		return btnFallEffect.getSelection();
	}

	/**
	 * 位置面板
	 */
	private void createSetCityArea(Composite parent) {
		Composite composite = WidgetFactory.createHComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(5).equalWidth(false).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		WidgetFactory.createHLabel(composite, "地    区:", SWT.NONE);

		cmbCity = WidgetFactory.createCombo(composite, null, null, SWT.READ_ONLY);
		cmbCity.setVisibleItemCount(10);
		cmbCity.setLayoutData(new GridData(80, SWT.CENTER));

		cmbCounty = WidgetFactory.createCombo(composite, null, null, SWT.READ_ONLY);
		cmbCounty.setVisibleItemCount(10);
		cmbCounty.setLayoutData(new GridData(80, SWT.CENTER));

		Label lblFlag = WidgetFactory.createHLabel(composite, "*", SWT.NONE);
		lblFlag.setForeground(ResourceManager.getColor(255, 0, 0));
		lblFlag.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		HLabel lblNotice = WidgetFactory.createHLabel(composite, "注: 地区会影响价格调节基金默认费率", SWT.NONE);
		lblNotice.setForeground(ColorUtils.COLOR_BLUE);
	}

	/**
	 * 加载 城市+区县 选项
	 */
	private void initCmbCity() {
		OptionList optionList = SystemOption.getOptionList("工程信息");
		if (optionList != null) {
			areaList = new ArrayList<Option>();
			areaList.add(null);
			areaList.addAll(optionList.getOptionListByType("city"));
		}
		if (areaList != null && cmbCity != null) {
			cmbCity.add("");
			for (Option o : areaList) {
				if (o != null) {
					cmbCity.add(o.getName());
				}
			}
			cmbCity.select(0);
		}
		cmbCity.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 gives the null placeholder, so choosing the empty entry only clears the
				// county list.
				Option o = areaList.get(cmbCity.getSelectionIndex());
				cmbCounty.removeAll();
				if (o != null && o.getOptionItemList() != null) {
					for (OptionItem oi : o.getOptionItemList()) {
						cmbCounty.add(oi.getName());
					}
					cmbCounty.select(0);
					// Selecting a county by code fires no event, so listeners are notified here
					// explicitly.
					cmbCounty.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/**
	 * 是否为厦门版本
	 * 
	 * @param filever
	 * @return
	 */
	public boolean isXMVer(String filever) {
		// Prefix check on the version string: "1.02.0007" gives true, "1.01.0007" false.
		return filever.startsWith("1.02");
	}

	/**
	 * 设置默认地区
	 * 
	 * @param realPath
	 *            文件路径
	 */
	private void setDefaultXmArea(String realPath) {
		if (validateInfo == null && StringUtil.isStringEmptyOrNull(realPath)) {
			return;
		}
		if (validateInfo.isXm()) {
			// Setting the text selects that entry because the combo is read-only; SWT selection
			// events are not sent for code changes, hence the notify after it.
			cmbCity.setText("厦门");// 厦门地区
		} else {
			cmbCity.select(0);
		}
		cmbCity.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The model is built once; city changes after the first call do not reach it.
	 */
	public ProjectDataModel getPdm() {
		if (pdm == null) {
			fillPdm();
		}
		return pdm;
	}

	/**
	 * checkFile runs again here, so a password-protected file shows its password dialog again.
	 */
	public boolean canComplete() {
		if (StringUtil.isStringEmptyOrNull(getCity())) {
			DialogAssistant.openInfomation("请选择地区！");
			return false;
		}

		return checkFile();
	}

	public boolean checkFile() {
		eqdValidator = new EqdValidator();
		// validateInfo is replaced on every check and is what setDefaultXmArea and getValidateInfo
		// read.
		validateInfo = eqdValidator.validateEqd(filePath);
		if (!validateInfo.isXML()) {
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}
		// Checked in order: XML structure, version support, then password; the first failure shows
		// its message and returns false.
		if (!validateInfo.canImport(FILEVER, EVEVER)) {
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}

		if (!StringUtil.isStringEmptyOrNull(validateInfo.getPassword())) {
			CheckEQDPasswordDialog dialog = new CheckEQDPasswordDialog(null, validateInfo.getPassword());
			dialog.open();
			// With a password set, the result is whether the dialog input matched.
			return dialog.isMatching();
		}
		return true;
	}

	public ValidateInfo getValidateInfo() {
		return validateInfo;
	}

	/**
	 * 填充基本信息
	 * 
	 * @return
	 */
	private ProjectDataModel fillPdm() {

		pdm = new ProjectDataModel();

		// 设置文件名
		String fileName = new File(filePath).getName();
		// Cuts the last four characters, such as ".eqd": "proj.eqd" becomes "proj" before the
		// application's own extension is added.
		fileName = fileName.substring(0, fileName.length() - 4);

		fileName += FileExtension.FILE_EXTENSION;
		pdm.setFileName(fileName);

		pdm.setName("工程名称");// 设置工程名称，默认设置工程名称
		pdm.setCreateDate(new Date());
		pdm.setRuleFileName("福建(清单08)");
		pdm.setUnitCost(true);
		pdm.setCity(getCity());
		pdm.setCounty(getCounty());
		return pdm;
	}

	private String getCounty() {
		return cmbCounty.getText();
	}

	private String getCity() {
		return cmbCity.getText();
	}

	public boolean isPS() {
		return btnPS.getSelection();
	}
}
