/*
 * Modal dialog that lists imported files clashing with existing ones, one
 * OverwriteCompositeTableRow per OverwriteModel in a CompositeTable. The row content provider
 * pushes models into the rows, and the row-focus departure listener pulls edits back, so the
 * models in overwriteFile are the state the dialog and its rows share. On OK, rename choices are
 * validated first. Renamed files are then checked against each other and against project files
 * already in their target folders; any collision sets collideAgainFlag, the rows are refreshed to
 * show the red marker, and the dialog stays open. Cancel sets the list to null, so
 * getOverwriteFile returns null afterwards.
 */
package com.drametia.mole.molemanager.filemanage.overwrite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.filemanage.overwrite.OverwriteModel.Operate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.nebula.widgets.compositetable.CompositeTable;
import org.eclipse.nebula.widgets.compositetable.IRowContentProvider;
import org.eclipse.nebula.widgets.compositetable.RowFocusAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * @Description:同名文件出现时的导入对话框
 *
 */
public class OverwriteDialog extends CommonDialog {

	/**
	 * 需要覆盖的数据信息
	 */
	private List<OverwriteModel> overwriteFile;

	/**
	 * Filled by setAllTargetFile with the folder plus file name of each project file found in the
	 * target folders.
	 */
	private List<String> allTargetFile = new ArrayList<String>();

	private CompositeTable table;

	public OverwriteDialog(Shell parentShell, List<OverwriteModel> overwriteFile) {
		super(parentShell);
		this.overwriteFile = overwriteFile;
	}

	/**
	 * 设置对话框标题
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入文件");
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		createMain(cmpContainer);
		return cmpContainer;
	}

	/**
	 * 页面初始化：提示文字与冲突文件列表
	 * 
	 * @param cmpContainer
	 */
	private void createMain(Composite cmpContainer) {
		cmpContainer.setLayout(new GridLayout(5, true));
		Label label = new Label(cmpContainer, SWT.NULL);
		label.setText("此工作区已存在以下名称的工程文件,请选择处理方式：");
		label.setLayoutData(siteGridData(GridData.FILL_HORIZONTAL, 5, 10, 10));
		createCompositeTable(cmpContainer);
	}

	/**
	 * 创建每行处理的组件
	 */
	private void createCompositeTable(Composite cmpContainer) {
		table = new CompositeTable(cmpContainer, SWT.BORDER);
		table.setLayoutData(siteGridData(GridData.FILL_BOTH, 5, 5, 10));
		// One row is counted per model; the row created below serves as the CompositeTable row
		// template that the table fills through the content provider.
		table.setNumRowsInCollection(overwriteFile.size());
		table.setRunTime(true);
		new OverwriteCompositeTableRow(table, SWT.NONE);
		table.addRowContentProvider(new IRowContentProvider() {
			@Override
			public void refresh(CompositeTable sender, int currentObjectOffset, Control rowControl) {
				OverwriteCompositeTableRow row = (OverwriteCompositeTableRow) rowControl;
				row.fillContent(overwriteFile.get(currentObjectOffset));
			}
		});

		// 移除焦点
		table.addRowFocusListener(new RowFocusAdapter() {
			@Override
			public void depart(CompositeTable sender, int currentObjectOffset, Control rowControl) {
				OverwriteCompositeTableRow row = (OverwriteCompositeTableRow) rowControl;
				row.getContent(overwriteFile.get(currentObjectOffset));
			}

		});

	}

	/**
	 * 设置布局
	 */
	private GridData siteGridData(int style, int horizontalSpan, int horizontalIndent, int verticalIndent) {
		GridData gd = new GridData(style);
		gd.horizontalSpan = horizontalSpan;
		gd.horizontalIndent = horizontalIndent;
		gd.verticalIndent = verticalIndent;
		return gd;
	}

	@Override
	protected void cancelPressed() {
		// Both fields are set to null so that a caller reading getOverwriteFile after cancel gets
		// null.
		overwriteFile = null;
		allTargetFile = null;
		super.cancelPressed();
	}

	@Override
	protected void okPressed() {
		// Names are validated before any collision check, and the check stops at the first bad
		// model; refreshAllRows then reruns fillContent, which focuses that model's box.
		if (!isRenameAndFileNameLegality()) {
			table.refreshAllRows();
			return;
		} else {
			// The order matters: collideWithRenameFile resets the flag on every model, and the
			// folder check afterwards only sets flags to true, so running them the other way round
			// would wipe out the folder results.
			collideWithRenameFile();
			collideWithWorkbenchFile();
			if (iscollide()) {
				if (table != null) {
					table.refreshAllRows();
				}
			} else {
				super.okPressed();
			}
		}
	}

	/**
	 * 工作区的文件路径
	 */
	private void setAllTargetFile() {
		if (CollectionUtil.isEmpty(overwriteFile)) {
			return;
		}
		// A set keeps each target folder once, so each directory is listed a single time even when
		// many models share it.
		Set<String> desPath = new HashSet<String>();
		desPath.add(overwriteFile.get(0).getTargetFolder());
		for (OverwriteModel model : overwriteFile) {
			if (!desPath.contains(model.getTargetFolder())) {
				desPath.add(model.getTargetFolder());
			}
		}
		Iterator<String> it = desPath.iterator();
		while (it.hasNext()) {
			String filePath = it.next();
			File f = new File(filePath);
			String[] allFilesName = f.list();
			for (int i = 0; i < allFilesName.length; i++) {
				if (allFilesName[i].endsWith(FileExtension.FILE_EXTENSION)) {
					// Paths are built as folder plus name with no separator, the same form
					// collideWithWorkbenchFile builds for comparison.
					allTargetFile.add(filePath + allFilesName[i]);
				}
			}
		}
	}

	/**
	 * 当处理方式为重命名时，检查新文件名问题，最终统一处理
	 */
	private boolean isRenameAndFileNameLegality() {
		// Every focus flag is cleared first, so after a failure only the offending model keeps its
		// flag set.
		for (OverwriteModel model : overwriteFile) {
			model.setFocusFlag(false);
			if (model.getOperate().equals(Operate.RENAME)) {
				// A rename is rejected when the name is empty, equals the box's tip text, or is
				// unchanged; for example old "a" with new "a" fails.
				if (StringUtil.isStringEmptyOrNull(model.getNewFileName())
						|| "请输入新文件名称".equals(model.getNewFileName())
						|| model.getOldFileName().equals(model.getNewFileName())) {
					DialogAssistant.openInfomation("请重命名文件。");
					model.setFocusFlag(true);
					return false;
				}
				if (!FileUtil.checkFileNameLegality(model.getNewFileName())) {
					DialogAssistant.openInfomation("文件名称包含非法字符\\/:*?\"<>|，请修改。");
					model.setFocusFlag(true);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 当覆盖与重复处理结束后，总体重复检查
	 * 
	 * @return true表示冲突，false表示无冲突
	 */
	private boolean iscollide() {
		for (OverwriteModel model : overwriteFile) {
			if (model.isCollideAgainFlag()) {
				DialogAssistant.openInfomation("重命名文件存在冲突。");
				return true;
			}
		}
		return false;
	}

	/**
	 * 新命名时重复检查
	 */
	private void collideWithRenameFile() {
		if (CollectionUtil.isEmpty(overwriteFile)) {
			return;
		}
		boolean conflict = false;
		// Pairs are compared only forward (j > i), so of two equal names in the same folder only
		// the earlier entry is flagged. For example, if models 0 and 2 are both renamed "x", model
		// 0 gets true and model 2 gets false.
		for (int i = 0; i < overwriteFile.size(); i++) {
			if (overwriteFile.get(i).getOperate().equals(Operate.RENAME)) {
				conflict = false;
				for (int j = i + 1; j < overwriteFile.size(); j++) {
					if (overwriteFile.get(j).getOperate().equals(Operate.RENAME)) {
						if (overwriteFile.get(i).getNewFileName().equals(overwriteFile.get(j).getNewFileName())
								&& overwriteFile.get(i).getTargetFolder().equals(overwriteFile.get(j).getTargetFolder())) {
							conflict = true;
							break;
						}
					}
				}
				overwriteFile.get(i).setCollideAgainFlag(conflict);
			} else {
				overwriteFile.get(i).setCollideAgainFlag(false);
			}
		}
	}

	/**
	 * 新命名时与工作区文件重复检查
	 */
	private void collideWithWorkbenchFile() {
		setAllTargetFile();// 得到目标目录下的所有工程文件
		if (CollectionUtil.isEmpty(allTargetFile)) {
			return;
		}
		if (CollectionUtil.isEmpty(overwriteFile)) {
			return;
		}
		int matchCount = 0;
		for (OverwriteModel model : overwriteFile) {
			if (!model.getOperate().equals(Operate.RENAME)) {
				continue;
			}
			matchCount = 0;
			for (String targetFile : allTargetFile) {
				// The candidate path is folder + new name + extension, which must equal one of the
				// listed paths exactly; the break means matchCount is only ever 0 or 1.
				String filePath = model.getTargetFolder() + model.getNewFileName() + FileExtension.FILE_EXTENSION;
				if (filePath.equals(targetFile.toString())) {
					matchCount++;
					break;// 此处一旦出现重复即可
				}
			}
			if (matchCount != 0) {
				model.setCollideAgainFlag(true);
			}
		}

	}

	public List<OverwriteModel> getOverwriteFile() {
		return overwriteFile;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed opening size of 600 by 350 pixels.
		return new Point(600, 350);
	}

}
