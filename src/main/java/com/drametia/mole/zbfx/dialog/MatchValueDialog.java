/*
 * Shows a match's rules as editable text and keeps what the user typed. The text box is filled
 * from MatchDataViewer's joined rule names, and pressing OK stores its contents for getValue.
 */
package com.drametia.mole.zbfx.dialog;

import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.dataviewer.MatchDataViewer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MatchValueDialog extends Dialog {

    private Match match;
    
    private MatchDataViewer dataViewer;
    
    private Text input;
    
    /**
     * Null until OK is pressed; Cancel leaves it null.
     */
    private String value;
    
    public MatchValueDialog(Shell parentShell, Match match) {
        super(parentShell);
        this.match = match;
        this.dataViewer = new MatchDataViewer();
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        
        input = new Text(parent, SWT.WRAP | SWT.BORDER);
        input.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        initData();
        
        return comp;
    }
    
    private void initData() {
        String field = String.valueOf(dataViewer.getFieldValue(match, "rules"));
        field.replace(MatchDataViewer.RULE_SPLIT, ",");
        
        // Shows the rule names joined by " 或 ", the same string MatchDataViewer gives the rules
        // column.
        input.setText(String.valueOf(dataViewer.getFieldValue(match, "rules")));
    }
    
    @Override
    public Shell getShell() {
        Shell shell = super.getShell();
        shell.setText("设置条件值");
        return shell;
    }
    
    @Override
    protected void okPressed() {
        // Read before super.okPressed() closes the dialog, because the Text widget is disposed
        // once the dialog closes.
        value = input.getText();
        
        super.okPressed();
    }

    public String getValue() {
        return value;
    }
    
}
