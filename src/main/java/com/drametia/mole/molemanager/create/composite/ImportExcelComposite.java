/*
 * Builds the Excel import panel: the constructor or setFilePath reads the workbook, isXMExcel
 * checks its sheet names for the "(厦门)" marker, and initData uses that flag and isDrametia to
 * preset cost quota, cost type, bid label, city and project name. createCtrlPriceButton adds two
 * check boxes that isCaptionType and isCtrl read back. canComplete re-reads the file, runs the
 * inherited checks and stores the model from fillPdm, which fixes the calc type. isDrametia and
 * isXM must be set before initData runs.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.molemanager.util.ImportProjectExcelUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ImportExcelComposite extends ImportComposite {

	private Button btnCaptionType;
	private Button btnCtrl;
	/**
	 * Picks which of the two cost-type options setCostType selects; false until setDrametia or
	 * setFilePath sets it.
	 */
	private boolean isDrametia;
	/**
	 * True when any sheet name contains the marker; selects the XM17 quota instead of FJ17.
	 */
	private boolean isXM;
	/**
	 * Stays null when the constructor gets an empty path, so isXMExcel returns false.
	 */
	private Workbook book;

	public ImportExcelComposite(Composite parent, int style, String filePath) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		if (!StringUtil.isEmpty(filePath)) {
			book = ImportProjectExcelUtil.readExcel(filePath);
		}
		isXM = isXMExcel(book);
		// The constructor runs initData while isDrametia is still false, so the second cost-type
		// option is selected until setDrametia is called.
		initData(filePath);
	}

	private void initData(String filePath) {
		if (isXM) {
			autoLocateCostQuota(CostQuotaNameEnum.XM17.getName());
		} else {
			autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
		}
		setCostType();

		setBLZB("招标控制价");
		// Quota, cost type and bid label are set before this return, so the panel has defaults
		// even with no file.
		if (StringUtil.isEmpty(filePath))
			return;

		if (filePath.endsWith(".ZB")) {
			cmbCity.setText("厦门");
			// setText alone fires no listeners, so a Selection event is sent to run the city
			// combo's handlers.
			cmbCity.notifyListeners(SWT.Selection, new Event());
		}

		File file = new File(filePath);
		if (!file.exists())
			return;

		String name = file.getName();
		// Only the last extension is cut: "a.b.xls" gives "a.b", and a name with no dot is kept
		// whole.
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
			name = name.substring(0, pos);
		this.setPrjName(name);
		txtFileName.setText(name);
		// Selecting the text lets typing replace the suggested name.
		txtFileName.selectAll();
	}

	public void setDrametia(boolean isDrametia) {
		this.isDrametia = isDrametia;
		// Reapplied at once because initData last ran setCostType with the old value.
		setCostType();
	}

	/**
	 * 根据 isDrametia 设置取费专业选项
	 */
	private void setCostType() {
		if (isDrametia) {
			setCostTypeCombSelect("单位工程取费");
		} else {
			setCostTypeCombSelect("分部工程取费");
		}
	}

	/**
	 * 根据微软XLS文件的工作表名称，判断是否是厦门excel
	 * 
	 * @param book 微软XLS对象
	 * @return true/是厦门excel
	 */
	private boolean isXMExcel(Workbook book) {
		if (book == null) {
			return false;
		}
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		if (CollectionUtil.isEmpty(sheets)) {
			return false;
		}
		for (String sheet : sheets) {
			// A substring test, so any sheet name that merely contains the marker counts.
			if (sheet.contains("(厦门)")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the workbook and stores isDrametia before initData runs. initData chooses the cost quota
	 * from isXM, which depends on the workbook, and the cost type from isDrametia.
	 */
	public void setFilePath(String filePath, boolean isDrametia) {
		this.filePath = filePath;
		book = ImportProjectExcelUtil.readExcel(filePath);
		this.isDrametia = isDrametia;
		isXM = isXMExcel(book);
		initData(filePath);
	}

	@Override
	protected void createCtrlPriceButton(Composite comp) {
		btnCaptionType = new HButton(comp, SWT.CHECK);
		btnCaptionType.setText("只识别含[]多级章节");
		btnCaptionType.setSelection(true);
		btnCaptionType.setLayoutData(new GridData(1));
		btnCtrl = new HButton(comp, SWT.CHECK);
		btnCtrl.setText("导入控制价");
		btnCtrl.setSelection(true);
		btnCtrl.setLayoutData(new GridData(1));
	}

	/**
	 * 是否按含关键字[]识别多级章节
	 * 
	 * @return true/是
	 */
	public boolean isCaptionType() {
		return btnCaptionType.getSelection();
	}

	public boolean isCtrl() {
		return btnCtrl.getSelection();
	}

	/**
	 * 微软excel对象。
	 * 
	 * @return 微软excel对象
	 */
	public Workbook getBook() {
		return book;
	}

	@Override
	public boolean canComplete() {
		// Reads the file again rather than using the cached book; a null result blocks completion.
		Workbook book = ImportProjectExcelUtil.readExcelWithInfo(filePath);
		if (book == null) {
			return false;
		}
		// checkFxfee runs only when checkFileName passes.
		boolean result = checkFileName() && checkFxfee();
		if (result) {
			// Stored in the inherited pdm field, so later code sees this model.
			pdm = fillPdm();
			String msg = checkPrjInfoIntegrality(pdm);
			// A non-empty message from checkPrjInfoIntegrality is shown and completion is refused.
			if (msg.length() > 0) {
				DialogAssistant.openInfomation(msg);
				return false;
			}
		}
		return result;
	}

	@Override
	public ProjectDataModel fillPdm() {
		ProjectDataModel pdm = super.fillPdm();
		// Overrides whatever calc type the base fillPdm set.
		pdm.setCalcType("清单计价");
		return pdm;
	}

}
