/*
 * Option dialog that shows one check box for each export option the caller registered with config
 * before opening it. createDialogArea builds boxes in a fixed order, and each box starts from its
 * registered default. okPressed copies the state of every existing box into the dialog's
 * ConvertConfig, which getConfig returns afterwards. Options with no box are never written, so
 * they keep whatever value ConvertConfig starts with.
 */
package com.drametia.mole.trans.util;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExportConfigDialog extends CommonDialog
{
	public static final String CTRL_PRICE = "导出控制价";

	public static final String JG_EQUIP = "导出甲供设备";

	public static final String QUOTA = "导出定额";

	public static final String JG_MATE = "导出甲供材料";

	public static final String QT_NEW_FEES = "含其他项目费新增费用项";

	/**
	 * Shown in blue below the option group; the embedded newline splits it across two lines.
	 */
	public static final String TEXT = " 说明：分部子章节不会被导出，章节下的清单合并到分部\n 下导出";

	private ConvertConfig config = new ConvertConfig();
	/**
	 * Registration order does not set display order; createDialogArea places the boxes in its own
	 * fixed sequence.
	 */
	public Tuples<String, Boolean> states = Tuples.create();
	private Button exportQuotaButton;
	private Button exportCtrlPriceButton;
	private Button exportJGMaterialButton;
	private Button exportJGEquipButton;
	private Button exportUndesignFeeButton;
	private String text;

	public ExportConfigDialog(Shell parentShell, String title)
	{
		super(parentShell);
		this.text = title;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(text);
	}

	@Override
	protected void okPressed()
	{
		// Each button is null when its option was not registered, so these checks skip that option
		// instead of writing false.
		if (exportQuotaButton != null)
			config.setExportQuota(exportQuotaButton.getSelection());
		if (exportCtrlPriceButton != null)
			config.setExportCtrlPrice(exportCtrlPriceButton.getSelection());
		if (exportJGMaterialButton != null)
			config.setExportJGMate(exportJGMaterialButton.getSelection());
		if (exportJGEquipButton != null)
			config.setExportJGEquip(exportJGEquipButton.getSelection());
		if (exportUndesignFeeButton != null)
			config.setExportUndesignFee(exportUndesignFeeButton.getSelection());
		super.okPressed();
	}

	protected Point getInitialSize()
	{
		return new Point(360, 270);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite)super.createDialogArea(parent);

		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 10;
		fillLayout.marginHeight = 10;
		container.setLayout(fillLayout);

		Group group = new Group(container, SWT.NONE);
		// Two equal-width columns, so the registered boxes fill the grid row by row, left to
		// right.
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		group.setLayout(gridLayout);
		group.setText("导出设置");

		exportQuotaButton = createButton(group, QUOTA);
		exportJGMaterialButton = createButton(group, JG_MATE);
		exportJGEquipButton = createButton(group, JG_EQUIP);
		exportCtrlPriceButton = createButton(group, CTRL_PRICE);
		exportUndesignFeeButton = createButton(group, QT_NEW_FEES);
		
		// Placed on parent rather than on the margined container, so the note appears after the
		// option group, outside its margins.
		Label label = new Label(parent, SWT.NONE);
		label.setText(TEXT);
		label.setForeground(ColorUtils.COLOR_BLUE);

		container.pack();
		return container;
	}

	// Creates a check box only for fields registered through config(); otherwise returns null
	private Button createButton(Composite parent, String field)
	{
		Button button = null;
		// Every matching entry creates a new button, so a field registered twice gets two boxes.
		// Only the last box is returned, and only it is read on OK.
		for (Iterator iterator = states.iterator(); iterator.hasNext();)
		{
			Tuple<String, Boolean> state = (Tuple<String, Boolean>)iterator.next();
			if (StringUtil.sameStr(state.left(), field))
			{
				button = new Button(parent, SWT.CHECK);
				button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				button.setText(field);
				button.setSelection(state.right());
			}
		}
		return button;
	}

	public ConvertConfig getConfig()
	{
		return config;
	}

	public ExportConfigDialog config(String field, boolean defValue)
	{
		// Must be called before open, because the boxes are built from states when the dialog area
		// is created; returns this so calls can be chained.
		states.add(field, defValue);
		return this;
	}

}
