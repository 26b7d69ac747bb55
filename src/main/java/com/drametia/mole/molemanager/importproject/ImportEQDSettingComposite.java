/*
 * Builds the settings panel for importing an EQD file. It has a read-only path field with a browse
 * button, linked city and county combos, and a checkbox for how reduced-efficiency quota
 * quantities are summarised. Browsing opens a file dialog, then checkFile validates the file's
 * format, version and optional password through EqdValidator and keeps the resulting ValidateInfo.
 * setDefaultXmArea reuses that result to preselect the city. City choices come from the system
 * option list, and each city selection refills the county combo. Callers read the results through
 * the combo getters, getValidateInfo and isLockRefQuotaQty.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.basic.resource.cursor.CursorManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.eqd.util.CheckEQDPasswordDialog;
import com.drametia.mole.eqd.util.EqdValidator;
import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * 导入设置界面
 * 
 * 
 */
public class ImportEQDSettingComposite extends HComposite {
	/**
	 * Version pair handed to ValidateInfo.canImport whenever a chosen file is checked.
	 */
	private static final String EVEVER = "V1.3.0F";
	private static final String FILEVER = "1.01.0007";

	/**
	 * 选择文件按钮
	 */
	private Button btnChoose;
	/**
	 * 文件路径
	 */
	private HText txtFilePath;

	/**
	 * 市下拉框
	 */
	private Combo cmbCity;
	/**
	 * 区县下拉框
	 */
	private Combo cmbCounty;

	/**
	 * 降效定额汇总方式
	 */
	private Button btnFallEffect;
	/**
	 * 文件选择对话框上次打开的路径
	 */
	private String pathOfDialog;

	/**
	 * eqd验证类
	 */
	private EqdValidator eqdValidator;
	/**
	 * eqd验证结果类
	 */
	private ValidateInfo validateInfo;
	private Label lblTips;
	/**
	 * Last path passed to setStrFilePath; it is stored even when the text field could not be
	 * updated.
	 */
	private String strFilePath;
	/**
	 * 地区信息列表
	 */
	private List<Option> areaList;

	public HText getTxtFilePath() {
		return txtFilePath;
	}

	public void setStrFilePath(String strFilePath) {
		// Both the text field and the path must exist before the path is shown and the area
		// default applied. The busy cursor is reset in finally even when setDefaultXmArea throws,
		// and any exception is only printed.
		if (txtFilePath != null && strFilePath != null) {
			try {
				// 开启等待游标
				CursorManager.setCursorBusy();
				txtFilePath.setText(strFilePath);
				setDefaultXmArea(strFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 关闭等待游标
				CursorManager.setCursorNull();
			}
		}
		this.strFilePath = strFilePath;
	}

	public Combo getCity() {
		return cmbCity;
	}

	public Combo getCounty() {
		return cmbCounty;
	}

	public ImportEQDSettingComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		setLayout(gridLayout);
		// The areas are built first because focusing btnChoose and filling the city combo both
		// need the widgets these calls create.
		createSelectFileArea(this);
		createSetCityArea(this);
		createFallEffectArea(this);
		lblTips = new HLabel(this, SWT.NONE);
		lblTips.setForeground(ResourceManager.getColor(0, 0, 255));
		btnChoose.setFocus();
		// strFilePath has not been assigned yet here, so this call skips the guarded block and
		// only stores null.
		setStrFilePath(strFilePath);
		initCmbCity();
	}

	/**
	 * 创建选择降效定额汇总方式区域
	 * 
	 * @param parent
	 */
	private void createFallEffectArea(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnFallEffect = new HButton(composite, SWT.CHECK);
		btnFallEffect.setText("设置降效定额汇总方式为【手动汇总】");
		// Checked by default, so isLockRefQuotaQty returns true unless the user clears it.
		btnFallEffect.setSelection(true);

		new HLabel(composite, SWT.NONE).setText("为防止导入时重算降效定额工程量引起导入后价格误差，建议设置为【手动汇总】");
	}

	/**
	 * 是否锁定定额工程量
	 * 
	 * @return true:锁定，false:未锁定
	 */
	public boolean isLockRefQuotaQty() {
		return this.btnFallEffect.getSelection();
	}

	/**
	 * 创建选择文件区域
	 * 
	 * @param parent
	 */
	private void createSelectFileArea(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblFile = new HLabel(composite, SWT.NONE);
		lblFile.setText("文 件 名:");
		lblFile.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// Read-only, so the path changes only through the browse button or setStrFilePath.
		txtFilePath = new HText(composite, SWT.BORDER | SWT.READ_ONLY);
		txtFilePath.setText("");
		txtFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFilePath.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);

		Label lblFlag1 = new HLabel(composite, SWT.NONE);
		lblFlag1.setText("*");
		lblFlag1.setForeground(ResourceManager.getColor(255, 0, 0));
		lblFlag1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		btnChoose = WidgetFactory.createButton(composite, "浏览...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String path = openSelectionDialog();
				// Null means a cancel or a rejected file, and empty means a blank path. Both leave
				// the current path untouched.
				if (path == null || path.length() <= 0) {
					return;
				}
				txtFilePath.setText(path);
				txtFilePath.setFocus();

				// 更新模板没有地区政策时的提示语句
				updateNoApplyPolicyTips();
			}
		});
	}

	/**
	 * 创建设置市的区域
	 * 
	 * @param parent
	 */
	private void createSetCityArea(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(5, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblArea = new HLabel(composite, SWT.NONE);
		lblArea.setText("地    区:");

		cmbCity = new Combo(composite, SWT.READ_ONLY);
		cmbCity.setVisibleItemCount(10);
		cmbCity.setLayoutData(new GridData(80, SWT.CENTER));
		
		cmbCounty = new Combo(composite, SWT.READ_ONLY);
		cmbCounty.setVisibleItemCount(10);
		cmbCounty.setLayoutData(new GridData(80, SWT.CENTER));

		Label lblFlag = new HLabel(composite, SWT.NONE);
		lblFlag.setText("*");
		lblFlag.setForeground(ResourceManager.getColor(255, 0, 0));
		lblFlag.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		HLabel lblNotice = new HLabel(composite, SWT.NONE);
		lblNotice.setText("注: 地区会影响价格调节基金默认费率");
		lblNotice.setForeground(ColorUtils.COLOR_BLUE);

	}
	
	/**
	 * 初始化市combo
	 */
	private void initCmbCity() {
		OptionList optionList = SystemOption.getOptionList("工程信息");
		if (optionList != null) {
			areaList = new ArrayList<Option>();
			// A null placeholder at index 0 mirrors the blank first combo item, so combo and list
			// indexes line up. For example, picking index 1 reads areaList.get(1), which is the
			// first city.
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
			// Starts on the blank entry, which has no counties.
			cmbCity.select(0);
		}
		cmbCity.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The blank entry maps to null, so choosing it only empties the county combo.
				Option o = areaList.get(cmbCity.getSelectionIndex());
				cmbCounty.removeAll();
				if (o == null || o.getOptionItemList() == null) {
					return;
				}
				for (OptionItem oi : o.getOptionItemList()) {
					cmbCounty.add(oi.getName());
				}
				// SWT select does not fire selection events, so the first county is selected and
				// its listeners are notified explicitly.
				cmbCounty.select(0);
				cmbCounty.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/**
	 * 判断是否是1.02模板版本
	 * 
	 * @param filever
	 * @return
	 */
	public boolean isXMVer(String filever) {
		// A plain prefix test on the version string: "1.02.5" matches, while "1.03" does not.
		return filever.startsWith("1.02");
	}

	/**
	 * 更新模板没有地区政策时的提示语句
	 */
	private void updateNoApplyPolicyTips() {

	}

	/**
	 * 打开文件选择对话框,返回选中的文件路径
	 */
	private String openSelectionDialog() {
		// Single-file open dialog, filtered to EQD files and starting in the folder used last
		// time.
		FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
		openDialog.setText("导入工程");
		// 过滤文件格式
		openDialog.setFilterNames(new String[] { FileExtension.getEQDFileFilterName() });
		openDialog.setFilterExtensions(new String[] { FileExtension.getEQDFileFilter() });
		// 打开上次的路径
		openDialog.setFilterPath(this.pathOfDialog);
		// 选中要导入的文件的路径
		String realPath = openDialog.open();
		// A null or empty result from open means nothing was chosen, and the remembered folder is
		// then left unchanged.
		if (StringUtil.isStringEmptyOrNull(realPath)) {
			return null;
		}
		// 记录本次打开的路径
		this.pathOfDialog = openDialog.getFilterPath();
		// A whitespace-only path returns an empty string, which the browse handler treats like a
		// cancel.
		if (realPath.trim().equals("")) {
			return "";
		}
		try {
			// 开启等待游标
			CursorManager.setCursorBusy();
			if (!checkFile(realPath)) {
				return null;
			}
			// checkFile has just stored validateInfo, so setDefaultXmArea reuses it instead of
			// validating the file again.
			setDefaultXmArea(realPath);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from validation or area setup is printed, and the path is rejected.
			return null;
		} finally {
			// 关闭等待游标
			CursorManager.setCursorNull();
		}
		return realPath;
	}

	private boolean checkFile(String realPath) {
		// Checks run in order: XML format, then version compatibility against the two constants,
		// then password. The first failure shows the validator's message and rejects the file.
		eqdValidator = new EqdValidator();
		validateInfo = eqdValidator.validateEqd(realPath);
		if (!validateInfo.isXML()) {
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}
		if (!validateInfo.canImport(FILEVER, EVEVER)) {
			DialogAssistant.openInfomation(validateInfo.getErrorMsg());
			return false;
		}
		// A file without a password is accepted without prompting.
		if (StringUtil.isStringEmptyOrNull(validateInfo.getPassword())) {
			return true;
		}
		// The password dialog is opened with a null parent. The file is accepted only if the
		// dialog reports a matching password.
		CheckEQDPasswordDialog dialog = new CheckEQDPasswordDialog(null, validateInfo.getPassword());
		dialog.open();
		return dialog.isMatching();
	}

	public ValidateInfo getValidateInfo() {
		return validateInfo;
	}

	private void setDefaultXmArea(String realPath) {
		// With no earlier validation and no path there is nothing to judge, so the city is left as
		// it is.
		if (validateInfo == null && StringUtil.isStringEmptyOrNull(realPath)) {
			return;
		}
		// Validation runs here only when no ValidateInfo is held yet; otherwise the result of the
		// last check is used.
		if (validateInfo == null) {
			eqdValidator = new EqdValidator();
			validateInfo = eqdValidator.validateEqd(realPath);
		}
		if (validateInfo.isXm()) {
			cmbCity.setText("厦门");
		} else {
			cmbCity.select(0);
		}
		// Firing Selection makes the city listener refill the county combo for the chosen city, or
		// empty it for the blank entry.
		cmbCity.notifyListeners(SWT.Selection, new Event());
	}

}
