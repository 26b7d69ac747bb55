/*
 * Import form for .sl files that extends ImportComposite. Ahead of the inherited fee fields it
 * adds a quota-library combo, and after them it adds a blue notice label and a three-column row of
 * check boxes for auto-listing, automatic quota application and automatic concrete conversion. The
 * public getters read those widgets, so they are valid only once createFxFee has built them.
 * Subclasses can replace the notice through getText.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ImportSLComposite extends ImportComposite {
	/**
	 * Set only in createFxFee; isAutoQuotaApply dereferences it.
	 */
	private Button btnGenQuotaContent;
	private Button btnAutoConcreteAdj;
	/**
	 * Quota-library selector whose selected item getSpecialQuotaDBSpec turns into a database code.
	 */
	private QuotaDBComposite quotaDBComposite;
	

	public ImportSLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
	}

	private void createNotifyPart(Composite parent, int colSpan) {
		// The label spans colSpan columns of the parent grid and takes its text from getText, so
		// an override changes the notice.
		Label despLabel = new HLabel(parent, SWT.NONE);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		despLabel.setText(getText());

		despLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, colSpan, 1));
	}

	protected String getText() {
		return "如果定额库中没有该定额，则识别为补充定额。\r\n"
				+ "如果示例算量文件中包含未购买专业定额，\n" + "未购买专业定额超过20条后将识别为补充定额。";
	}

	@Override
	protected void createFxFee(Group grpMain) {
		createLabel(grpMain, "类1-1定额库");
		// The anonymous subclass ignores selection changes, and its isFilter returns false for
		// every specialty.
		quotaDBComposite = new QuotaDBComposite(grpMain, SWT.NONE) {
			public void doSelectionChange() {
			}

			public boolean isFilter(AvailableQuotaSpecialty spc, boolean is17CostQuota) {
				return false;
			}
		}; // 定额组合控件
		
		GridData gdDB = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		quotaDBComposite.setLayoutData(gdDB);
		// Lists every quota specification and preselects one named entry.
		quotaDBComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());
		quotaDBComposite.selectItem("安装2002");
		
		// Called after the quota row so the library selector appears first in the group, since
		// grid children are placed in creation order.
		super.createFxFee(grpMain);
		
		createNotifyPart(grpMain, 2);
		Composite cmpContainer = new HComposite(grpMain, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Three columns, one for each check box added below.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmpContainer.setLayout(gridLayout);
		
		// Assigns the inherited field, so the base form's auto-listing reading comes from this
		// row.
		btnAutoListingCode = createAutoListingButton(cmpContainer); // 自动编码
		btnGenQuotaContent = createAuotoGenConctent(cmpContainer);
		// Starts checked; its listener does nothing, so only the selection state matters.
		btnAutoConcreteAdj = WidgetFactory.createCheckButton(cmpContainer, "自动砼换算", true,  // 自动砼换算
				new SelectionAdapter() {
		});
	}

	protected Composite createCheckBar(Group grpMain) {
		// This form has no check bar.
		return null;
	}



	private Button createAuotoGenConctent(Composite parent) {
		Button btn = new HButton(parent, SWT.CHECK);
		btn.setText("自动套定额");
		// Checked by default, so automatic quota application is on unless the user clears it.
		btn.setSelection(true);
		return btn;
	}

	public boolean isAutoQuotaApply() {
		return btnGenQuotaContent.getSelection();
	}

	public boolean isAutoConcreteAdjust() {
		return btnAutoConcreteAdj.getSelection();
	}
	
	public String getSpecialQuotaDBSpec(){
		// Maps the selected combo entry to its quota database code through QuotaDefSingleton.
		return QuotaDefSingleton.getQuotaDBCode(quotaDBComposite.getSelect());
	}
}
