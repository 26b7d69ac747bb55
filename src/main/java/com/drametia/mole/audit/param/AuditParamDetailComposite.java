/*
 * Shows a read-only grid of one variable's field names and their current values. setInput takes a
 * Tuple of the variable name and an array of field names. The content provider returns that array
 * as flat rows with no children. The data viewer shows each element as the fieldName column and
 * fetches the value column through the analizer, using the variable name it remembered.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tuple.Tuple;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 审核参数详细部件
 */
public class AuditParamDetailComposite extends BaseGridComposite {

	/** 变量处理类 */
	private AuditAnalizer analizer;

	/** 评论绑定参数名称 */
	private String paramName;

	public AuditParamDetailComposite(Composite parent, AuditAnalizer analizer) {
		// Columns come from the named grid scheme resource.
		super(parent, "auditParamGridScheme.xml", SWT.NONE);
		this.analizer = analizer;

	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// Turns cell selection off so clicks select whole rows. The owning composite reads those
		// rows through getSelection.
		this.grid.setCellSelectionEnabled(false);
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	@Override
	public void setInput(Object data) {
		// For input that is not a Tuple, paramName keeps its previous value and the data is passed
		// on unchanged.
		if (data instanceof Tuple) {
			@SuppressWarnings("unchecked")
			Tuple<String, String[]> tuple = (Tuple<String, String[]>) data;
			paramName = tuple.left();
		}
		super.setInput(data);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(String.class, new EasyDataViewer() {

			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				if ("fieldName".equals(fieldName)) {
					return obj;
				}
				if ("value".equals(fieldName)) {
					// Each row element is the field name itself. It is combined with the
					// remembered variable name into a display name, and that name's value is read
					// back.
					String dParamName = AuditParamDetailComposite.this.analizer.getDispalyParamName(
							AuditParamDetailComposite.this.paramName,
							(String) obj);
					return AuditParamDetailComposite.this.analizer.getParamValue(dParamName);
				}
				return super.getFieldValue(obj, fieldName);
			}

		});
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				if (input instanceof Tuple) {
					@SuppressWarnings({ "unchecked" })
					Tuple<String, String[]> tuple = (Tuple<String, String[]>) input;
					return (Object[]) tuple.right();
				}
				return super.getElements(input);
			}
			public boolean hasChildren(Object element) {
				return false;
			}
		});
	}

}
