/*
 * Shows the rule list as a tree in a grid, with toolbar actions to add, insert, add a child, edit,
 * delete, copy and paste rule nodes. setTreeInput keeps the Summary list and converts it into
 * TreeNodes through RuleTreeNodeBuilder. refresh, refreshAll and refreshAfterDel rebuild the
 * viewer input and save and restore the expanded paths around the rebuild. getSelectSum unwraps
 * the first selected row to its Summary. The selection helpers fire SWT.Selection on the grid by
 * hand, because a programmatic selection raises no event on its own.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.atom.shell.listingconv.query.select.IChapterTreeNodeFetcher;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.zbfx.ChapterTreeCelllRender;
import com.drametia.mole.zbfx.action.tree.AddRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.AddSubRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.CopyRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.DelRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.EditRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.InsertRuleNodeAction;
import com.drametia.mole.zbfx.action.tree.PasteRuleNodeAction;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.contentprovider.RuleTreeContentProvider;
import com.drametia.mole.zbfx.dataviewer.RuleTreeDataViewer;
import com.drametia.mole.zbfx.util.RuleTreeNodeBuilder;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * 处理规则树状组件
 */
public class RuleTreeComposite extends BaseGridComposite implements IChapterTreeNodeFetcher {
  private HToolBar toolBar;
  /**
   * Holds the list given to setTreeInput. refreshAll and refreshAfterDel pass this list to the
   * builder to reconcile it with the current tree nodes.
   */
  private List<Summary> rules;
  
  public RuleTreeComposite(Composite parent) {
    super(parent, "SummaryTreeScheme.xml", SWT.NONE);
    
    getNameColumn().setCellRenderer(new ChapterTreeCelllRender());
    registDataViewer(new RuleTreeDataViewer(), new Class[]{TreeNode.class});
    
    setContentProvider(new RuleTreeContentProvider(this));
  }

  protected GridColumn getNameColumn() {
    return getColByField("name");
  }

  public void refresh() {
    // Expanded paths are captured before setInput rebuilds the rows and are reapplied afterwards.
    // Otherwise every refresh would collapse the tree.
    TreePath[] pathes = gridTreeViewer.getExpandedTreePaths();
    // Reuses the current node list unchanged, so only the display is rebuilt. Changes made to
    // rules are not picked up here, unlike in refreshAll.
    List<TreeNode> srcTreeNodes = (List<TreeNode>) gridTreeViewer.getInput();
    setInput(srcTreeNodes);
    gridTreeViewer.setExpandedTreePaths(pathes);
  }

  /**
   * 刷新树状图。将重新加载数据源。
   */
  @Override
  public void refreshAll() {
    TreePath[] pathes = gridTreeViewer.getExpandedTreePaths();
    List<TreeNode> srcTreeNodes = (List<TreeNode>) gridTreeViewer.getInput();
    // RuleTreeNodeBuilder merges the current rules into the existing nodes and returns the list
    // used as the new input.
    List<TreeNode> newTreeNodes = RuleTreeNodeBuilder.addRuleToTreeNode(srcTreeNodes, rules);
    setInput(newTreeNodes);
    gridTreeViewer.setExpandedTreePaths(pathes);
  }
  
  /**
   * 设置给定的规则节点处于被选择状态
   * @param summary
   */
  public void setSelectionBySummary(Summary summary) {
    // Compares each row's TreeNode payload to summary with equals. The first match becomes the
    // only selected row and a selection event is fired. No match, a null summary or an empty grid
    // leaves the selection unchanged and fires nothing.
    GridItem[] items = grid.getItems();
    if (summary == null) {
      return;
    }
    if (CollectionUtil.isEmpty(items)) {
      return;
    }
    for (GridItem item : items) {
      Object obj = item.getData();
      if (obj instanceof TreeNode) {
        obj = ((TreeNode) obj).getData();
        if (summary.equals(obj)) {
          grid.setSelection(new GridItem[]{item});
          grid.notifyListeners(SWT.Selection, new Event());
          return;
        }
      }
    }
  }

  public void refreshAfterDel() {
    TreePath[] pathes = gridTreeViewer.getExpandedTreePaths();
    List<TreeNode> srcTreeNodes = (List<TreeNode>) gridTreeViewer.getInput();
    // Same steps as refreshAll, but the builder reconciles the nodes after a rule has been removed
    // from rules.
    List<TreeNode> newTreeNodes = RuleTreeNodeBuilder.delRuleToTreeNode(srcTreeNodes, rules);
    setInput(newTreeNodes);
    gridTreeViewer.setExpandedTreePaths(pathes);
  }

  public void setTreeInput(List<Summary> rules){
    this.rules = rules;
    // The whole input is replaced, and unlike the refresh methods, expanded state is not kept.
    List<TreeNode> nodes = RuleTreeNodeBuilder.ruleToTreeNode(null, rules);
    setInput(nodes);
  }
  
  @Override
  protected void buildGridTreeViewer(Composite parent) {
    super.buildGridTreeViewer(parent);
    // With hash lookup, JFace maps elements to rows through a hash table, so TreeNode equals and
    // hashCode decide which rows the restored expanded paths match.
    gridTreeViewer.setUseHashlookup(true);
    grid.setHeaderVisible(false);
    grid.setLinesVisible(false);
    grid.setRowHeaderVisible(false);
  }
  
  public void setIniSelection(){
    Object input = gridTreeViewer.getInput();
    // Input that is not a list clears the selection. An empty list leaves the selection as it is
    // and fires nothing. Otherwise the first top-level node is selected and a Selection event is
    // sent.
    if(!(input instanceof List)){
      gridTreeViewer.setSelection(null);
      return;
    }
    List inputData = (List)input;
    if(CollectionUtil.isEmpty(inputData)){
      return;
    }
    gridTreeViewer.setSelection(new StructuredSelection(inputData.get(0)));
    grid.notifyListeners(SWT.Selection, new Event());
  }
  
  public Control createTopPart(Composite parent){
    this.toolBar = new HToolBar(parent, SWT.FLAT);
    toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Every action receives this component. update(true) forces the toolbar items to be created
    // from the added actions.
    ToolBarManager manager = new ToolBarManager(toolBar);
    manager.add(new AddRuleNodeAction(this));
    manager.add(new InsertRuleNodeAction(this));
    manager.add(new AddSubRuleNodeAction(this));
    // 修改
    manager.add(new EditRuleNodeAction(this));
    // 删除
    manager.add(new DelRuleNodeAction(this));
    // 复制
    manager.add(new CopyRuleNodeAction(this));
    // 粘贴
    manager.add(new PasteRuleNodeAction(this));
    manager.update(true);
    return toolBar;
  }
  
  public List<TreeNode> getChapterTreeNodes(TreeNode parentNode) {
    // Returns null for every parent node, so this fetcher supplies no child nodes.
    return null;
  }

  public Summary getSelectSum(){
    // Only the first selected row counts. Returns null when nothing is selected, when the row's
    // data is not a TreeNode, or when the node does not hold a Summary.
    GridItem[] items = grid.getSelection();
    if(CollectionUtil.isEmpty(items)){
      return null;
    }
    Object obj = items[0].getData();
    if(obj == null ||
        !(obj instanceof TreeNode)){
      return null;
    }
    obj = ((TreeNode)obj).getData();
    if(obj == null ||
        !(obj instanceof Summary)){
      return null;
    }
    
    return (Summary)obj;
  }
}
