/*
 * Builds a tab folder with four editor pages (match, read fields, summary, sub-items) and passes a
 * selected Summary to every page. The constructor sets a one-column fill layout, creates the
 * listener list, and then builds the folder. createItem adds each page to that list and places the
 * pages in tab order. summaryChange pushes one Summary to every registered page, and
 * getItemByTabName finds a tab by its label. The folder's minimize, maximize and restore handlers
 * change its state and lay out the whole shell again.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.intf.ISummaryChange;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 规则编辑器综合组件，由层叠器构成，组织了匹配、汇总等分页组件
 */
public class RuleContentComposite extends HComposite {
  /**
   * These are the labels shown on the four tabs; getItemByTabName compares tab text against them,
   * ignoring case.
   */
  public static final String SUB_TABNAME = "子项";
  public static final String MATCH_TABNAME = "规则";
  public static final String FIELD_TABNAME = "读取";
  public static final String SUMMARYFIELD_TABNAME = "汇总";
  
  protected CTabFolder folder;
  protected MatchComposite matchComposite;
  protected FieldsComposite fieldsComposite;
  protected SummaryComposite summaryComposite;
  protected SubSummaryComposite subSummaryComposite;
  
  /**
   * Holds the pages that receive each Summary change, filled by createItem. Pages are notified in
   * insertion order: match, fields, summary, then sub-items.
   */
  private List<ISummaryChange> ruleChgList;
  
  public RuleContentComposite(Composite parent) {
    super(parent, 2);
    init();
    // The list must exist before createMainArea runs, because createItem adds each page to it;
    // swapping these two lines would throw a NullPointerException.
    ruleChgList = new ArrayList<ISummaryChange>();
    createMainArea();
  }

  private void init() {
    GridLayout layout = LayOutUtil.createFillGridLayout(1);
    setLayout(layout);
  }
  
  protected void createMainArea() {
    folder = new CTabFolder(this, SWT.BORDER);
    folder.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
    folder.setSimple(false);
    folder.setUnselectedCloseVisible(true);
    folder.setUnselectedImageVisible(true);
    
    createItem(folder);

    folder.addCTabFolder2Listener(new CTabFolder2Adapter(){
      public void minimize(CTabFolderEvent event){
        // 最小化
        folder.setMinimized(true);
        // Each handler replaces the creation-time FILL_BOTH data with data that grabs horizontal
        // space only. It then lays out the whole shell so that sibling controls get the freed
        // height.
        GridData folderLd = new GridData(SWT.FILL, SWT.FILL, true, false);
        folder.setLayoutData(folderLd);
        getShell().layout(true);
      }
      public void maximize(CTabFolderEvent event){
        // 最大化
        folder.setMaximized(true);
        GridData folderLd = new GridData(SWT.FILL, SWT.FILL, true, false);
        folder.setLayoutData(folderLd);
        getShell().layout(true);
      }
      public void restore(CTabFolderEvent event){
        // 回复原始状态
        folder.setMinimized(false);
        folder.setMaximized(false);
        GridData folderLd = new GridData(SWT.FILL, SWT.FILL, true, false);
        folder.setLayoutData(folderLd);
        getShell().layout(true);
      }
    });
  }

  /**
   * 建立匹配、汇总、子项等页面
   * @param folder
   */
  private void createItem(final CTabFolder folder) {
    final CTabItem matchItem = new CTabItem(folder, SWT.NONE);
    matchItem.setText(MATCH_TABNAME);
    matchComposite = new MatchComposite(folder);
    matchItem.setControl(matchComposite);
    ruleChgList.add(matchComposite);
    
    final CTabItem fieldsItem = new CTabItem(folder, SWT.NONE);
    fieldsItem.setText(FIELD_TABNAME);
    fieldsComposite = new FieldsComposite(folder);
    fieldsItem.setControl(fieldsComposite);
    ruleChgList.add(fieldsComposite);
    
    final CTabItem sumItem = new CTabItem(folder, SWT.NONE);
    sumItem.setText(SUMMARYFIELD_TABNAME);
    summaryComposite = new SummaryComposite(folder);
    sumItem.setControl(summaryComposite);
    ruleChgList.add(summaryComposite);
    
    final CTabItem subItem = new CTabItem(folder, SWT.NONE);
    subItem.setText(SUB_TABNAME);
    subSummaryComposite = new SubSummaryComposite(folder);
    subItem.setControl(subSummaryComposite);
    ruleChgList.add(subSummaryComposite);
    
    // The match page is shown first, whatever tabs follow it.
    folder.setSelection(matchItem);
  }
  
  /**
   * 规则对象改变
   */
  public void summaryChange(Summary summary){
    // Every page receives the same Summary instance, including null if the caller passes null.
    for(ISummaryChange ruleChange : ruleChgList){
      ruleChange.setSummary(summary);
    }
  }
  
  /**
   * 获取指定名称的页面
   * @param name
   * @return
   */
  public CTabItem getItemByTabName(String name){
    // Returns null before the folder is built or when it has no tabs. Otherwise it returns the
    // first tab whose text equals name, ignoring case, so "规则" finds the match page. A null name
    // matches nothing, because equalsIgnoreCase(null) is false.
    if(folder == null ||
        CollectionUtil.isEmpty(folder.getItems())){
      return null;
    }
    for(CTabItem item : folder.getItems()){
      if(item.getText().equalsIgnoreCase(name)){
        return item;
      }
    }
    return null;
  }
}
