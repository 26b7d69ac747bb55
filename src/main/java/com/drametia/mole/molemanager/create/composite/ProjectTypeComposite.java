/*
 * A hidden-by-default panel with two radio buttons that choose how an Excel file is parsed; the
 * choice is kept in isDrametiaExcel, which starts true. Selections pass through the overridable
 * changeExcel hook. doChangeComposite shows the panel only for paths ending in an Excel extension
 * constant.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.molemanager.create.dialog.NewProjectWizard;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 * 工程创建的type的类型面板
 */
public class ProjectTypeComposite extends HComposite {
	private boolean isDrametiaExcel = true;
	private HComposite excelTypeComposite;

	public ProjectTypeComposite(Composite parent, int style) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().indent(55, 0).grab(true, false).applyTo(this);
		createTypeArea();
		this.setVisible(false);
	}

	private void createTypeArea() {
		excelTypeComposite = WidgetFactory.createHComposite(this, 0);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(excelTypeComposite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(excelTypeComposite);
		WidgetFactory.createRadioButton(excelTypeComposite, "导入星河Excel", doDrametiaExcel(true), true);
		WidgetFactory.createRadioButton(excelTypeComposite, "导入晨曦Excel", doDrametiaExcel(false));
	}

	/**
	 * Captures the flag for one radio: true for the first, false for the second. Routing through
	 * changeExcel lets an override also react.
	 */
	private SelectionListener doDrametiaExcel(final boolean isDrametia) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeExcel(isDrametia);
			}
		};
	}

	/**
	 * Hook overridden by the owning composite; overrides must call super to keep isDrametiaExcel in
	 * sync.
	 */
	protected void changeExcel(boolean isDrametia) {
		isDrametiaExcel = isDrametia;
	}

	/**
	 * The suffix test is case-sensitive here. ProjectCreateInfoComposite passes a lowercased path,
	 * or an empty string to hide the panel.
	 */
	public void doChangeComposite(String filePath) {
		if (!StringUtil.isEmpty(filePath)
				&& (filePath.endsWith(NewProjectWizard.EXCEL) || filePath.endsWith(NewProjectWizard.EXCELX))) {
			setVisible(true);
			layout();
		} else {
			setVisible(false);
			layout();
		}

	}

	public boolean isDrametiaExcel() {
		return isDrametiaExcel;
	}
}
