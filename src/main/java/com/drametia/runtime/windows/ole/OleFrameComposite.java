/*
 * Shows a Word document in an SWT text box, one line per paragraph, and lets callers insert text
 * at the caret. The edited lines are written back as paragraphs. The document is opened in the
 * constructor and closed by the dispose listener.
 */
package com.drametia.runtime.windows.ole;

import com.drametia.support.log.HyLogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** Stand-in for the embedded Word editor: shows the document one paragraph per line for editing, inserts variables at the caret and saves the edited paragraphs back (Apache POI). */
public class OleFrameComposite extends Composite {

	private WordDocument document;

	private Text text;

	public OleFrameComposite(Composite parent, File file) {
		super(parent, SWT.BORDER);
		// The listener is registered before the document is opened, so both the dispose on failure
		// below and any later disposal close the document when it is present.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (document != null) {
					document.close();
					document = null;
				}
			}
		});
		try {
			document = new WordDocument(file);
		} catch (IOException e) {
			// A file that cannot be read disposes the widget and surfaces as
			// IllegalArgumentException naming the file.
			dispose();
			throw new IllegalArgumentException(file.getName() + ": " + e.getMessage(), e);
		}
		setLayout(new FillLayout());
		text = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		StringBuilder sb = new StringBuilder();
		List<String> paragraphs = document.getParagraphTexts();
		for (int i = 0; i < paragraphs.size(); i++) {
			if (i > 0) {
				sb.append(Text.DELIMITER);
			}
			sb.append(paragraphs.get(i));
		}
		text.setText(sb.toString());
	}

	public void insertStringVariant(String variant) {
		if (variant != null && !text.isDisposed()) {
			text.insert(variant);
			text.setFocus();
		}
	}

	public boolean doSave(File file) {
		// The limit of -1 keeps trailing empty lines, so "a\r\n\r\n" gives three paragraphs: "a",
		// "" and "".
		List<String> lines = Arrays.asList(text.getText().split("\r\n|\n|\r", -1));
		try {
			document.setParagraphTexts(lines);
			document.save(file);
			return true;
		} catch (IOException e) {
			// A failed save is only logged, and the caller sees false.
			HyLogUtil.logError("document not saved: " + e.getMessage());
			return false;
		}
	}
}
