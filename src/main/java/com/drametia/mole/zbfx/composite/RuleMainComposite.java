/*
 * Hosts one closable tab per opened rule file, keyed by the file path, and each tab holds a
 * RuleEditorComposite. addTabItem either reselects the existing tab for a path or builds a new
 * editor fed with the given rules. The path is stored both in itemMap and on the tab as "filePath"
 * data. Closing a tab removes the path from itemMap and from the SummaryManager singleton, so
 * reopening the file builds a fresh editor.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.util.SummaryManager;
import com.drametia.support.tools.FileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class RuleMainComposite extends HComposite {
  private CTabFolder folder;
  /**
   * Maps each full file path to its open tab. addTabItem and the close handler keep this map in
   * step with the folder.
   */
  private Map<String, CTabItem> itemMap = new HashMap<String, CTabItem>();

  public RuleMainComposite(Composite parent) {
    super(parent, 2);
    GridLayout layout = LayOutUtil.createFillGridLayout(1);
    setLayout(layout);
    createMain();
  }

  private void createMain() {
    folder = new CTabFolder(this, SWT.NONE);
    folder.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
    folder.setSimple(false);
    folder.setUnselectedCloseVisible(true);
    folder.setUnselectedImageVisible(true);
    folder.addCTabFolder2Listener(new CTabFolder2Adapter() {
      public void close(CTabFolderEvent event) {
        // Reads back the key that addTabItem stored under "filePath".
        String filePath = (String) event.item.getData("filePath");
        itemMap.remove(filePath);
        SummaryManager ruleManager = SummaryManager.getInstance();
        ruleManager.remove(filePath);
      }
    });
  }

  public void addTabItem(String filePath, List<Summary> rules) {
    if (folder == null) {
      return;
    }
    // 已经打开并激活
    if (itemMap.containsKey(filePath)) {
      folder.setSelection(itemMap.get(filePath));
      return;
    }

    // 新建文件编辑页面
    CTabItem editItem = new CTabItem(folder, SWT.CLOSE);
    editItem.setText(FileUtil.getFileName(filePath));
    editItem.setToolTipText(filePath);

    // 规则编辑组件
    RuleEditorComposite editComp = new RuleEditorComposite(folder, 0);
    editComp.setInput(rules);

    editItem.setControl(editComp);
    // The path is stored on the tab so that the close handler and getFocusFile can recover it from
    // the tab alone.
    editItem.setData("filePath", filePath);
    itemMap.put(filePath, editItem);
    folder.setSelection(editItem);
  }

  public String getFocusFile() {
    // Returns null when no tab is selected, for example after the last tab has been closed.
    CTabItem item = folder.getSelection();
    if (item == null) {
      return null;
    }
    return (String) item.getData("filePath");
  }
  
}
