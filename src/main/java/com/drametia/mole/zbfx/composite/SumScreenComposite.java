/*
 * Wraps one bordered, wrapping text box that edits a Summary's summary fields as text. setInput
 * shows the bound Summary's field string. Every later edit is parsed back into that Summary
 * through SummaryUtil, so while a Summary is bound the box and the model stay in step.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SumScreenComposite extends HComposite{
  private Text screen;
  
  private Summary summary;

  public SumScreenComposite(Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    createMain();
  }

  private void createMain() {
    screen = WidgetFactory.createText(this, "", SWT.BORDER|SWT.WRAP);
    screen.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // This fires for user edits and also when setInput or setText change the text, so setText
        // also writes through to the bound Summary. With no Summary bound, edits stay in the box
        // only.
        if(summary != null){
          summary.setSummaryFields(SummaryUtil
              .summarFieldsStr2List(screen.getText()));
        }
      }
    });
  }
  
  public void setInput(Summary summary){
    // summary is assigned before the text is set, so the modify event raised by setText writes to
    // the new Summary and not the previous one. A null summary throws a NullPointerException on
    // the next line.
    this.summary = summary;
    screen.setText(summary.getSummaryFieldsStr());
  }
  
  public String getText(){
    if(screen != null){
      return screen.getText();
    }
    return null;
  }
  
  public void setText(String text){
    if(screen != null){
      screen.setText(text);
    }
  }
}
