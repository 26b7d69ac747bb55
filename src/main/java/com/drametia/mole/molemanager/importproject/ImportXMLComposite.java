/*
 * Extends the shared ImportComposite with two checkboxes placed right after the parent's
 * control-price controls. One asks to reapply the quota and starts checked; the other asks to
 * follow the tender policy file and starts unchecked. isApplyQuota and isImportZBPolicys read
 * their current state.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.basic.ui.widget.HButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * 导入XML公用文件
 *
 */
public class ImportXMLComposite extends ImportComposite {

	protected Button applyQuotaBtn;
	protected Button importPolicyBtn;

	public ImportXMLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
	}

	public ImportXMLComposite(Composite parent, String filePath, int style, boolean isSListingCalcType) {
		super(parent, filePath, style, isSListingCalcType);
	}

	@Override
	protected void createCtrlPriceButton(Composite cmpContainer) {
		// The parent's controls are created first, so the two new checkboxes follow them in the
		// container's layout.
		super.createCtrlPriceButton(cmpContainer);
		// 添加重套定额选项按钮
		applyQuotaBtn = new HButton(cmpContainer, SWT.CHECK);
		applyQuotaBtn.setText("重套定额");
		applyQuotaBtn.setSelection(true);
		// 是否执行导入招标政策文件
		importPolicyBtn = new HButton(cmpContainer, SWT.CHECK);
		importPolicyBtn.setText("按招标政策文件执行");
		importPolicyBtn.setSelection(false);
	}

	/**
	 * Returns false when the button was never created, for example in a subclass that overrides
	 * createCtrlPriceButton without calling this one. The same holds for isImportZBPolicys.
	 */
	public boolean isApplyQuota() {
		if (applyQuotaBtn != null && applyQuotaBtn.getSelection()) {
			return true;
		}
		return false;
	}

	public boolean isImportZBPolicys() {
		if (importPolicyBtn != null && importPolicyBtn.getSelection()) {
			return true;
		}
		return false;
	}
}
