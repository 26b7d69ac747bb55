/*
 * Splits the view into an audit tag tree on the left (weight 18) and a listing grid on the right
 * that shows the analysis result for the selected tag. Selecting a tag looks up its result by name
 * in the tag analyzer's map and hands it to the grid. After a tag edit the grid calls
 * reAnalyzeTag, which re-runs the analysis and refreshes the tree.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * 审核标识Composite
 */
public class AuditTagComposite extends HComposite {
	private AuditAnalysisUtil util;
	/**
	 * 对应清单表格
	 */
	private BaseGridComposite  tagInfoGridComposite;
	private AuditTagTreeComposite cmpAuditTagTree;
	private List<AuditTag> auditTags;
	
	public AuditTagComposite(Composite parent, AuditAnalysisUtil util) {
		super(parent, SWT.NONE);
		this.util=util;
		setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.HORIZONTAL | SWT.LEFT);
		createAuditTagTree(sashForm);
		// The grid is created after the tree's selection listener is added, and setUIInput at the
		// end of the constructor sends the first selection event.
		tagInfoGridComposite=new AuditTagListingGridComposite(sashForm, this, util);
		sashForm.setWeights(new int[] {18, 82});
		auditTags = util.getTagAuditAnalyze().getAuditTags();
		cmpAuditTagTree.setInput(auditTags);
		
		setUIInput();
	}
	
	public void reAnalyzeTag(){
		TagAuditAnalyze tagAuditAnalyze= util.getTagAuditAnalyze();
		tagAuditAnalyze.analyze(util.getProject());
		setUIInput();
	}
	
	/**
	 * Refreshes the tree, then sends a synthetic Selection event to its grid so listeners re-run
	 * for the current selection and the listing grid matches the new analysis.
	 */
	public void setUIInput() {
		GridUtil.gridRefresh(cmpAuditTagTree.getGridTreeViewer());
		cmpAuditTagTree.getGrid().notifyListeners(SWT.Selection,new Event());
	}

	
	private void createAuditTagTree(HSimpleSashForm sashForm) {
		cmpAuditTagTree = new AuditTagTreeComposite(sashForm, this, util);
		
		cmpAuditTagTree.getGridTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if(selection instanceof StructuredSelection){
					AuditTag aTag = (AuditTag)  ((StructuredSelection) selection).getFirstElement();
					// An empty selection gives a null first element and clears the grid; a tag
					// name missing from the map also gives null, which the grid treats the same
					// way.
					if(aTag==null){
						tagInfoGridComposite.setInput(null);
					}else{
						AuditTagAnalyzeResult aResult=util.getTagAuditAnalyze().getaTagListingMap().get(aTag.getName());
						tagInfoGridComposite.setInput(aResult);
					}
				}else{
					tagInfoGridComposite.setInput(null);
				}
			}
		});
		
		
	}
}
