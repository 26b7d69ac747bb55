/*
 * Shows audit parameters in a tree and drives a detail panel from it. The analizer supplies a
 * survey Tuple and a Tuples group, and genTreeInput places them side by side at the top level. The
 * Tuples node is labelled with a fixed string and lists its Tuple entries as children; every Tuple
 * is a leaf labelled by its left value. Selecting a node passes that Tuple, or null, to the detail
 * composite. Delete and clear go through the analizer, rebuild the whole input, then restore the
 * selection by an index path computed beforehand. Export writes the display name of each parameter
 * to a UTF-8 text file.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.basic.config.text.TextLoader;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AuditParamLeftTreeComposite  extends HComposite{

	private Tree auditParamTree;
	private TreeViewer auditParamTreeViewer;
	/**
	 * Both the data source for the tree and the target of delete, clear and display-name lookups;
	 * every rebuild re-reads it.
	 */
	private AuditAnalizer analizer;
	
	/**
	 * Shown as the label of the Tuples node and also compared against item text in afterAddParam
	 * and doAuditParamDelete, so that node is found by this text.
	 */
	private static final String USER_DEFINE_PARAM_ROOT = "用户自定义变量";
	/**
	 * Null until setParemFieldPart is called; the selection listener dereferences it, so it must
	 * be set before any selection event fires.
	 */
	private AuditParamDetailComposite paremFieldPart;
	public void setParemFieldPart(AuditParamDetailComposite paremFieldPart) {
		this.paremFieldPart = paremFieldPart;
	}
	
	/**
	 * Providers and listeners are installed before setLeftPartTreeInput runs last, so the first
	 * input is shown with labels and events already wired.
	 */
	public AuditParamLeftTreeComposite(Composite parent, AuditAnalizer analizer,int style) {
		super(parent, style);
		
		this.analizer = analizer;
		
		setLayout(LayOutUtil.createFillGridLayout());

		createLeftTreeToolBar(this);
		auditParamTreeViewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL);
		auditParamTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		auditParamTreeViewer.setContentProvider(new CommonContentProvider(){
			public Object[] getChildren(Object parentElement) {
				if(parentElement instanceof Tuples){
					return ((Tuples)parentElement).getTuples().toArray(new Object[0]);
				}
			
				return super.getChildren(parentElement);
			}
			
			// Tuple elements are leaves; any other element, including the Tuples node, reports
			// children, and its real children come from getChildren.
			public boolean hasChildren(Object element) {
				if(element instanceof Tuple)
					return false;
			
				return true;
			}
			
			public Object[] getElements(Object input) {
				return super.getElements(input);
			}
		});

		auditParamTreeViewer.setLabelProvider(new ColumnLabelProvider(){
			@Override
			 public String getText(Object element) {
			
				if (element instanceof Tuples) { 
					return USER_DEFINE_PARAM_ROOT;
				}else if (element instanceof Tuple) {
					// The cast assumes each Tuple holds a String on the left, which is the node
					// label and the name used for delete and search.
					return ((Tuple<String,String[]>)element).left();
				} 
			
				return super.getText(element); 
			}
		});
		auditParamTree = auditParamTreeViewer.getTree();
		
		auditParamTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				TreeItem[] selection = auditParamTree.getSelection();
				if(CollectionUtil.isEmpty(selection)){
					
					return;
				}
				// Only the first selected item is used; a non-Tuple, such as the Tuples node,
				// clears the detail panel by passing null.
				Object tiData = selection[0].getData();
				
				if (tiData instanceof Tuple) { 
					paremFieldPart.setInput(tiData);
				}else {
					paremFieldPart.setInput(null);
				}
			}
		});
		
		createTreeMenu(auditParamTree);
		buildTreeEvent(auditParamTree);
		
		setLeftPartTreeInput(analizer, auditParamTreeViewer);
	}
	
	private void buildTreeEvent(Tree auditParamTree) {
		auditParamTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(EventUtil.isDeleteEvent(e)){
					doAuditParamDelete();
				}
			}
		});
	}

	/**
	 * Selects the first top-level item and fires Selection by hand, because Tree.setSelection does
	 * not notify listeners, so the detail panel updates.
	 */
	public void selectFirestParam(){
		TreeItem[] items = auditParamTree.getItems();
		if(CollectionUtil.isEmpty(items))
			return ;
		
		auditParamTree.setSelection(items[0]);
		
		auditParamTree.notifyListeners(SWT.Selection, new Event());
	}
	
	private void createTreeMenu(Tree auditParamTree){
		MenuManager manager = new MenuManager();
		manager.add(new Action(){
			
			public String getText(){
				return "删除(&D)";
			}
			
			@Override
			public void run() {
				doAuditParamDelete();
			}
			
			@Override
			public ImageDescriptor getImageDescriptor() {
				return ShareIcons.getImageDesc("delete.gif");
			}
		});
		manager.add(new Separator());
		manager.add(new Action("导出所有变量",ShareIcons.getImageDesc("export.gif")) {
			@Override
			public void run() {
				doExportAuditParam();
			}
		});
		
		Menu menu = manager.createContextMenu(auditParamTree);
		
		auditParamTree.setMenu(menu);
		
	}
	
	/**
	 * Rebuilds the tree from the analizer, then looks for paramName under the Tuples node, found
	 * by its label, and selects it with a manual Selection event.
	 */
	public void afterAddParam(String paramName){
		setLeftPartTreeInput(analizer, auditParamTreeViewer);
		if(auditParamTree.getItemCount() == 0){
			return ;
		}
		
		TreeItem[] items = auditParamTree.getItems();
		for(TreeItem treeItem:items){
			String text = treeItem.getText();
			
			if(!USER_DEFINE_PARAM_ROOT.equals(text))
				continue;
			
			//就是用户自定义变量
			TreeItem ti = setTreeSelection(treeItem, paramName);
			if(ti != null){
				auditParamTree.setSelection(ti);
				auditParamTree.notifyListeners(SWT.Selection, new Event());
			}
			break;
		}
		
	}
	
	/**
	 * Returns the first direct child of ti whose text equals paramName, or null when ti is null or
	 * has no children.
	 */
	private TreeItem setTreeSelection(TreeItem ti,String paramName){
		if(ti == null)
			return null;
		
		if(ti.getItemCount() == 0)
			return null;
		
		for(TreeItem tChild:ti.getItems()){
			
			if(paramName.equals(tChild.getText())){
				return tChild;
			}
			if(tChild.getItemCount() > 0){
				setTreeSelection(tChild, paramName);
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the viewer input and expands everything, so the TreeItems that afterAddParam and
	 * setSelection walk by text and index exist.
	 */
	private void setLeftPartTreeInput(AuditAnalizer analizer,TreeViewer treeViewer){
		
		Tuple<String,String[]> surveyParamTuple = analizer.getSurveyParamTuple();
		
		Tuples<String,String[]> auditParamTuples = analizer.getAuditParamTuples();
		
	
		List<Object> input = genTreeInput(surveyParamTuple, auditParamTuples);
		treeViewer.setInput(input);
		treeViewer.expandAll();
	}
	
	private void createLeftTreeToolBar(Composite parent) {
	}
	
	/**
	 * The next-selection path is computed before any change, because setInput disposes the old
	 * TreeItems. On the Tuples node with children, the user confirms and clearParam removes all
	 * its entries. On any other node, deleteParam is called with the item text, and a false result
	 * shows an info dialog instead of rebuilding.
	 */
	private void doAuditParamDelete(){
		TreeItem[] items = auditParamTree.getSelection();
		if(CollectionUtil.isEmpty(items)){
			DialogAssistant.openInfomation("请选择要删除的变量节点。");
			return ;
		}
		TreeItem deleteItem = items[0];
	
		
		List<Integer> path = getNextSelectPathIndices(deleteItem);
		if(deleteItem.getItemCount() >0 && USER_DEFINE_PARAM_ROOT.equals(deleteItem.getText()) ){//删除所有用户自定义变量
			if(DialogAssistant.openConfirm("确定要删除所有用户自定义变量?")){
				analizer.clearParam();
				setLeftPartTreeInput(analizer, auditParamTreeViewer);
			}
		}else{
			boolean result = analizer.deleteParam(deleteItem.getText()) ;
			if(result){//删除成功
				setLeftPartTreeInput(analizer, auditParamTreeViewer);
			}else {
				DialogAssistant.openInfomation("您选择的节点是系统变量，无法删除。");
			}
		}
		
		// The stored indices are applied to the rebuilt tree, whose items may have shifted after
		// the deletion.
		setSelection(path);
	}
	
	/**
	 * Survey names come first, then each Tuple's names in order. Each line holds the analizer's
	 * display name for a group and parameter pair, ended with CRLF. If the dialog is cancelled,
	 * nothing is written and no notification shows.
	 */
	protected void doExportAuditParam() {
		Tuple<String,String[]> surveyParamTuple = analizer.getSurveyParamTuple();
		Tuples<String,String[]> paramTuples = analizer.getAuditParamTuples();
		StringBuffer strParams = new StringBuffer();
		if(surveyParamTuple != null && !CollectionUtil.isEmpty(surveyParamTuple.right())){
			String[] ss = surveyParamTuple.right();
			for(String paramName:ss){
				String dispalyParamName = analizer.getDispalyParamName(surveyParamTuple.left(),paramName);
				strParams.append(dispalyParamName);
				strParams.append("\r\n");
			}
		}
		
		if(paramTuples != null && !paramTuples.isEmpty()){
			for(Tuple<String,String[]> tuple:paramTuples){
				String[] pNames = tuple.right();
				for(String pName : pNames){
					String dispalyParamName = analizer.getDispalyParamName(tuple.left(),pName);
					strParams.append(dispalyParamName);
					strParams.append("\r\n");
				}
			}
		}
		
		String path = saveExportParamFileDialog("审核变量.txt");
		if (StringUtil.isStringEmptyOrNull(path)){
			return ;
		}
		TextLoader textLoader = new TextLoader(path, "UTF-8");
		textLoader.writeStr(strParams.toString());
		
		Notifier.notify(getShell(), NotificationType.INFO, "导出变量","导出变量成功。");
	}
	
	
	/**
	 * SWT's FileDialog.open returns null on cancel, which the caller treats as empty;
	 * setOverwrite(true) asks for confirmation before replacing an existing file.
	 */
	private String saveExportParamFileDialog(String defName) {
		FileDialog dialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SAVE );
		dialog.setFilterNames(new String[] { "文本文档(*.txt)" });
		dialog.setFilterExtensions(new String[] { "*.txt" });
		
		dialog.setOverwrite(true);
			
		if(!StringUtil.isStringEmptyOrNull(defName)){
			dialog.setFileName(defName);  //设置保存默认文件名
		}

		return dialog.open();
	}
	
	/**
	 * path holds indices from the top level down. Middle levels are expanded on the way, and the
	 * last index picks the item. For [1, 0, 2], it takes top item 1, expands its child 0, and
	 * selects that child's child 2.
	 */
	private void setSelection(List<Integer> path){
		if(!CollectionUtil.isEmpty(path)){
			TreeItem item = auditParamTree.getItem(path.get(0));
			if(path.size() >1){
				for(int i=1;i<path.size()-1;i++){
					item = item.getItem(path.get(i));
					item.setExpanded(true);
				}
				item = item.getItem(path.get(path.size()-1));
			}
			auditParamTree.setSelection(item);
			auditParamTree.notifyListeners(SWT.Selection, new Event());
		}
	}
	
	/**
	 * Picks a sibling that stays valid after the deletion. With three children and the last (index
	 * 2) deleted, the index drops to 1. With index 0 deleted, it stays 0, which after the rebuild
	 * is the former second child. A child with no siblings falls back to top-level item 0.
	 */
	private List<Integer> getNextSelectPathIndices(TreeItem deleteItem){
		TreeItem nextSelectItem = auditParamTree.getItem(0);
		
		TreeItem parentItem = deleteItem.getParentItem();
		if(parentItem != null)
		{
			if (parentItem.getItemCount() > 1)
			{
				int index = parentItem.indexOf(deleteItem);
				if (index >= parentItem.getItemCount() - 1) {
					index--;
				}
				nextSelectItem =  parentItem.getItem(index);
			}
		}else{
			int index = auditParamTree.indexOf(deleteItem);
			// A lone top-level item keeps index 0.
			if (auditParamTree.getItemCount() > 1 && index >= auditParamTree.getItemCount() - 1) {
				index--;
			}
			nextSelectItem =  auditParamTree.getItem(index);
		}
		
		List<Integer> path = new ArrayList<Integer>();
		
		// 从选中节点向上逐级记录在父节点中的索引
		while(nextSelectItem != null){
			TreeItem selectParentItem = nextSelectItem.getParentItem();
			if(selectParentItem != null){
				path.add(0, selectParentItem.indexOf(nextSelectItem));
				nextSelectItem =  selectParentItem;
			}else{
				path.add(0, auditParamTree.indexOf(nextSelectItem));
				nextSelectItem = null;
			}
		}
		
		
		return path;
	}
	
	
	
	/**
	 * Null sources are skipped, so the survey Tuple, when present, is always top-level item 0,
	 * ahead of the Tuples node.
	 */
	private List<Object> genTreeInput(Tuple<String,String[]> surveyParamTuple,Tuples<String,String[]> auditParamTuples){
		
		List<Object> input = new ArrayList<Object>();
		
		if(surveyParamTuple != null)
			input.add(surveyParamTuple);
		
		if(auditParamTuples != null)
			input.add(auditParamTuples);
		
		
		return input;
	}
	

	/**
	 * 获取当前选择的树节点对象
	 */
	public TreeItem getSelectTreeItem(){
		TreeItem[] selection = auditParamTree.getSelection();
		if(!CollectionUtil.isEmpty(selection)){
			return selection[0];
		}
		
		return null;
	}
}
