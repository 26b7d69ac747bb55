/*
 * Wraps a bordered, wrapping text box that mirrors a Summary's fields. Every text change, whether
 * typed or set by code, is parsed with SummaryUtil.fieldsStr2List and written back to the bound
 * summary.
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

public class FieldsScreenComposite extends HComposite {
	
	private Text screen;
	private Summary summary;
	
	public FieldsScreenComposite(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(new FillLayout());
		createMain();
	}

	private void createMain() {
		screen = WidgetFactory.createText(this, "", SWT.BORDER|SWT.WRAP);
		screen.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (summary != null) {
					summary.setFields(SummaryUtil.fieldsStr2List(screen.getText()));
				}
			}
		});
	}

	/**
	 * The summary is bound before setText, so the modify listener fired by setText writes the
	 * parsed list into this summary. The argument must not be null, since getFieldsStr is called
	 * on it.
	 */
	public void setInput(Summary summary) {
		this.summary = summary;
		screen.setText(summary.getFieldsStr());
	}

	public String getText() {
		if (screen != null) {
			return screen.getText();
		}
		return null;
	}

	public void setText(String text) {
		if (screen != null) {
			screen.setText(text);
		}
	}
}
