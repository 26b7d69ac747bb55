// Stands in for Nebula's org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton (not served by any registry).
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** One bar-shaped button of a CollapsibleButtons: an image and a text, highlighted while selected. */
public class CustomButton extends Composite {

	private final String text;
	private final Label label;
	private boolean selected;

	public CustomButton(Composite parent, int style, String text, Image image, String toolTip) {
		super(parent, style | SWT.BORDER);
		this.text = text == null ? "" : text;
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 4;
		setLayout(layout);
		Label icon = new Label(this, SWT.NONE);
		if (image != null) {
			icon.setImage(image);
		}
		label = new Label(this, SWT.NONE);
		label.setText(this.text);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (toolTip != null) {
			setToolTipText(toolTip);
			label.setToolTipText(toolTip);
		}
		setSelected(false);
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		setBackground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_BACKGROUND));
		setForeground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND));
		setBackgroundMode(SWT.INHERIT_FORCE);
		label.setForeground(getForeground());
	}
}
