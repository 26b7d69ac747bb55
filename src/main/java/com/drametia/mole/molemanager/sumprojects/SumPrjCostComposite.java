/*
 * Displays a finished summary project in two panes: a survey grid where only the 工程名称 row is
 * editable, and a tree of Project, SubProject and UnitProject rows rendered by CostDataViewer.
 * setProject must be called with the summary project before either pane shows data. Editing the
 * name in the survey copies it into the project through updateProjectName and resets the tree
 * input so the new name appears there too. The toolbar either asks the ISumProjectAction to go
 * back to the first step, or opens PrintSumProjectDialog after temporarily making the summary
 * project the active project and PrintCons.costItem, then restores both once the dialog closes.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.survey.SurveyComposite;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SumPrjCostComposite extends HComposite {
	private HSimpleSashForm   sashForm;
	private SurveyComposite   cmpSumSurvey;
	private BaseGridComposite cmpSumCost;
	private Project           sumProject;
	private ISumProjectAction sumProjectAction;

	/**
	 * Names of the survey rows that stay editable in the otherwise read-only grid; passed to
	 * handleColumnViewerEditorWithRows.
	 */
	private static List<String> canEditRows = CollectionUtil.asList("工程名称");

	public SumPrjCostComposite(Composite parent, final ISumProjectAction sumProjectAction) {
		super(parent, SWT.NONE);

		this.sumProjectAction = sumProjectAction;

		setLayout(LayOutUtil.createFillGridLayout());

		sashForm = new HSimpleSashForm(this, 131328);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		HComposite cmpLeft = new HComposite(sashForm, SWT.NONE);
		GridLayout layout  = LayOutUtil.createFillGridLayout();
		cmpLeft.setLayout(layout);
		createInfoTitle(cmpLeft, "工程概况");
		// 工程概况
		cmpSumSurvey = new SurveyComposite(cmpLeft, "readOnlySurveyGridScheme.xml", false, SWT.NONE) {
			@Override
			protected void addGrid2CostAudit() {
				//不需要
			}

			@Override
			protected void handleColumnViewerEditor(ColumnGenerator generator) {
				handleColumnViewerEditorWithRows(generator, canEditRows);
			}

			@Override
			protected void afterSetValue() {
				// After a cell edit the survey grid is refocused, refreshed and expanded, then the
				// name is copied into the project before the tree is re-fed.
				super.getGridTreeViewer().getGrid().forceFocus();
				super.getGridTreeViewer().refresh();
				super.getGridTreeViewer().expandAll();

				updateProjectName();

				//此处需要同步更新工程结构的浏览区，因为工程名称被修改了
				cmpSumCost.setInput(CollectionUtil.createList(sumProject));
				cmpSumCost.getGridTreeViewer().expandAll();
			}
		};
		cmpSumSurvey.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 工程结构
		cmpSumCost = new BaseGridComposite(sashForm, "sumProjectCostGridScheme.xml", SWT.NONE) {
			public Control createTopPart(Composite parent) {
				return createInfoTitle(parent, "工程结构");
			}
		};
		// One viewer instance serves all three row types, each of which getFieldValue casts to
		// CostItem.
		CostDataViewer costDataViewer = new CostDataViewer();
		cmpSumCost.registDataViewer(costDataViewer, Project.class)
				  .registDataViewer(costDataViewer, SubProject.class)
				  .registDataViewer(costDataViewer, UnitProject.class);

		//定制contentProvider，显示层次结构
		cmpSumCost.setContentProvider(new CommonContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// A Project or SubProject with children yields those children as elements;
				// anything else, such as the one-element list set in setProject, is left to the
				// superclass.
				if ((input instanceof Project) || (input instanceof SubProject)) {
					CostItem costItem = (CostItem) input;
					if (costItem.hasChildren()) {
						return costItem.getChildren().toArray();
					}
				}
				return super.getElements(input);
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if ((parentElement instanceof Project) || (parentElement instanceof SubProject)) {
					CostItem costItem = (CostItem) parentElement;
					if (costItem.hasChildren()) {
						return costItem.getChildren().toArray();
					}
				}
				return super.getChildren(parentElement);
			}

			@Override
			public boolean hasChildren(Object element) {
				// Project and SubProject always report children so they get an expander even when
				// empty; getChildren then defers to the superclass for an empty one.
				if ((element instanceof Project) || (element instanceof SubProject)) {
					return true;
				}
				return super.hasChildren(element);
			}
		});

		// Relative weights of the survey pane (45) and the structure pane (55).
		sashForm.setWeights(new int[]{45, 55});

		createToolBar(this).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	}

	private Composite createToolBar(Composite parent) {
		HComposite cmpToolBar = new HComposite(parent, SWT.NONE);
		cmpToolBar.setLayout(new GridLayout(3, false));

		WidgetFactory.createButton(cmpToolBar, "返回重新汇总", "icons/上一个.png", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doReSumProject();
			}
		});
		WidgetFactory.createButton(cmpToolBar, "打印", "icons/打印s.png", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doPrint();
			}
		});
		return cmpToolBar;
	}

	protected void doReSumProject() {
		// With no action supplied, the re-sum button does nothing.
		if (sumProjectAction != null)
			sumProjectAction.goFirst();
	}

	//创建工程管理器，用于打印构建时数据传递
	protected void doPrint() {

		ProjectHelperManager instance = ProjectHelperManager.getInstance();

		// The id saved here is made active again after printing, so the previously active project
		// comes back.
		int preID = instance.getActiveProjectBrfID();

		//保存原来的打印对象，打印后还原
		Object oldPrintCons = PrintCons.costItem;

		// The summary project is wrapped in a new ProjectHelper whose data model points at a
		// temporary file path; registering it returns the id that stays active while the dialog is
		// open.
		ProjectDataModel pdm = createPdm();
		ProjectHelper    helper = new ProjectHelper(pdm);
		helper.setProject(sumProject);
		int curID = ProjectHelperManager.getInstance().addProjectHelper(helper);
		instance.setActiveProjectBrfID(curID);
		//将printCons中的costItem进行替换，打印时才能取到
		PrintCons.costItem = helper.getProject();

		PrintSumProjectDialog dialog = new PrintSumProjectDialog(getShell(), sumProject);
		// open() blocks until the dialog closes (JFace default), so the helper is removed, the
		// previous id restored and PrintCons.costItem put back only after printing is finished.
		dialog.open();

		instance.removeProjectHelper(pdm);
		instance.setActiveProjectBrfID(preID);

		PrintCons.costItem = oldPrintCons;
	}

	private ProjectDataModel createPdm() {
		ProjectDataModel pdm = new ProjectDataModel();

		//使用临时文件路径
		pdm.setPath(FileUtil.genTmpFile().getPath());
		return pdm;
	}

	//接收汇总工程
	public void setProject(Project sumProject) {
		this.sumProject = sumProject;
		// The field is stored even when null, but with null both panes keep whatever they showed
		// before.
		if (sumProject == null)
			return;

		cmpSumSurvey.setSurveyHolder(sumProject);
		cmpSumSurvey.setCostItem(sumProject);

		// The column 总造价(劳保费按企业核定) is shown only when CostQuotaUtil.isXMCostQuota returns true for
		// the project.
		cmpSumCost.setColumnVisible(CostQuotaUtil.isXMCostQuota(sumProject),"总造价(劳保费按企业核定)");
		// The input is a list holding just the project, so the project is the single root row and
		// its subprojects and units hang below it.
		cmpSumCost.setInput(CollectionUtil.createList(sumProject));
		cmpSumCost.getGridTreeViewer().expandAll();
	}

	/**
	 * Builds a heading row: the title label followed by a horizontal separator that fills the rest
	 * of the width; it is returned so createTopPart can use it.
	 */
	private Control createInfoTitle(Composite parent, String title) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpContainer.setLayout(new GridLayout(2, false));
		createLabel(cmpContainer, title);
		HLabel horLine = new HLabel(cmpContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
		horLine.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}

	/**
	 * 当汇总工程编辑名称时，保持名称的同步
	 */
	private void updateProjectName() {
		// If the project, its survey or its 工程名称 item is missing, the method returns and the name
		// stays unchanged.
		if (sumProject == null)
			return;
		Survey survey = sumProject.getSurvey();
		if (survey == null)
			return;
		SurveyItem surveyItem = survey.getItemByName("工程名称");
		if (surveyItem == null)
			return;
		try {
			// A NumberFormatException raised here is printed and the project keeps its old name.
			sumProject.setName(surveyItem.getValue());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
