/*
 * Edits a summary's field list as comma-separated text: a text screen above a parameter grid,
 * where double-clicking a parameter appends its code to the text. Changes to the text reach the
 * summary through the screen's own modify listener, so this class only updates the text.
 * setSummary must bind a summary before edits reach it.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.basic.exception.RuleException;
import com.drametia.mole.zbfx.basic.model.Param;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.ParamReader;
import com.drametia.mole.zbfx.intf.ISummaryChange;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FieldsComposite extends HComposite implements ISummaryChange {
	
	protected Summary summary;
	protected FieldsScreenComposite screen;
	protected BaseParamComposite param;
	
	public FieldsComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout(1);
		this.setLayout(layout);
		createTop(this);
		createScreen(this);
		createParam(this);
		addEvent();
	}

	/**
	 * A RuleException is reported in a dialog and the grid gets a null input; construction
	 * continues.
	 */
	protected Composite createParam(Composite parent) {
		param = new BaseParamComposite(parent, "ParamScheme.xml");
		List<Param> params = null;
		try {
			params = ParamReader.readParam(ParamReader.class, "Param.xml");
		} catch (RuleException e) {
			e.printStackTrace();
			DialogAssistant.openError(e.getMessage());
		}
		param.setInput(params);
		if (param == null)
			return null;
		param.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return param;
	}

	protected Composite createScreen(Composite parent) {
		screen = new FieldsScreenComposite(parent);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 70;
		screen.setLayoutData(data);
		return screen;
	}

	protected Composite createTop(Composite parent) {
		return null;
	}
	
	private void addEvent() {
		addParamMouseEvent();
	}

	private void addParamMouseEvent() {
		param.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Param selParam = param.getSelectParam();
				if (selParam == null)
					return;
				String screenText = screen.getText();
				if (screenText == null)
					return;
				// Example: text "a,b" with selected code "c" becomes "a,b,c". Selecting "b"
				// instead shows an info message and leaves the text unchanged. Empty text becomes
				// just "c".
				if (!screenText.equals("")) {
					String[] fields = screenText.split(",");
					for (String field : fields) {
						if (field.equals(selParam.getCode())) {
							DialogAssistant.openInfomation("已加入参数"+field);
							return;
						}
					}
					screen.setText(screenText+","+selParam.getCode());
				} else {
					screen.setText(selParam.getCode());
				}
			}
		});
	}

	@Override
	public void setSummary(Summary summary) {
		this.summary = summary;
		if (summary != null) {
			if (screen != null)
				screen.setInput(summary);
		}
	}
}
