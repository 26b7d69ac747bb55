// Stands in for Nebula's org.eclipse.nebula.widgets.collapsiblebuttons.CollapsibleButtons (not served by any registry).
package org.eclipse.nebula.widgets.collapsiblebuttons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A column of bar buttons (one is selected at a time) above a tool bar area. */
public class CollapsibleButtons extends Composite {

	private final List<CustomButton> items = new ArrayList<CustomButton>();
	private final List<ButtonListenerAdapter> listeners = new ArrayList<ButtonListenerAdapter>();
	private final Composite toolbarComposite;
	private CustomButton selection;

	public CollapsibleButtons(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		toolbarComposite = new Composite(this, SWT.NONE);
		toolbarComposite.setLayout(new GridLayout(1, false));
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/** Adds a button above the tool bar area. */
	public CustomButton addButton(String name, String toolTip, Image bigImage, Image toolbarImage) {
		// The toolbarImage argument is ignored, and buttons never collapse into the tool bar area
		// in this stub. Nebula's CollapsibleButtons moves collapsed buttons there and shows them
		// with that image.
		final CustomButton button = new CustomButton(this, SWT.NONE, name, bigImage, toolTip);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.moveAbove(toolbarComposite);
		MouseAdapter click = new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectItem(button);
				for (ButtonListenerAdapter listener : new ArrayList<ButtonListenerAdapter>(listeners)) {
					listener.buttonClicked(button, e);
				}
			}
		};
		button.addMouseListener(click);
		for (Control child : button.getChildren()) {
			child.addMouseListener(click);
		}
		items.add(button);
		layout(true, true);
		return button;
	}

	public void addButtonListener(ButtonListenerAdapter listener) {
		listeners.add(listener);
	}

	/** The buttons in order. */
	public List<CustomButton> getItems() {
		return items;
	}

	public void selectItem(CustomButton button) {
		for (CustomButton item : items) {
			item.setSelected(item == button);
		}
		selection = items.contains(button) ? button : null;
	}

	public CustomButton getSelection() {
		return selection;
	}

	public Composite getToolbarComposite() {
		return toolbarComposite;
	}
}
