/*
 * Builds a two-pane panel for summing project files: the upper grid edits the items of a template
 * survey read from survey.xml, and the lower grid lists the project files chosen for summing. A
 * toolbar below the panes adds, deletes, reorders and sums the files. The lower grid shows
 * sumProjectFiles itself, so add, delete and move change that list in place and then refresh the
 * grid through setInput or GridUtil.refreshGrid. Summing hands the list, in its current order, to
 * SumProjectBuilder and copies the non-empty template values onto the summed project's survey. It
 * then passes the result to the ISumProjectAction, if one is set.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.util.tableviewer.EditingSupportAdapter;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class SumPrjFilesComposite extends HComposite{
	/**
	 * Set by each doSumProjects call that gets past the empty-list check; it is null when the
	 * builder returns no project.
	 */
	private Project sumProject;
	private BaseGridComposite cmpSumprj;
	private BaseGridComposite cmpPrjFiles;
	/**
	 * Ordered files to sum. The lower grid's input is this same list instance, and its order
	 * decides which file's project becomes the base of the sum.
	 */
	private List<File> sumProjectFiles = new ArrayList<File>();
	/**
	 * Read once in the constructor. The upper grid edits its items in place, and
	 * setSumSurvey2Project later copies their values onto each summed project.
	 */
	private Survey sumPrjSurvey;
	private ISumProjectAction sumPrjAction;

	public SumPrjFilesComposite(Composite parent,ISumProjectAction sumPrjAction) {
		super(parent, SWT.NONE);
		this.sumPrjAction = sumPrjAction;
		setLayout(LayOutUtil.createFillGridLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.VERTICAL|SWT.DOWN);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Upper pane, 40 percent of the sash by the weights set below, showing the template survey
		// items in the layout of the named grid scheme.
		cmpSumprj = new BaseGridComposite(sashForm, "sumProjectsurveyGridScheme.xml",SWT.NONE){
			public Control createTopPart(Composite parent) {
				 HComposite cmpContainer = new HComposite(parent, SWT.NONE);
				 cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				 cmpContainer.setLayout(new GridLayout(2,false));
				 createLabel(cmpContainer,"项目信息");
				 new HLabel(cmpContainer, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				 return cmpContainer;
			}
			public void createGridPart(Composite parent){
				super.createGridPart(parent);
				Map<String, GridViewerColumn> viewerColumnMap = columnGenerator.getColumnViewers();
				GridViewerColumn contenViewerColumn = viewerColumnMap.get("value");
				// Replaces editing on the value column: every item can be edited, date items get a
				// date picker, and the grid is refreshed after each change.
				contenViewerColumn.setEditingSupport(new EditingSupportAdapter(gridTreeViewer,grid) {
					protected CellEditor getCellEditor(Object element) {
						SurveyItem item = (SurveyItem) element;
						SurveyItem.ClassType type = item.getClassType();
						if(type == SurveyItem.ClassType.DATE){
							return getDatePickerCellEditor();
						}
						return super.getCellEditor(element);
					}
					protected void setValue(Object element, Object value) {
						SurveyItem sItem = (SurveyItem) element;
						// The item named 编制日期 is set through SurveyItem.setValue, whose parse
						// exceptions are caught here so a bad entry does not escape the editor.
						// All other items go through the EasyDataViewer registered below.
						if(StringUtil.sameStr("编制日期", sItem.getName())){
							try {
								sItem.setValue((String)value);
							} catch (NumberFormatException e) {
							} catch (ParseException e) {
							}
						}else{
							columnGenerator.getDataViewer(SurveyItem.class).setFieldValue(element, "value", value);
						}
						getViewer().refresh();
					};
					@Override
					protected Object getValue(Object element) {
						SurveyItem item = (SurveyItem) element;
						return item.getValue();
					}
					@Override
					protected boolean canEdit(Object element) {
						return true;
					}
				});
			}
		};
		// The setFieldValue call in the editor above looks this viewer up by SurveyItem.class.
		cmpSumprj.registDataViewer(new EasyDataViewer(), SurveyItem.class);

		// Lower pane holding the project file list; the Delete key runs the same removal as the
		// delete button.
		cmpPrjFiles = new BaseGridComposite(sashForm, "ProjectFileGridScheme.xml",SWT.NONE){
			public Control createTopPart(Composite parent) {
				 HComposite cmpContainer = new HComposite(parent, SWT.NONE);
				 cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				 cmpContainer.setLayout(new GridLayout(2,false));
				 createLabel(cmpContainer,"工程文件列表");
				 new HLabel(cmpContainer, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				 return cmpContainer;
			}
			protected void registerGridEvent(){
				grid.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.DEL) {
							doDelProjectFile();
						}
					}
				});
			}
			/**
			 * 功能描述: 显示列表，输入未变时刷新并保持焦点单元格
			 * 
			 */
			public void setInput(Object data){
				// The same list instance means add, delete or move changed its contents, so the
				// grid is refreshed in place and the old focus cell is restored, with the row
				// clamped to the last row. E.g. focus on row 4 of 5 and two rows deleted: 3 rows
				// remain, so row 2 is selected in the same column.
				if(gridTreeViewer.getInput() == data){
					Point focusCell = grid.getFocusCell();
					GridUtil.refreshGrid(gridTreeViewer);
					if(grid.getItemCount()>0 && focusCell !=null){
						if(focusCell.x>=0 && focusCell.y>=0){
							if(focusCell.y >= grid.getItemCount()){ //行最大
								focusCell.y = grid.getItemCount()-1;
							}
							GridUtil.selectGridItem(gridTreeViewer, focusCell.y, focusCell.x);
						}
					}
				}else{
					// A different object replaces the viewer input the normal way.
					super.setInput(data);
				}
			}
		};		
		cmpPrjFiles.registDataViewer(new FileDataView(),File.class);
		
		sashForm.setWeights(new int[]{40,60});
		Composite toolBar = createToolBar(this);
		toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// Must run before the next line, since the survey's items become the upper grid input and
		// later the source for setSumSurvey2Project.
		sumPrjSurvey = readPrjSurvey();
		cmpSumprj.setInput(sumPrjSurvey.getSurveyItems());
	}
	 
	/**
	 * Five buttons in one row (add, delete, move up, move down, sum), matching the five columns of
	 * the layout.
	 */
	private Composite createToolBar(Composite parent){
		HComposite cmpToolBar = new HComposite(parent, SWT.NONE);
		cmpToolBar.setLayout(new GridLayout(5,false));
		WidgetFactory.createButton(cmpToolBar, "增加工程", "icons/添加.png", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doAddProjectFile();
			}
		});
		WidgetFactory.createButton(cmpToolBar, "删除工程", "icons/delete.gif", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doDelProjectFile();
			}
		});
		WidgetFactory.createButton(cmpToolBar, "上　移　", "icons/上移.png",moveUpPrjListener());
		WidgetFactory.createButton(cmpToolBar, "下　移　", "icons/下移.png",moveDownPrjListener());
		WidgetFactory.createButton(cmpToolBar, "汇总工程", "icons/归档.png", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doSumProjects();
			}
		});
		
		return cmpToolBar;
	}
	private SelectionListener moveUpPrjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(true);
				super.widgetSelected(e);
			}
		};
	}

	private SelectionListener moveDownPrjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(false);
				super.widgetSelected(e);
			}
		};
	}
	
	/**
	 * Moves the focused file one place in sumProjectFiles and keeps it selected in the column that
	 * had focus, or column 0 if none. After the refresh the row is found again by its data, since
	 * its index changed. Nothing happens when no row has focus or its data is not a File.
	 */
	protected void doMove(boolean isUp) {
		Grid grid = cmpPrjFiles.getGrid();
		GridTreeViewer gridTreeViewer = cmpPrjFiles.getGridTreeViewer();
		File targetSProjectFile = getSelectItem(grid);
		if (targetSProjectFile == null)
			return;
		int colIndex = 0;
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn);

		if (isUp) {
			moveUpPrjFile(targetSProjectFile, this.sumProjectFiles);
		} else {
			moveDownPrjFile(targetSProjectFile, this.sumProjectFiles);
		}
		GridUtil.refreshGrid(gridTreeViewer);
		grid.deselectAll();
		int rowIndex = 0;

		GridItem newGridItem = GridUtil.getItemByData(grid, targetSProjectFile);
		if (newGridItem == null)
			return;
		rowIndex = grid.indexOf(newGridItem);
		GridUtil.selectGridItem(gridTreeViewer, rowIndex, colIndex);
	}
	/**
	 * Swaps the file with the one after it; the last file stays where it is. E.g. [A,B,C], moving
	 * B: next is C, removing B gives [A,C], C is at 1, so B goes in at 2, giving [A,C,B].
	 */
	private void moveDownPrjFile(File targetSProjectFile, List<File> projectFiles) {
		if (CollectionUtil.isEmpty(projectFiles)) {
			return;
		}
		int index = projectFiles.indexOf(targetSProjectFile);
		if (index >= projectFiles.size() - 1) { // 已经是最后一个了。
			return;
		}
		File next = projectFiles.get(index + 1);
		projectFiles.remove(targetSProjectFile);
		int targetPos = projectFiles.indexOf(next);
		projectFiles.add(targetPos + 1, targetSProjectFile);
	}
	/**
	 * Mirror of moveDownPrjFile. E.g. [A,B,C], moving C up: previous is B, removing C gives [A,B],
	 * B is at 1, so C goes in at 1, giving [A,C,B]. A file that is already first is left alone.
	 */
	private void moveUpPrjFile(File targetSProjectFile, List<File> projectFiles) {
		if (CollectionUtil.isEmpty(projectFiles)) {
			return;
		}
		int index = projectFiles.indexOf(targetSProjectFile);
		if (index < 1) {
			return;
		}
		File previous = projectFiles.get(index - 1);
		projectFiles.remove(targetSProjectFile);
		int targetPos = projectFiles.indexOf(previous);
		projectFiles.add(targetPos, targetSProjectFile);
	}
	/**
	 * Uses the focus item, not the selection, so a move acts on one row even when several rows are
	 * selected.
	 */
	private File getSelectItem(Grid grid) {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null)
			return null;
		Object grdData = gridItem.getData();
		if (grdData instanceof File) {
			return (File) grdData;
		}
		return null;
	}
	
	/**
	 * 功能描述: 增加项目文件函数，选择文件后重新显示到列表上
	 * 
	 */
	public void doAddProjectFile() {
		List<String> fileNames = new ArrayList<String>();
		// Fills fileNames with the picked names and returns their folder, or null when the dialog
		// was cancelled.
		String sourceDir = openOpenDialog("增加工程文件", fileNames);
		if(sourceDir  == null||CollectionUtil.isEmpty(fileNames)){
			return;
		}
		if (CollectionUtil.isEmpty(fileNames)) {
			return;
		}
		if(sumProjectFiles == null){
			sumProjectFiles = new ArrayList<File>();
			cmpPrjFiles.setInput(sumProjectFiles);
		}
		for(String fileName:fileNames){
			File file = new File(sourceDir, fileName);
			// A file is skipped when its path string equals one already listed, so picking the
			// same file twice keeps one row. New files are appended after the existing ones, in
			// the order of fileNames.
			if(sumProjectFiles !=null){//若原来的工程中已含有该工程则不添加
				boolean isLeave = false;
				String newPrjPath = file.getPath();
				for(File sProjectFile:sumProjectFiles){
					String oldFilePath = sProjectFile.getPath();
					if(StringUtil.sameStr(oldFilePath, newPrjPath)){
						isLeave = true;
						break;
					}
				}
				if(isLeave)
					continue;
				File sFile = new File(newPrjPath);
				sumProjectFiles.add(sFile);
			}
		}
		// The first call sets the list as the grid input. Later calls pass the same instance and
		// take the refresh branch that keeps the focus cell.
		cmpPrjFiles.setInput(sumProjectFiles);
	}

	/**
	 * Opens a multi-select dialog filtered to the first entry of FileExtension's filter lists.
	 * open() returns the first chosen path, whose parent is the folder that every name from
	 * getFileNames() belongs to. Null is returned on cancel or when no name comes back, and
	 * fileNames is then left untouched.
	 */
	private String openOpenDialog(String title, List<String> fileNames) {
		FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		openDialog.setText(title);
		String[] filterNames = new String[] { FileExtension.FILETER_NAMES.get(0)};
		String[] filterExts = new String[] { FileExtension.FILETER_EXTS.get(0) };
		openDialog.setFilterNames(filterNames);
		openDialog.setFilterExtensions(filterExts);
		openDialog.setOverwrite(true);
		String value = openDialog.open();
		if (StringUtil.isStringEmptyOrNull(value)) {
			return null;
		}
		String sourceDir = new File(value).getParent();
		if (StringUtil.isStringEmptyOrNull(sourceDir)) {
			return null;
		}
		String[] fullNames = openDialog.getFileNames();
		if (CollectionUtil.isEmpty(fullNames)) {
			return null;
		}
		for (String fileName : fullNames) {
			fileNames.add(fileName);
		}
		return sourceDir;
	}
	
	/**
	 * Removes every selected File row after a confirm; the same message is shown whether the list
	 * is empty or nothing is selected.
	 */
	public void doDelProjectFile(){
		if(CollectionUtil.isEmpty(sumProjectFiles)){
			DialogAssistant.openInfomation("请选择要删除的工程文件。");
			return;
		}
		List<File> selectItems = GridUtil.getSelectItems(cmpPrjFiles.getGrid(), File.class);
		if(CollectionUtil.isEmpty(selectItems)){
			DialogAssistant.openInfomation("请选择要删除的工程文件。");
			return;
		}
		if(!DialogAssistant.openConfirm("确定要删除选择的工程文件？")){
			return;
		}
		// remove uses File.equals, so each selected row removes the listed entry with the same
		// path.
		for(File selFile:selectItems){
			sumProjectFiles.remove(selFile);
		}
		cmpPrjFiles.setInput(sumProjectFiles);
	}
	
	/**
	 * Builds the summed project from the files in list order, then applies the template survey.
	 * The action is told only when a project was built.
	 */
	public void doSumProjects(){
		if(CollectionUtil.isEmpty(sumProjectFiles)){
			DialogAssistant.openInfomation("工程文件列表是空的，请增加工程后汇总工程。");
			return;
		}
		SumProjectBuilder sumProjectBuilder = new SumProjectBuilder();
		sumProject = sumProjectBuilder.assemblePrjInfo(sumProjectFiles);
		if(sumProject ==null){
			return;
		}
		setSumSurvey2Project();
		if(sumPrjAction!=null){
			sumPrjAction.afterSumProject(sumProject);
		}
	}
	/** 将模板的工程信息更新到汇总后的工程*/
	private void setSumSurvey2Project() {
		// Every item of the summed survey becomes read-only except 工程名称, which stays editable.
		Survey survey = sumProject.getSurvey();
		for(SurveyItem sItem:survey.getSurveyItems()){
			sItem.setReadOnly(true);
		}
		//工程名称修改为可以编辑。
		SurveyItem item = survey.getItemByName("工程名称");
		if(item !=null){
			item.setReadOnly(false);
		}
		boolean isName = false;
		// Copies each template item with a non-empty value onto the summed survey by name. 项目名称 is
		// stored as 工程名称, stays editable and also becomes the project name. Template items with no
		// match are added to the survey themselves and made editable.
		for(SurveyItem sItem:sumPrjSurvey.getSurveyItems()){
			String sName = sItem.getName();
			if(StringUtil.isStringEmptyOrNull(sItem.getValue()))
				continue;
			if(StringUtil.sameStr("项目名称",sName)){
				sName = "工程名称";
				isName = true;
			}
			SurveyItem findSItem = survey.getItemByName(sName);
			if(findSItem ==null){
				sItem.setReadOnly(false);
				survey.add(sItem);
			}else{
				try {
					findSItem.setValue(sItem.getValue());
					if(isName){
						findSItem.setReadOnly(false);
					}else{
						findSItem.setReadOnly(true);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(isName){
				sumProject.setName(sItem.getValue());
			}
			// Reset on each pass so that only the name item gets the editable and rename handling.
			isName = false;
		}
		// Recalculated once all copied values are in place.
		survey.calcSurvey();
	}

	private Survey readPrjSurvey() {
		// Plain string concatenation, so the path from SystemPathInfo must already end with a
		// separator.
		String surveyFilePath = SystemPathInfo.getSumPrjSurveyPath() + "survey.xml";
		return SurveyUtil.readSurvey(new File(surveyFilePath));
	}  
	public void setSumProjectAction(ISumProjectAction sumPrjAction) {
		this.sumPrjAction = sumPrjAction;
	}
	public Project getSumProject() {
		return sumProject;
	}

	public Survey getSumPrjSurvey() {
		return sumPrjSurvey;
	}

	public BaseGridComposite getCmpSumprj() {
		return cmpSumprj;
	}
	
}
