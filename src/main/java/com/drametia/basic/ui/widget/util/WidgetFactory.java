/*
 * Static builders for the H widget subclasses, combos, tool items and tabs. Each one creates the
 * control, turns null text into an empty string, attaches an image and a listener only when given,
 * and returns the control. The button overloads funnel into one private method that picks push,
 * check or radio by style, and runUnknownStepProgress runs a task in a progress dialog and reports
 * any failure through DialogAssistant.
 */
package com.drametia.basic.ui.widget.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.resourcemanager.ResourceManager;

/** Creates the common widgets with their usual settings. */
public class WidgetFactory {

	public static HLabel createHLabel(Composite parent, String text, int style) {
		HLabel label = new HLabel(parent, style);
		// SWT rejects null text, hence the empty-string fallback used throughout.
		label.setText(text == null ? "" : text);
		return label;
	}

	public static HText createText(Composite parent, String text, int style) {
		HText txt = new HText(parent, style);
		txt.setText(text == null ? "" : text);
		return txt;
	}

	public static HComposite createHComposite(Composite parent, int style) {
		HComposite composite = new HComposite(parent, style);
		// A default GridLayout: one column with standard margins.
		composite.setLayout(new GridLayout());
		return composite;
	}

	/** A group with the title, the number of columns and whether they are of equal width. */
	public static HGroup createGroup(Composite parent, String text, int numColumns, boolean makeColumnsEqualWidth) {
		HGroup group = new HGroup(parent, SWT.NONE);
		group.setText(text == null ? "" : text);
		group.setLayout(new GridLayout(numColumns, makeColumnsEqualWidth));
		// GridData only takes effect when the parent uses a GridLayout; here it makes the group
		// span the width.
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * Every button overload ends here, and style alone decides push, check or radio.
	 */
	private static HButton createButton(Composite parent, int style, String text, Image image, SelectionListener listener) {
		HButton button = new HButton(parent, style);
		button.setText(text == null ? "" : text);
		if (image != null) {
			button.setImage(image);
		}
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	public static HButton createButton(Composite parent, String text, SelectionListener listener) {
		return createButton(parent, SWT.PUSH, text, null, listener);
	}

	public static HButton createButton(Composite parent, String text, Image image, SelectionListener listener) {
		return createButton(parent, SWT.PUSH, text, image, listener);
	}

	/** A push button with the image at the bundle-relative path. */
	public static HButton createButton(Composite parent, String text, String imagePath, SelectionListener listener) {
		// A null path gives a button with no image rather than a lookup.
		return createButton(parent, SWT.PUSH, text, imagePath == null ? null : ResourceManager.getImage(imagePath), listener);
	}

	public static HButton createCheckButton(Composite parent, String text, SelectionListener listener) {
		return createButton(parent, SWT.CHECK, text, null, listener);
	}

	public static HButton createCheckButton(Composite parent, String text, boolean selected, SelectionListener listener) {
		HButton button = createButton(parent, SWT.CHECK, text, null, listener);
		// Set after the listener is added, but setSelection doesn't fire selection events, so the
		// listener isn't called here.
		button.setSelection(selected);
		return button;
	}

	public static HButton createRadioButton(Composite parent, String text, SelectionListener listener) {
		return createButton(parent, SWT.RADIO, text, null, listener);
	}

	/**
	 * The flag comes last here but before the listener in createCheckButton.
	 */
	public static HButton createRadioButton(Composite parent, String text, SelectionListener listener, boolean selected) {
		HButton button = createButton(parent, SWT.RADIO, text, null, listener);
		button.setSelection(selected);
		return button;
	}

	public static Combo createCombo(Composite parent, String[] items, SelectionListener listener, int style) {
		Combo combo = new Combo(parent, style);
		if (items != null) {
			combo.setItems(items);
			if (items.length > 0) {
				// Selecting item 0 keeps a non-empty combo from showing blank; an empty array
				// leaves nothing selected.
				combo.select(0);
			}
		}
		if (listener != null) {
			combo.addSelectionListener(listener);
		}
		return combo;
	}

	public static HToolBar createToolBar(Composite parent) {
		// Default: a horizontal flat bar with text to the right of images.
		return createToolBar(parent, false, SWT.FLAT | SWT.RIGHT);
	}

	/** A tool bar, vertical or horizontal, of the style. */
	public static HToolBar createToolBar(Composite parent, boolean vertical, int style) {
		// The direction flag is added to the style, so vertical with FLAT gives FLAT | VERTICAL;
		// callers pass neither direction themselves.
		return new HToolBar(parent, style | (vertical ? SWT.VERTICAL : SWT.HORIZONTAL));
	}

	public static ToolItem createToolItem(ToolBar toolBar, String text, SelectionListener listener) {
		// The cast picks the Image overload, since a bare null would be ambiguous against the
		// String one.
		return createToolItem(toolBar, text, (Image) null, listener);
	}

	public static ToolItem createToolItem(ToolBar toolBar, String text, Image image, SelectionListener listener) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(text == null ? "" : text);
		if (image != null) {
			item.setImage(image);
		}
		if (listener != null) {
			item.addSelectionListener(listener);
		}
		return item;
	}

	/** A tool item with the image at the bundle-relative path. */
	public static ToolItem createToolItem(ToolBar toolBar, String text, String imagePath, SelectionListener listener) {
		return createToolItem(toolBar, text, imagePath == null ? null : ResourceManager.getImage(imagePath), listener);
	}

	public static HCTabFolder createTabFolder(Composite parent) {
		HCTabFolder folder = new HCTabFolder(parent, SWT.BORDER | SWT.FLAT);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// False selects CTabFolder's curved tab look instead of the simple one.
		folder.setSimple(false);
		return folder;
	}

	/** A tab showing the control (which may be set later). */
	public static CTabItem createTabItem(CTabFolder folder, String text, Control control) {
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(text == null ? "" : text);
		if (control != null) {
			item.setControl(control);
		}
		// Only the first tab added becomes selected; later tabs leave the selection as it is.
		if (folder.getSelection() == null) {
			folder.setSelection(item);
		}
		return item;
	}

	/** Runs the task in a progress dialog with an open-ended bar; a failure is shown as an error. */
	public static void runUnknownStepProgress(Shell shell, String title, IRunnableWithProgress runnable) {
		final String dialogTitle = title;
		// Subclassed so the title is set in configureShell, which runs when the dialog's shell is
		// created.
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				if (dialogTitle != null) {
					newShell.setText(dialogTitle);
				}
			}
		};
		try {
			// fork true runs the task off the UI thread, so it must reach widgets through the
			// Display; cancelable false gives no cancel button.
			dialog.run(true, false, runnable);
		} catch (InvocationTargetException e) {
			// The wrapper holds the task's own exception, and its message, or its toString when it
			// has none, becomes the error text.
			Throwable cause = e.getTargetException() == null ? e : e.getTargetException();
			DialogAssistant.openError(cause.getLocalizedMessage() == null ? cause.toString() : cause.getLocalizedMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag rather than swallowing it.
			Thread.currentThread().interrupt();
		}
	}
}
