/*
 * Grid page that lists the sub-items of the current Summary, with columns defined by
 * SubSummaryScheme.xml and an empty toolbar above it. setSummary is its only way in: each call
 * replaces the grid input with the items of the Summary it receives.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.intf.ISummaryChange;

import java.util.ArrayList;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 子项汇总编辑页面
 */
public class SubSummaryComposite extends BaseGridComposite implements ISummaryChange {
  private static final String SUB_SCHEME = "SubSummaryScheme.xml";
  private HToolBar toolBar;
  private Summary summary;

  public SubSummaryComposite(Composite parent) {
    super(parent, SUB_SCHEME, 0);
  }
  
  public Control createTopPart(Composite parent){
    this.toolBar = new HToolBar(parent, SWT.FLAT);
    toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    ToolBarManager manager = new ToolBarManager(toolBar);
    // No actions are added, so the toolbar stays empty.
    manager.update(true);
    return toolBar;
  }
  
  @Override
  public void setSummary(Summary summary){
    this.summary = summary;
    // A null summary or a null item list shows an empty list instead of passing null to setInput.
    // For example, selecting no rule clears the grid.
    setInput(summary == null || summary.getItems() == null ? new ArrayList<>() : summary.getItems());
  }

}
