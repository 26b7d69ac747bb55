/*
 * Shows audit tags as a list on the left and a two-column property grid for the selected tag on
 * the right. The tags and a per-tag result map come from the project analizer's TagAuditAnalyze
 * and are read once in the constructor. Grid rows are the fixed field names in AUDITTAGFIELDS. The
 * data viewer maps each row name to a value from selAuditTag. A selection change stores the tag
 * and refreshes the grid. The first tag is selected at the end of construction.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.AuditAnalizerConstant;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class AuditTagParamComposite extends HComposite{

	private TreeViewer cmpLeftTagTree;
	private BaseGridComposite cmpRightTagInfo;
	
	/**
	 * Shared by the selection listener, the grid data viewer and getSelectionParam; null means no
	 * tag is selected, and the value cells then show empty text.
	 */
	private AuditTag selAuditTag;
	
	private Project project ;
	
	public AuditTagParamComposite(Composite cmpCenter,Project project) {
		super(cmpCenter, SWT.NONE);
		
		this.project = project;
		
		AuditAnalizer auditAnalizer 			=   project.getAuditAnalizer();
		TagAuditAnalyze tagAuditAnalyze = auditAnalizer.getTagAuditAnalyze();
		
		List<AuditTag> auditTags = tagAuditAnalyze.getAuditTags();
	
		// Captured by the data viewer and looked up by tag name; it is not re-read later.
		Map<String,AuditTagAnalyzeResult> getaTagListingMap = tagAuditAnalyze.getaTagListingMap();
		
		setLayout(new FillLayout());
		
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.LEFT | SWT.HORIZONTAL);
		cmpLeftTagTree = new TreeViewer(sashForm, SWT.V_SCROLL | SWT.BORDER);
		cmpLeftTagTree.setContentProvider(new CommonContentProvider());
		cmpLeftTagTree.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				// The cast assumes every input element is an AuditTag.
				AuditTag aTag = (AuditTag)element;
				
				return aTag.getName();
			}
		});
		
		cmpRightTagInfo = new BaseGridComposite(sashForm, "auditParamGridScheme.xml", SWT.NONE);
		
		cmpRightTagInfo.registDataViewer(new EasyDataViewer(){
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// Each grid row object is the field-name string itself, so the name column shows
				// it unchanged.
				if("fieldName".equals(fieldName))
					return obj;
				
				if("value".equals(fieldName)){
					if(selAuditTag == null){
						return "";
					}
					
					String fName = (String)obj;
					
					// Value rows are chosen by matching the row name; names outside the four
					// handled here show empty text.
					if(StringUtil.sameStr("名称", fName)){
						return selAuditTag.getName();
					}
					
					if(StringUtil.sameStr("说明", fName)){
						return selAuditTag.getRemark();
					}
					
					if(StringUtil.sameStr("清单结论", fName)){
						return "清单核增核减信息，详见导出审核报告";
					}
					
					if(StringUtil.sameStr("核增核减", fName)){
						AuditTagAnalyzeResult aResult = getaTagListingMap.get(selAuditTag.getName());
						// The result is looked up by the tag's name and its total difference is
						// formatted for display.
						return StringUtil.formatDoubleValue(aResult.getTotalDiff());
					}
					
					return "";
				}
				
				return "";
			}
			
		}, String.class);
		
		sashForm.setWeights(new int[] {30, 70});
		
		cmpRightTagInfo.setInput(AuditAnalizerConstant.AUDITTAGFIELDS);
		
		cmpLeftTagTree.setInput(auditTags);
		
		// Registered before the initial setSelection below; JFace fires selection-changed on a
		// programmatic setSelection, so the grid is filled for the first tag.
		cmpLeftTagTree.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				selAuditTag = null;
				// A non-structured selection leaves selAuditTag null without refreshing the grid.
				if(selection instanceof StructuredSelection){
					selAuditTag = (AuditTag)((StructuredSelection)selection).getFirstElement();
					cmpRightTagInfo.getGridTreeViewer().refresh();
				}
			}
		});
		
		if(!CollectionUtil.isEmpty(auditTags)){
			cmpLeftTagTree.setSelection(new StructuredSelection(auditTags.get(0)));
		}
	}
	
	/**
	 * A null adapter is ignored.
	 */
	public void addGridMouseListener(MouseAdapter mouseAdapter){
		if(mouseAdapter != null)
			cmpRightTagInfo.getGrid().addMouseListener(mouseAdapter);
	}
	
	/**
	 * Returns null when no grid rows are selected or no tag is selected. Otherwise it
	 * concatenates, with no separator, the analizer's display name for the tag paired with each
	 * selected row's first-column text.
	 */
	public String getSelectionParam(){
		GridItem[] gridItems = cmpRightTagInfo.getGrid().getSelection();
		if(CollectionUtil.isEmpty(gridItems))
			return null;
		
		if(selAuditTag == null)
			return null;
		
		StringBuffer sbResult = new StringBuffer();
		AuditAnalizer analizer = project.getAuditAnalizer();
		
		for(GridItem gridItem:gridItems){
			sbResult.append(analizer.getDispalyAuditTagName(selAuditTag.getName(), gridItem.getText(0)));
		}
		
		
		return sbResult.toString();
	}
	
}
