/*
 * Summary page: a text box of chosen summary field codes above a parameter table that is loaded
 * once from Param.xml. Double-clicking a parameter appends its code to the text, separated by
 * commas, unless the code is already there. The text box then writes the result back into the
 * bound Summary. setSummary only rebinds the text box; the parameter table keeps its fixed
 * content.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.basic.exception.RuleException;
import com.drametia.mole.zbfx.basic.model.Param;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.ParamReader;
import com.drametia.mole.zbfx.intf.ISummaryChange;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SummaryComposite extends HComposite
  implements ISummaryChange{
  
  protected Summary summary;
  
  protected SumScreenComposite screen;
  protected BaseParamComposite param;

  public SummaryComposite(Composite parent) {
    super(parent, SWT.NONE);
    GridLayout layout = LayOutUtil.createFillGridLayout(1);
    this.setLayout(layout);
    
    // The screen and the parameter table must exist before addEvent, because the double-click
    // handler uses both. createTop returns null and adds nothing.
    createTop(this);
    createScreen(this);
    createParam(this);
    addEvent();
  }

  /**
   * 汇总参数表
   * @param parent
   * @return
   */
  private Composite createParam(Composite parent){
    param = new BaseParamComposite(this, "ParamScheme.xml");
    List<Param> params = null;
    try{
      // On a read failure the error is shown and params stays null, so the table receives null as
      // its input.
      params = ParamReader.readParam(ParamReader.class, "Param.xml");
    }catch(RuleException e){
      e.printStackTrace();
      DialogAssistant.openError(e.getMessage());
    }
    param.setInput(params);
    
    param.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return param;
  }
  
  /**
   * 汇总字段结果列表
   * @param parent
   * @return
   */
  private Composite createScreen(Composite parent){
    screen = new SumScreenComposite(parent);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    // The text area gets a fixed height hint of 70 pixels; both it and the table below fill the
    // width only.
    data.heightHint = 70;
    screen.setLayoutData(data);
    return screen;
  }
  
  /**
   * 目前暂时不需要顶部菜单
   * @param parent
   * @return
   */
  private Composite createTop(Composite parent){
    return null;
  }
  
  private void addEvent(){
    addParamMouseEvent();
  }

  /**
   * 双击参数表加入计算结果
   */
  private void addParamMouseEvent(){
    param.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        Param selParam = param.getSelectParam();
        if(selParam == null){
          return;
        }
        String screenText = screen.getText();
        if(screenText == null){
          return;
        }
        if(!screenText.equals("")){
          // Codes are compared exactly after splitting on commas, without trimming, so in "A, B"
          // the second entry is " B" and does not match the code "B". Example: the text "A,B" plus
          // code "C" becomes "A,B,C", while adding "B" again shows a message and changes nothing.
          for(String sumary : screenText.split(",")){
            if(sumary.equals(selParam.getCode())){
              DialogAssistant.openInfomation("已加入参数" + sumary);
              return;
            }
          }
          screen.setText(screenText + "," + selParam.getCode());
        }else{
          screen.setText(selParam.getCode());
        }
      }
    });
  }
  
  /**
   * 参数框设置输入值
   */
  @Override
  public void setSummary(Summary summary) {
    this.summary = summary;
    // A null summary keeps the previous text and binding. Only a non-null Summary is passed on,
    // because SumScreenComposite.setInput needs one.
    if(summary != null && screen != null){
      screen.setInput(summary);
    }
  }

}
