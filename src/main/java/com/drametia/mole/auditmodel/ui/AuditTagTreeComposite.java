/*
 * Shows the audit tags found by a tag analysis as grid rows and lets the user rename a tag in
 * place through a two-column combo editor filled from the project's tag manager. When a new name
 * is committed, the registered data viewer moves the tag's analysis result to that name in the
 * shared TagAuditAnalyze list and map, and writes the name onto every BaseAudit of the affected
 * listings. It then asks auditTagComposite to rebuild the view. Clearing the name drops the tag
 * and blanks those listings' tags instead.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TableComboTextCellEditor;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 审核标记视图，根据审核标记统计的结果
 */
public class AuditTagTreeComposite extends BaseGridComposite {

	private AuditTagComposite auditTagComposite;
	private AuditAnalysisUtil util;
	
	/**
	 * The data viewer and the name editor are installed only after both collaborators are stored.
	 * The objects they install read util and auditTagComposite only when an edit happens.
	 */
	public AuditTagTreeComposite(Composite parent, AuditTagComposite auditTagComposite, AuditAnalysisUtil util) {
		super(parent,"auditTagGridScheme.xml",SWT.NONE);
		this.auditTagComposite = auditTagComposite;
		this.util = util;
		setDataViewer();
		addAuditTagEditingSupport(this.columnGenerator);
		
	}
	
	/**
	 * 为审核标记增加单元格编辑
	 * @param generator
	 */
	private void addAuditTagEditingSupport(ColumnGenerator generator){
		generator.setEditingSupport("name", new DefaultEditingSupport(gridTreeViewer, "name", generator.getDataViewers()){
			private TableComboTextCellEditor comboxEditor = null;
					
			@Override
			public void setValue(Object element, Object value) {
				super.setValue(element, value);
			}

			@Override
			public boolean canEdit(Object element) {
				if(element instanceof AuditTag)
					return true;
				else
					return false;
			}

			@Override
			public CellEditor getCellEditor(final Object element) {
				// Non-tag elements, and a project whose tag catalogue is null or empty, fall back
				// to the default editor from DefaultEditingSupport.
				if(!(element instanceof AuditTag))
					return super.getCellEditor(element);
				
				Project project = util.getProject();
				AuditAnalizer auditAnalizer = project.getAuditAnalizer();
				AuditTagManager tagMgr = auditAnalizer.getTagMgr();
				String[][] auditTagInfo = tagMgr.getAuditTagInfo();
				if(auditTagInfo == null || auditTagInfo.length==0){
					return super.getCellEditor(element);
				}
				
				// The combo editor is built and registered with the viewer only on first use, then
				// reused. Its items are reloaded on every call, so tags created by an earlier
				// rename appear in the list.
				if (comboxEditor == null) { 
					comboxEditor = new TableComboTextCellEditor(grid,new String[]{"标记","说明"},2){
						// The activate override has an empty body, so the base editor's activation
						// behaviour does not run.
						public void activate(ColumnViewerEditorActivationEvent activationEvent) {
							
						}
					};
					gridTreeViewer.addNewCellEditor(comboxEditor);
				} 
				comboxEditor.setItems(auditTagInfo);
				AuditTag auditTag = (AuditTag)element;
				comboxEditor.setValue(auditTag.getName());
				
				return comboxEditor;
			}
		});
	}
	
	@Override
	public void setDataViewer() {
		registDataViewer(new EasyDataViewer() {
			@Override
			public RefreshType setFieldValue(Object obj,
					String fieldName, Object element) {
				// Only the name field is handled here; any other field goes to the base viewer.
				// Returning NONE leaves the refresh to auditTagComposite.setUIInput.
				if(StringUtil.sameStr(fieldName, "name")){
					 String newTagName = (String)element;
					 AuditTag aTag = (AuditTag)obj;
					 if(StringUtil.sameStr(newTagName, aTag.getName()))
						 return RefreshType.NONE;
					 TagAuditAnalyze tagAuditAnalyze = util.getTagAuditAnalyze();
					 Map<String, AuditTagAnalyzeResult> tagResultMap = tagAuditAnalyze.getaTagListingMap();
					 List<AuditTag> auditTags = tagAuditAnalyze.getAuditTags();
					 // The old result is read before anything is removed, so its listings can
					 // still be retagged after the map entry is gone.
					 AuditTagAnalyzeResult originResult = tagResultMap.get(aTag.getName());
					 if(StringUtil.isStringEmptyOrNull(newTagName)){ //标记被清空
						 tagResultMap.remove(aTag.getName());
						 auditTags.remove(aTag);
						 setListingAuditTag(originResult,"");
					 }else{
						 AuditTagManager tagMgr = util.getProject().getAuditAnalizer().getTagMgr();
						 AuditTag find = tagMgr.find(newTagName);
						 // An unknown name is registered with an empty description. The value
						 // returned by addTag is used as the new tag's index in the manager's tag
						 // list.
						 if(find == null){//新增审核标记
							 int addTag = tagMgr.addTag(newTagName, "");
							 find = tagMgr.getAuditTags().get(addTag);
						 }
						 setListingAuditTag(originResult, newTagName);
						 // Example: renaming A to B when B is not listed adds B to the list, with
						 // A's result under key B. When B is already listed, A's result is merged
						 // into B's. Either way, A is then removed from both the list and the map.
						 if(!auditTags.contains(find)){//没有这个项
							 auditTags.add(find);
							 tagResultMap.put(find.getName(), originResult);
						 }else{//有这个项
							 AuditTagAnalyzeResult newResult = tagResultMap.get(find.getName());
							 newResult.merge(originResult);
						 }
						 auditTags.remove(aTag);
						 tagResultMap.remove(aTag.getName());
					 }
					 auditTagComposite.setUIInput();
					 return RefreshType.NONE;
				}
				return super.setFieldValue(obj, fieldName, element);
			}}
		, new Class<?>[]{AuditTag.class});
	}
	
	/**
	 * Sets the given tag text on the audit of each listing in the result, skipping audits that are
	 * not BaseAudit. A null result, such as a tag with no map entry, does nothing.
	 */
	private void setListingAuditTag(AuditTagAnalyzeResult aResult,String newTag){
		if(aResult == null)
			return;
		
		List<Listing> listings = aResult.getListings();
		for(Listing listing:listings){
			IAudit audit = listing.getAudit();
			if(audit instanceof BaseAudit){
				((BaseAudit)audit).setTag(newTag);
			}
		}
	}

	@Override
	public Control createTopPart(Composite parent) {
		HComposite cmpContainer = new HComposite(parent,SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		cmpContainer.setLayout(gridLayout);
		cmpContainer.createLabel(cmpContainer, "审核标记");
		return cmpContainer;
	}
}
