/*
 * Hosts a RuleEditorComposite for editing the rules of a list of Summary objects and gives it that
 * list as input. The shell title is set each time getShell is called.
 */
package com.drametia.mole.zbfx.dialog;

import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleEditorComposite;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * 指标规则填写对话框
 * 
 *
 */
public class RuleDialog extends Dialog {

    /**
     * Handed to the rule editor as its input; the dialog itself offers no getter for results.
     */
    private List<Summary> sumList;
    
    public RuleDialog(Shell parentShell, List<Summary> sumList) {
        super(parentShell);
        this.sumList = sumList;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        comp.setLayout(new GridLayout());
        
        RuleEditorComposite ruleComp = new RuleEditorComposite(parent, SWT.NONE);
        ruleComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        ruleComp.setInput(sumList);
        
        return comp;
    }

    @Override
    public Shell getShell() {
        Shell shell = super.getShell();
        shell.setText("修改指标规则");
        return shell;
    }

}
