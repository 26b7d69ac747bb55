/*
 * Splits the editor into a rule tree on the left and the tabbed content panel on the right,
 * weighted 25 to 75. Selecting a tree row sends that row's Summary to the content panel. setInput
 * hands the rule list to the tree only; the content panel is filled through selection.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.zbfx.basic.model.Summary;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 处理规则编辑器，由树组件和内容编辑组件构成
 */
public class RuleEditorComposite extends HComposite {
  // 树组件
  private RuleTreeComposite treeComposite;
  // 内容编辑组件
  private RuleContentComposite contentComposite;
  
  public RuleEditorComposite(Composite parent, int style) {
    super(parent, style);
    this.setLayout(new FillLayout());
    HSimpleSashForm sashForm = new HSimpleSashForm(this, 16640);
    createMainContent(sashForm);
  }

  /**
   * 设置编辑器输入源
   * @param rules
   */
  public void setInput(List<Summary> rules){
    treeComposite.setTreeInput(rules);
  }
  
  /**
   * 建立树组件和内容编辑组件
   * @param sashForm
   */
  protected void createMainContent(HSimpleSashForm sashForm) {
    // The tree is created first, so its listener can fire while contentComposite is still null,
    // which is why the listener checks for null. Sash weights follow creation order, so the tree
    // gets 25 and the content panel 75.
    treeComposite = createLeftTreeComposite(sashForm);
    contentComposite = createRightComposite(sashForm);
    sashForm.setWeights(new int[]{25, 75});
  }
  
  private RuleContentComposite createRightComposite(HSimpleSashForm sashForm){
    return new RuleContentComposite(sashForm);
  }

  private RuleTreeComposite createLeftTreeComposite(HSimpleSashForm sashForm){
    RuleTreeComposite treeComposite = new RuleTreeComposite(sashForm);
    treeComposite.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if(contentComposite != null){
          // getSelectSum may return null when nothing usable is selected; the null is still
          // forwarded, and each page then handles an empty Summary in its own way.
          contentComposite.summaryChange(treeComposite.getSelectSum());
        }
      }
    });
    return treeComposite;
  }

  /**
   * 获取树组件
   * @return
   */
  public RuleTreeComposite getRuleTreeComposite() {
    return treeComposite;
  }
  
  /**
   * 获取内容编辑组件
   * @return
   */
  public RuleContentComposite getRuleContentComposite(){
    return contentComposite;
  }
  
}
