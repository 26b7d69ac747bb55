/*
 * Modal dialog that lists project price files whose version differs from the local copy and lets
 * the user tick which ones overwrite the local files. The file map is handed to
 * OverrideMonGridComposite, which pre-checks the entries. On OK the checked files are copied into
 * checkFiles, and the dialog refuses to close while the selection is empty. Links on the left of
 * the button bar check or uncheck every row, and the caller reads getCheckFiles after the dialog
 * closes.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 信息价 覆盖对话框
 */
public class MonOverrideDialog extends CommonDialog
{
	/**
	 * 文件及其是否为工程中较新版本
	 */
	private Map<File, Boolean> fileMap;
	/**
	 * 要覆盖的文件
	 */
	private List<File> checkFiles = new ArrayList<File>();

	/**
	 * 记住
	 */
	private HButton remeberBtn;

	/**
	 * 信息价 内容区
	 */
	private OverrideMonGridComposite overrideMonGridComposite;

	/**
	 * The map is only stored here. It is first read when the dialog area is built.
	 */
	public MonOverrideDialog(Shell parentShell,Map<File, Boolean> fileMap)
	{
		super(parentShell);
		this.fileMap = fileMap;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// overrideMonGridComposite is assigned in this method, so okPressed and selectAll depend
		// on the dialog area having been created.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().extendedMargins(20, 20, 10, 5).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		//添加提示说明
		WidgetFactory.createHLabel(composite, "以下信息价文件与本地文件版本不一致，是否覆盖本地文件?\n", SWT.NONE);
		//添加信息价 覆盖内容
		overrideMonGridComposite = new OverrideMonGridComposite(composite, fileMap);
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("信息价覆盖"); // 设置标题
	}

	@Override
	protected void okPressed()
	{
		// When the selection is empty, the prompt is shown and returning before super.okPressed
		// keeps the dialog open, so OK only completes with at least one file chosen.
		checkFiles = overrideMonGridComposite.getCheckFiles();
		if (CollectionUtil.isEmpty(checkFiles))
		{
			DialogAssistant.openInfomation("请选择需要覆盖的文件!");
			return;
		}

		super.okPressed();
	}

	@Override
	protected Point getInitialSize()
	{
		// Fixed starting size, 570 wide by 400 high.
		return new Point(570, 400);
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		return createCustomButtonBar(parent);
	}

	@Override
	protected Composite createLeftCustomButtonBar(Composite parent)
	{
		Composite composite = super.createLeftCustomButtonBar(parent);
		GridDataFactory.fillDefaults().grab(true, false).indent(5, 0).applyTo(composite);

		GridLayout layout = (GridLayout) composite.getLayout();

		// Each link first widens the existing grid by one column, so it lands in its own cell on
		// the same row instead of wrapping to a new one.
		layout.numColumns++;
		HLink selectAll = new HLink(composite, SWT.NONE);
		selectAll.setText("<a>全选</a>");
		selectAll.addListener(SWT.Selection, e -> selectAll(true));
		
		layout.numColumns++;
		HLink unSelectAll = new HLink(composite, SWT.NONE);
		unSelectAll.setText("<a>全不选</a>");
		unSelectAll.addListener(SWT.Selection, e -> selectAll(false));
		
		return composite;
	}
	
	
	private void selectAll(boolean select)
	{
		// Only the check state changes. checkFiles is refreshed from it in okPressed.
		overrideMonGridComposite.getTreeViewer().setAllChecked(select);
	}
	
	public List<File> getCheckFiles()
	{
		// Stays the initial empty list unless OK succeeded.
		return checkFiles;
	}
}
