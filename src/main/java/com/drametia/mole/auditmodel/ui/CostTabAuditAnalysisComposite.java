/*
 * Grid view for the cost-table audit analysis, built from the costTabAuditAnalysisGridScheme.xml
 * scheme. Its top bar holds a blue caption and a right-aligned button, exposed through
 * getBtnAddParam so the owner can attach its action. Rows are AuditAnalysisModel objects rendered
 * by CostTabAuditAnalysisDataViewer, and only rows whose analysis item is a SpecListing can
 * expand. No bottom part is built.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CostTabAuditAnalysisComposite extends BaseGridComposite {
	
	private HButton btnAddParam;
	private static final String COSTAB_SHCEME = "costTabAuditAnalysisGridScheme.xml";
	
	public CostTabAuditAnalysisComposite(Composite parent) {
		super(parent, COSTAB_SHCEME, SWT.NONE);
	}

	@Override
	public Control createTopPart(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lable=new HLabel(composite,SWT.NONE);
		lable.setForeground(ColorUtils.COLOR_BLUE);	
		lable.setText("费用表核增核减分析");
		btnAddParam = new HButton(composite,SWT.NONE);
		btnAddParam.setText("自定义费用表变量");
		// SWT.RIGHT together with horizontal grab pushes the button to the far right of the
		// two-column bar.
		btnAddParam.setLayoutData(new GridData(SWT.RIGHT, -1, true, false));
		btnAddParam.setImage(ShareIcons.getIcons("添加.png"));
		return null;
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(AuditAnalysisModel.class, new CostTabAuditAnalysisDataViewer());
	}

	
	@Override
	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new ViewContentProvider(){

			@Override
			public boolean hasChildren(Object element) {
				// Elements are cast to AuditAnalysisModel. Any analysis item that is not a
				// SpecListing, a null one included, reports no children, whatever the base
				// provider would say.
				AuditAnalysisModel model = (AuditAnalysisModel)element;
				CostItem costItem = model.getAnalysisItem();
				if(costItem instanceof SpecListing)
					return super.hasChildren(element);
				
				return false;
			}
			
		});
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	public HButton getBtnAddParam() {
		return btnAddParam;
	}
	
}
