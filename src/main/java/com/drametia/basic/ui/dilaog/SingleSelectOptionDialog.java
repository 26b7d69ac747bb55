/*
 * A JFace dialog that shows a group of radio buttons, one per option, and reports the chosen
 * option text after OK. The buttons list is parallel to the options list, so okPressed maps a
 * selected button back to its option by index. On Cancel, selected keeps its starting value, so
 * getSelected alone cannot tell OK from Cancel.
 */
package com.drametia.basic.ui.dilaog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/** Dialog asking for one of several options (radio buttons); the first is chosen at start. */
public class SingleSelectOptionDialog extends Dialog {

	private final String title;
	private final String message;
	private final List<String> options;
	private final List<Button> buttons = new ArrayList<Button>();
	private String selected;

	public SingleSelectOptionDialog(Shell parentShell, String title, String message, List<String> options) {
		super(parentShell);
		this.title = title;
		this.message = message;
		// A null list becomes an empty one; with no options there are no buttons and selected is
		// null.
		this.options = options == null ? new ArrayList<String>() : options;
		this.selected = this.options.isEmpty() ? null : this.options.get(0);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
			newShell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Group group = new Group(area, SWT.NONE);
		group.setText(message == null ? "" : message);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (String option : options) {
			Button button = new Button(group, SWT.RADIO);
			button.setText(option);
			// Every button whose text equals the starting selection is checked, including
			// duplicates of the first option.
			button.setSelection(option.equals(selected));
			buttons.add(button);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// The loop does not stop at the first match, so the last selected button wins; with none
		// selected, the earlier value stays.
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).getSelection()) {
				selected = options.get(i);
			}
		}
		super.okPressed();
	}

	/** The option chosen. */
	public String getSelected() {
		return selected;
	}
}
