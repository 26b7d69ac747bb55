/*
 * Builds the grid panel for listing increase and decrease analysis, passing the XML grid scheme
 * name to the base grid. The top part holds a blue title label and a right-aligned "custom listing
 * variable" button, which callers get through getBtnAddParam. Rows of AuditAnalysisModel are drawn
 * by ListingAuditAnalysisDataViewer, and the tree content provider makes every row a leaf when the
 * project uses quota pricing.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.cost.business.project.Project;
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

/**
 * 
 * 类描述：清单核增核减分析GridComposite,上面有一个“自定义清单变量”的按钮
 */
public class ListingAuditAnalysisComposite extends BaseGridComposite {

	private Project project;

	/**
	 * 自定义变量按钮
	 */
	private HButton btnAddParam;

	private final static String LISTING_SHCEME = "listingAuditAnalysisGridScheme.xml";

	public ListingAuditAnalysisComposite(Composite parent, Project project) {
		// project is set only after super returns; the content provider reads it only when
		// hasChildren runs, so it must be non-null by then.
		super(parent, LISTING_SHCEME, SWT.NONE);
		this.project = project;
	}

	@Override
	public Control createTopPart(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		// Two columns put the title label and the button on one row.
		gridLayout.numColumns = 2;
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lable = new HLabel(composite, SWT.NONE);
		lable.setForeground(ColorUtils.COLOR_BLUE);
		lable.setText("分部/措施清单核增核减分析");

		btnAddParam = new HButton(composite, SWT.NONE);
		btnAddParam.setText("自定义清单变量");
		// Right alignment with horizontal grab pushes the button to the right edge of the row.
		btnAddParam.setLayoutData(new GridData(SWT.RIGHT, -1, true, false));
		btnAddParam.setImage(ShareIcons.getIcons("添加.png"));

		return null;
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(AuditAnalysisModel.class,
				new ListingAuditAnalysisDataViewer());
	}

	@Override
	public void setContentProvider() {
		// 定额计价时不展开子节点
		gridTreeViewer.setContentProvider(new ViewContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				// Under quota pricing every row reports no children, so nothing can be expanded.
				if (project.isQuotaPricingType()) {
					return false;
				} else {
					return super.hasChildren(element);
				}
			}
		});
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/**
	 * The button is created in createTopPart, so this returns null until that method has run.
	 */
	public HButton getBtnAddParam() {
		return btnAddParam;
	}
}
