/*
 * Checkbox tree that shows the file map as three columns: a checkbox-only column, the file name,
 * and which copy is newer. The constructor builds the viewer before initData sets the map's key
 * set as input and checks each row whose map value is true. The description column's label
 * provider reads the same map. getCheckFiles turns the checked elements back into a File list for
 * the dialog.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 信息价 选择编辑区
 */
public class OverrideMonGridComposite extends HComposite
{
	/**
	 * true means the project's copy is the newer one. Both the initial check state and the
	 * description text read this value.
	 */
	private Map<File, Boolean> fileMap;

	private CheckboxTreeViewer treeViewer;
	
	/**
	 * 构造器
	 * 
	 * @param parent
	 * @param fileMap 文件及其是否为工程中较新版本
	 */
	public OverrideMonGridComposite(Composite parent,Map<File, Boolean> fileMap)
	{
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);

		this.fileMap = fileMap;
		
		// The viewer must exist before initData sets its input and walks its items.
		createContentArea(this);
		initData();
	}

	private void initData()
	{
		// An empty map leaves the tree without input.
		if (CollectionUtil.isMapEmpty(fileMap))
			return;
		//初始化数据
		Set<File> files = fileMap.keySet();
		treeViewer.setInput(files);
		//初始化选择状态
		initCheck(fileMap);
	}

	//初始化是否选择状态
	private void initCheck(Map<File, Boolean> fileMap)
	{
		Tree tree = treeViewer.getTree();
		// getItems returns only top-level items, and the flat set of files gives exactly those
		// rows.
		TreeItem[] items = tree.getItems();
		if(CollectionUtil.isEmpty(items))
			return;
		for (TreeItem treeItem : items)
		{
			Object data = treeItem.getData();
			if(data!=null && data instanceof File){
				File file = (File)data;
				Boolean isNew = fileMap.get(file);
				// Files newer in the project start checked and local-newer ones start unchecked.
				// The Boolean is auto-unboxed here.
				treeItem.setChecked(isNew);
			}
		}
	}

	/**
	 * 创建内容区
	 * 
	 * @param parent
	 */
	private void createContentArea(HComposite parent)
	{
		//以树状形式展示
		treeViewer = new CheckboxTreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		CommonContentProvider contentProvider = new CommonContentProvider();
		treeViewer.setContentProvider(contentProvider);

		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
		
		//是否覆盖列
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(treeViewer, SWT.CENTER);
		treeViewerColumn.getColumn().setText("覆盖");
		treeViewerColumn.getColumn().setWidth(70);
		treeViewerColumn.setLabelProvider(new CellLabelProvider()
		{

			@Override
			public void update(ViewerCell cell)
			{
				// This column only carries the checkbox, so its text stays blank.
				cell.setText("");
			}
		});
		
		//文件名列
		treeViewerColumn = new TreeViewerColumn(treeViewer, SWT.CENTER);
		treeViewerColumn.getColumn().setText("文件名称");
		treeViewerColumn.getColumn().setWidth(250);
		treeViewerColumn.setLabelProvider(new CellLabelProvider()
		{

			@Override
			public void update(ViewerCell cell)
			{
				Object element = cell.getElement();
				if(!(element instanceof File)){
					cell.setText("");
					return;
				}
				File file = (File)element;
				// The shown name is derived from the full path by FileUtil.getTrueFileName.
				cell.setText(FileUtil.getTrueFileName(file.getPath()));
			}
		});
		
		//说明列
		treeViewerColumn = new TreeViewerColumn(treeViewer, SWT.CENTER);
		treeViewerColumn.getColumn().setText("说明");
		treeViewerColumn.getColumn().setWidth(200);
		treeViewerColumn.setLabelProvider(new CellLabelProvider()
		{
			@Override
			public void update(ViewerCell cell)
			{
				Object element = cell.getElement();
				if(!(element instanceof File)){
					cell.setText("");
					return;
				}
				File file = (File)element;
				Boolean isNew = fileMap.get(file);
				// For example, a map value of true labels the row as the project's file being
				// newer.
				cell.setText(isNew?"工程中信息价文件版本较新":"本地信息价文件版本较新");
			}
		});

	}

	/**
	 * 获取需要覆盖到本地的文件
	 * 
	 * @return
	 */
	public List<File> getCheckFiles()
	{
		Object[] checkedElements = treeViewer.getCheckedElements();
		// Returns null rather than an empty list when nothing is checked.
		if (CollectionUtil.isEmpty(checkedElements))
			return null;
		
		List<File> files = new ArrayList<>();
		for (Object object : checkedElements)
		{
			// Checked elements that are not Files are skipped.
			if(object instanceof File)
				files.add((File)object);
		}
		return files;
	}

	/**
	 * 获取treeViewer
	 * @return the treeViewer
	 */
	public CheckboxTreeViewer getTreeViewer() {
		return treeViewer;
	}

}
