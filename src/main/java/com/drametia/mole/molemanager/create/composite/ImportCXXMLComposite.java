/*
 * Import panel for CXXML files built on ImportComposite: it fills its parent, preselects the FJ17
 * cost quota, hides the control-price import button, and takes the project name from an externally
 * supplied file path.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.mole.molemanager.importproject.ImportComposite;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;

/**
 * @Description: 导入CXXML
 */
public class ImportCXXMLComposite extends ImportComposite {

	/**
	 * @param parent
	 * @param filePath
	 * @param style
	 */
	public ImportCXXMLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);

		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);

		// 选择FJ17定额
		autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
	}

	@Override
	protected void createCtrlPriceButton(Composite cmpContainer) {
		super.createCtrlPriceButton(cmpContainer);
		btnImportCtrlPrice.setVisible(false);
	}

	/**
	 * 设置外部传进的文件路径
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		// The path is stored even when null or missing on disk; the name fields change only for an
		// existing file.
		this.filePath = filePath;
		if (filePath == null) {
			return;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		String name = file.getName();
		// Only the last extension is cut: "road.v2.xml" gives "road.v2", and a name with no dot
		// stays as it is.
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}

		setPrjName(name);
		txtFileName.setText(name);

		// Selecting all lets the user replace the suggested name by typing.
		txtFileName.selectAll();
	}
}
