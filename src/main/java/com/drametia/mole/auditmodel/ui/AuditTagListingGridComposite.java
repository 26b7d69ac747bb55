/*
 * Shows the listings behind one audit tag analysis result in a grid configured by
 * auditTagListingGridScheme.xml, with footer cells for a label and the total difference. The
 * audit.tag column is editable only on CostItem rows, where it offers a two-column combo of known
 * tags. The chosen value is written through the row's data viewer. The owning AuditTagComposite is
 * then asked to re-analyze, which refreshes the tag tree and feeds a new result back into
 * setInput.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TableComboTextCellEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 审核标识产生的清单表格
 */
public class AuditTagListingGridComposite extends BaseGridComposite {
	private AuditAnalysisUtil util;
	private AuditTagComposite auditTagComposite;
	
	/**
	 * The current result; setInput resets it, and the total footer reads it each time it renders.
	 */
	private AuditTagAnalyzeResult aResult;
	
	public AuditTagListingGridComposite(Composite parent,AuditTagComposite auditTagComposite,AuditAnalysisUtil util) {
		super(parent, "auditTagListingGridScheme.xml", SWT.NONE);
		this.util=util;
		this.auditTagComposite=auditTagComposite;
		registDataViewer(new ListingDataViewer(), new Class[] { Listing.class});
	}
	
	@Override
	public Control createTopPart(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		cmpContainer.setLayout(gridLayout);
		cmpContainer.createLabel(cmpContainer, "清单列表");
		return cmpContainer;
	}
	
	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		
		//增加审核标识编辑支持
		addAuditTagEditingSupport(columnGenerator);
		
		buildGridFooter();
	}
	
	
	/**
	 * Footers attach only to columns that the scheme defines; a missing name or audit.totalDiff
	 * column is skipped.
	 */
	private void buildGridFooter() {
		grid.setFooterVisible(true);
		//核增核减
		GridColumn col = getColByField("name");
		if(col!=null){
			col.setFooterRenderer(getNameFooterRender());
		}
		//核增核减合计
		col = getColByField("audit.totalDiff");
		if(col!=null){
			col.setFooterRenderer(getTotalDiffFooterRender());
		}
	}
	
	private ColumnFooterRender getTotalDiffFooterRender() {
		ColumnFooterRender columnFooterRender = new ColumnFooterRender(new IColumnFooterProvider() {
			public String getColumnFooterText() {
				// With no result shown the total footer reads 0; otherwise it shows the result's
				// total difference, formatted by the keep-3-digits helper, right-aligned in red.
				if(aResult==null){
					return "0";
				}
				return StringUtil.formatDecimalKeep3Digits(aResult.getTotalDiff());
			}
			//合计行对齐方式
			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
		columnFooterRender.setResetForecolor(true);
		columnFooterRender.setForeColor(SWT.COLOR_RED);
		return columnFooterRender;
	}
	
	private ColumnFooterRender getNameFooterRender() {
		ColumnFooterRender columnFooterRender = new ColumnFooterRender(new IColumnFooterProvider() {
			
			@Override
			public String getColumnFooterText() {
				return "核增核减";
			}
			
			@Override
			public int getFooterAlignment() {
				return SWT.CENTER;
			}
		}){
			// Draws the fixed, centered label footer in blue.
			public void setCustomizeForeground(GC gc) {
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
		     };
		};
		columnFooterRender.setResetForecolor(true);
		return columnFooterRender;
	}
	
	/**
	 * 审核标识列编辑支持
	 */
	private void addAuditTagEditingSupport(ColumnGenerator generator) {
		generator.setEditingSupport("audit.tag", new DefaultEditingSupport(gridTreeViewer, 
				"audit.tag", generator.getDataViewers()) {
			private TableComboTextCellEditor comboxEditor;
			@Override
			public void setValue(Object element, Object value) {
				// The value is written only when a data viewer is registered for the row's class.
				// A successful write triggers a full tag re-analysis, which replaces this grid's
				// input.
				if (element != null) {
					AbstractDataViewer dataViewer = getDataViewer(element.getClass());
					if(dataViewer!=null){
						dataViewer.setFieldValue(element, getFieldName(), value);
						auditTagComposite.reAnalyzeTag();
					}
				}
			}
			//只有CostItem才可以编辑
			@Override
			public boolean canEdit(Object element) {
				if(element instanceof CostItem){
					return true;
				}
				return false;
			}
			
			@Override
			public CellEditor getCellEditor(Object element) {
				if(!(element instanceof CostItem)){
					return super.getCellEditor(element);
				}
				// Tags come from the project's audit analyzer; a null or empty tag table falls
				// back to the default editor.
				Project project=util.getProject();
				AuditAnalizer auditAnalizer = project.getAuditAnalizer();
				AuditTagManager tagMgr = auditAnalizer.getTagMgr();
				
				String[][] auditTagInfo = tagMgr.getAuditTagInfo();

				if(auditTagInfo==null || auditTagInfo.length==0){
					return super.getCellEditor(element);
				}
				
				// Each editing support creates the combo editor and registers it with the viewer
				// only once, then reuses it. Its items are reloaded on every call, so newly added
				// tags appear.
				if(comboxEditor==null){
					comboxEditor= new TableComboTextCellEditor(grid,new String[]{"标记","说明"}, 2){
						// The empty activate override means activation runs none of the base
						// editor's activation logic.
						@Override
						public void activate(ColumnViewerEditorActivationEvent activationEvent) {
						}
					};
					gridTreeViewer.addNewCellEditor(comboxEditor);
				}
				
				comboxEditor.setItems(auditTagInfo);
				CostItem costItem=(CostItem) element;
				IAudit audit = costItem.getAudit();
				// Preselects the row's current tag when its audit is a BaseAudit.
				if(audit instanceof BaseAudit){
					comboxEditor.setValue(((BaseAudit) audit).getTag());
				}
				return comboxEditor;
			}
		});
	}
	
	public void setInput(Object data) {
		// Clearing aResult first keeps the footer at 0 whenever the input is not an
		// AuditTagAnalyzeResult, including null.
		aResult=null;
		if(data==null || !(data instanceof AuditTagAnalyzeResult)){
			super.setInput(null);
			return;
		}
		aResult=(AuditTagAnalyzeResult)data;
		
		// The grid rows are the result's listings, handled by the ListingDataViewer registered for
		// Listing.
		super.setInput(aResult.getListings());
	}
}
