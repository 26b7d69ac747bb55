/*
 * Shows the material price-fix entries of one named price-fix file in a grid and, on close, offers
 * to save edited fix rates as an XML file. The constructor loads the list for the project's cost
 * quota and, when asked to, copies rates from the project's own price-fix file. Grid edits go
 * through a data viewer that filters fix-rate input and sets isModify. close() runs checkFile,
 * which may ask for a file name, write the list, switch priceFixName to the saved file and add it
 * to the helper's cache. A false result keeps the dialog open.
 */
package com.drametia.mole.molemanager.ui.action.audit;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.shell.windowsexplorer.dialog.FileNameInputValidator;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MatePriceFixMessageDialog extends CommonDialog {

	private GridTreeViewer gridTreeViewer;
	private Grid grid;

	private String priceFixName;
	/**
	 * The grid's input list; rows are its elements, so grid edits land in these objects and the
	 * same list is written on save.
	 */
	private List<MatePriceFix> matePriceFixs;
	private Project project;
	/**
	 * Column scheme file read by ColumnPropertyPersistent to build the grid's columns.
	 */
	private static String COLUMNFILE = "matePriceFixGridScheme.xml";
	/**
	 * Set only by an accepted fix-rate edit; copying rates in initData does not set it, so copied
	 * rates alone never prompt a save.
	 */
	private boolean isModify;
	/**
	 * True only for the user edit file; it both greys the fixRate column and blocks its editor.
	 */
	private boolean canEdit;

	/**
	 * project must be non-null because its cost quota name is read here. The raw priceFixName is
	 * used for loading and for canEdit, while the stored name passes through getStringWetherNull.
	 */
	public MatePriceFixMessageDialog(Shell parentShell, String priceFixName, Project project, boolean init) {
		super(parentShell);
		this.priceFixName = StringUtil.getStringWetherNull(priceFixName);
		this.matePriceFixs = PriceFixFileHelper.readMatePriceFixList(project.getCostQuotaName(), priceFixName);
		this.project = project;
		this.canEdit = PriceFixFileHelper.USER_EDIT_FILE.equals(priceFixName);
		/** 初始化自定义的调差文件 */
		initData(init);
	}

	/**自定义文件的调差率取项目调差文件中同名材料的调差率*/
	private void initData(boolean init) {
		// Rates are copied only when init is true and this is the user edit file; otherwise the
		// loaded rates stay as read.
		if (!init) return;
		if (!PriceFixFileHelper.USER_EDIT_FILE.equals(this.priceFixName)) return;

		PriceFixFile priceFixFile = project.getPriceFixFile();
		if (this.matePriceFixs == null || priceFixFile == null) return;

		List<MatePriceFix> orignalFile = priceFixFile.getMatePriceFixList();
		if (CollectionUtil.isEmpty(orignalFile)) return;

		for (MatePriceFix matePriceFix : this.matePriceFixs) {
			// Matches by name with StringUtil.sameStr; if the project file holds several entries
			// with that name, findAny may return any of them.
			MatePriceFix orignal = orignalFile.stream().filter(fix -> StringUtil.sameStr(matePriceFix.getName(), fix.getName()))
					.findAny().orElse(null);
			if(orignal == null){
				// Entries with no same-named material in the project file keep their loaded rate.
				continue;
			}
			// Changes the loaded objects in place, before the grid is built, so the grid shows the
			// copied rates.
			matePriceFix.setFixRate(orignal.getFixRate());
		}
	}

	public List<MatePriceFix> getMatePriceFixs() {
		return this.matePriceFixs;
	}

	public void setMatePriceFixs(List<MatePriceFix> matePriceFixs) {
		this.matePriceFixs = matePriceFixs;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
        GridData gdData = new GridData(GridData.FILL_BOTH);
        // Fixed height hint of 500 for the grid inside the fill-both layout.
        gdData.heightHint = 500;
        grid.setLayoutData(gdData);
        grid.setRowHeaderVisible(true);
        grid.setHeaderVisible(true);
        grid.setSelectionEnabled(true);
        grid.setLinesVisible(true);
        // Columns and the fixRate editor are set up first; the list is then given as input through
        // CommonContentProvider.
        generateGridTreeViewer();
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        gridTreeViewer.setInput(matePriceFixs);
		return container;
	}
	
	private void generateGridTreeViewer(){
        ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPropertyPersistent.readScheme(COLUMNFILE);//读取外部存储的字段容器
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        columnGenerator.registDataViewer(MatePriceFix.class, new EasyDataViewer() {
        	
        	@Override
        	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        		// Only fixRate on a MatePriceFix is filtered; every other field or object goes
        		// straight to the default setter.
        		if (obj instanceof MatePriceFix) {
        			MatePriceFix matePriceFix = (MatePriceFix) obj;
    				if ("fixRate".equals(fieldName)) {
    	        		String str = String.valueOf(element);
    	        		// Empty or non-numeric input, e.g. "abc", returns NONE: the rate is
    	        		// unchanged and isModify stays as it was.
    	        		if (StringUtil.isStringEmptyOrNull(str)) {
    	        			return RefreshType.NONE;
    	        		} else if (!NumberUtil.isDouble(str)) {
    	        			return RefreshType.NONE;
    	        		}
    	        		Double newValue = Double.valueOf(String.valueOf(element));
    	        		// Compares the unrounded input with the current rate, so re-entering the
    	        		// same value returns NONE and does not mark the dialog modified.
    	        		if (newValue.doubleValue() == matePriceFix.getFixRate()) return RefreshType.NONE;
    	        		// The value passes through FuncMath.roundFloatTo with 3 before it is
    	        		// stored.
    	        		newValue = FuncMath.roundFloatTo(newValue, 3);
						AbstractDataViewer.RefreshType refreshType = super.setFieldValue(obj, fieldName, newValue);
						isModify = true;
    	        		return refreshType;
    				}
    			}
        		return super.setFieldValue(obj, fieldName, element);
        	};
        	
        });
        columnGenerator.generateColumns();
        // Must follow generateColumns, because configViewer looks up the fixRate column that
        // generateColumns created.
        configViewer(columnGenerator);
	}
	
	private void configViewer(ColumnGenerator columnGenerator) {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("fixRate");
		// If the scheme has no fixRate column, the default label and editing support stay in
		// place.
		if (gridViewerColumn == null || gridViewerColumn.getColumn() == null) return;
		gridViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("fixRate", columnGenerator.getDataViewers()){
			@Override
			public Color getBackground(Object element) {
				// A read-only file shows the whole column in the grid's non-editable background
				// colour.
				if (!canEdit) return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
				return super.getBackground(element);
			};
		});
		gridViewerColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "fixRate", columnGenerator.getDataViewers()){
			@Override
			public boolean canEdit(Object element) {
				return canEdit;
			};
		}); 
	}


	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is made; both it and closing the window end in close(), where unsaved
		// edits are handled.
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(400, 500);
	}

	/**
	 * 窗体配置
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(new StringBuilder("下浮率文件:").append(this.priceFixName).toString());
	}

	/**
	 * 关闭前对自定义文件判断是否需要保存
	 */
	@Override
	public boolean close() {
		// A false result from checkFile aborts the close and keeps the dialog open.
		if (!checkFile()) return false;
		return super.close();
	}
	
	private boolean checkFile() {	
		if (!isModify) return true;
		// If the user declines, the dialog closes without writing a file.
		if (!DialogAssistant.openConfirm(String.format("【%s】有未保存的修改内容，需要保存吗?", priceFixName))) return true;
		
		String filePath = this.getSaveFilePath();
		// An empty path, e.g. a cancelled name prompt, keeps the dialog open so the user can
		// choose again.
		if (StringUtil.isEmpty(filePath)) return false;
		/** 保存并更新缓存 */
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(new Class[] { MatePriceFix.class });
		try {
			// Writes the whole list to the chosen path, marked for MatePriceFix by autoMark.
			ca.saveToXML(this.matePriceFixs, filePath);
		} catch (IOException e) {
			// On a write failure the user is told and the dialog stays open.
			this.openInformation("保存失败!");
			return false;
		}
		// After a save, getPriceFixName returns the saved file's name rather than the name the
		// dialog was opened with.
		priceFixName = FileUtil.getTrueFileName(filePath);
		/** 添加到缓存 */
		PriceFixFileHelper.addCache(getFormatName(priceFixName), false);
		return true;
	}
	
	private String getFormatName(String priceFixName) {
		// String.valueOf turns a null cost quota name into the text "null" rather than failing.
		String fullName = new StringBuilder(String.valueOf(this.project.getCostQuotaName())).append(PriceFixFileHelper.SPILT_CHAR)
				.append(priceFixName).toString();
		return fullName;
	}
	
	/**
	 * 获取新文件的保存路径
	 * @return
	 */
	private String getSaveFilePath() {
		String userPriceFixFilePath = SystemPathInfo.getUserPriceFixFilePath();
		// Saving the user edit file asks for a new name, with "新建_自定义" as the default, checked by
		// FileNameInputValidator against the extension and the names from readPriceFixNameList.
		// Any other file is rewritten at the user price-fix path under its current name.
		if (PriceFixFileHelper.USER_EDIT_FILE.equals(priceFixName)) {
			List<String> names = PriceFixFileHelper.readPriceFixNameList(this.project, true);
			InputDialog dialog = new InputDialog(ShellUtils.getActiveShell(), "文件保存", "请输入文件名", "新建_自定义", new FileNameInputValidator(userPriceFixFilePath, FileExtension.PRICE_FIX_FILE, names));
			// Returns null when the prompt is cancelled, which checkFile treats as "do not close".
			if (dialog.open() != Window.OK) return null;
			return new StringBuilder(String.valueOf(userPriceFixFilePath)).append(File.separator).append(dialog.getValue())
					.append(FileExtension.PRICE_FIX_FILE).toString();
		} else {
			// Path is the user price-fix folder, a separator, the name, then the price-fix
			// extension.
			String filePath = new StringBuilder(String.valueOf(userPriceFixFilePath)).append(File.separator).append(this.priceFixName)
					.append(FileExtension.PRICE_FIX_FILE).toString();
			return filePath;
		}
	}

	public String getPriceFixName() {
		return priceFixName;
	}

}
