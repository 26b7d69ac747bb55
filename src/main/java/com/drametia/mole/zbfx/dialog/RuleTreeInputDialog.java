/*
 * Asks for a chapter name and chapter level and returns them as a new Summary. In edit mode the
 * two text boxes start from an existing Summary's values, and OK builds a fresh Summary from the
 * boxes for getNewSummary.
 */
package com.drametia.mole.zbfx.dialog;

import com.drametia.mole.zbfx.basic.model.Summary;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RuleTreeInputDialog extends Dialog {
    
    private Summary newSummary;

    /**
     * Set only by the two-argument constructor; used only to prefill the boxes and never changed.
     */
    private Summary editSum;
    
    private Text name;

    private Text node;

    public RuleTreeInputDialog(Shell parentShell) {
        super(parentShell);
    }
    
    public RuleTreeInputDialog(Shell parentShell, Summary editSum) {
        super(parentShell);
        this.editSum = editSum;
    }

    /**
     * @return the newSummary
     */
    public Summary getNewSummary() {
        // Null until OK is pressed or setNewSummary is called.
        return newSummary;
    }

    /**
     * @param newSummary the newSummary to set
     */
    public void setNewSummary(Summary newSummary) {
        this.newSummary = newSummary;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 5;
        layout.verticalSpacing = 10;
        comp.setLayout(layout);
        
        Label nameLb = new Label(comp, SWT.NONE);
        nameLb.setText("章节名称:");
        name = new Text(comp, SWT.NONE);
        name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label nodeLb = new Label(comp, SWT.NONE);
        nodeLb.setText("章节层次:");
        node = new Text(comp, SWT.NONE);
        node.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        if (editSum != null) {
            // A null name or node shows as empty text, since SWT's setText rejects null.
            name.setText(editSum.getName() == null ? "" : editSum.getName());
            node.setText(editSum.getNode() == null ? "" : editSum.getNode());
        }
        
        return comp;
    }

    @Override
    protected void okPressed() {
        // Builds a new Summary holding only the typed name and node, even in edit mode. editSum
        // keeps its old values, and its other fields are not copied.
        newSummary = new Summary();
        newSummary.setName(name.getText());
        newSummary.setNode(node.getText());
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // Opens at a fixed 500 by 300 pixels instead of a size computed from the content.
        return new Point(500, 300);
    }
    
}
