/*
 * Imports a bid list file into a newly created project through a dialog. createDialogArea builds
 * an ImportComposite subclass that adds an auto-quota checkbox and a quota group with two radio
 * buttons and the autoSetQuotaBtn_OLD checkbox. It then reads the project name, city, county and
 * VER value from the file with one StAX pass. On OK, okPressed validates the form, fills a
 * ProjectDataModel and creates the project. It then imports and saves in a progress dialog, using
 * a ConvertConfig read from the quota controls. Errors are shown in an information dialog.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.zb.util.ZbUtil;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImportZBDialog extends CommonDialog {
	private String filePath;
	private ImportComposite importComposite;
	/**
	 * Lives inside the quota group; its own listener forces it off unless quotaBtn_05 is selected.
	 */
	private Button autoSetQuotaBtn_OLD;	
	private Group group;
	private Button quotaBtn_17, quotaBtn_05;
	/**
	 * VER attribute of the INVITEBIDDINGPROJECT element, captured by initCityNCountry; stays null
	 * when the file is absent or has no such attribute.
	 */
	private String ver;
	/**
	 * Set by okPressed and reset to null when the import fails, so callers of getPdm see null
	 * after a failed import.
	 */
	private ProjectDataModel pdm;
	private Button autoSetQuotaBtn;

	public ImportZBDialog(Shell parentShell, String filePath) {
		super(parentShell);
		this.filePath = filePath;
	}

	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite)super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		// The quota widgets and group fields are assigned inside createCheckBar, so the listeners
		// and otherHandle below rely on the composite having built its check bar first.
		this.importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE) {
			protected Composite createCheckBar(Group grpMain) {
				Composite parent =  super.createCheckBar(grpMain);
				new Label(parent, SWT.NONE);
				autoSetQuotaBtn = new Button(parent, SWT.CHECK);
				autoSetQuotaBtn.setText("自动套定额");
				autoSetQuotaBtn.setSelection(true);
				// Free users cannot tick the box. Otherwise the group follows the chosen cost
				// quota: with a 17 quota and the box ticked, the group shows with the 17 radio on
				// and the old box hidden. With another quota and the box ticked, the 05 radio is
				// on and the old box is visible but unticked. Unticking always hides the group and
				// clears all three.
				autoSetQuotaBtn.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						if(isFreeUser()){
							e.doit = false;
							autoSetQuotaBtn.setSelection(false);
							return;
						}
						String text = cmbCostQuota.getText();
						boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
						//----- 前置条件
						if(StringUtil.isStringEmptyOrNull(text)){
							group.setEnabled(false);
							group.setVisible(false);
						}
						//17定额
						if(CostQuotaUtil.is17CostQuota(text)){
							if(isAutoSetQuota){
								group.setEnabled(true);
								group.setVisible(true);
								quotaBtn_17.setSelection(true);
								quotaBtn_05.setSelection(false);
								
								autoSetQuotaBtn_OLD.setSelection(false);
								autoSetQuotaBtn_OLD.setVisible(false);
							}else{
								group.setEnabled(false);
								group.setVisible(false);
								quotaBtn_17.setSelection(false);
								quotaBtn_05.setSelection(false);
								
								autoSetQuotaBtn_OLD.setSelection(false);
								autoSetQuotaBtn_OLD.setVisible(false);
							}
							
						}else{
							if(isAutoSetQuota){
								group.setEnabled(true);
								group.setVisible(true);
								quotaBtn_17.setSelection(false);
								quotaBtn_05.setSelection(true);
								quotaBtn_05.setVisible(true);
								
								autoSetQuotaBtn_OLD.setSelection(false);
								autoSetQuotaBtn_OLD.setVisible(true);
							}else{
								group.setEnabled(false);
								group.setVisible(false);
								quotaBtn_17.setSelection(false);
								quotaBtn_05.setSelection(false);
								
								autoSetQuotaBtn_OLD.setSelection(false);
								autoSetQuotaBtn_OLD.setVisible(false);
							}
						}
					}
				});
				
				// The group has no layout set here, so the group and its buttons are positioned
				// with absolute bounds.
				group = new Group(parent, SWT.NONE);
				group.setText("定额");
				group.setBounds(10, 10, 300 , 100);
				quotaBtn_17 = new Button(group, SWT.RADIO);
				quotaBtn_17.setText("17定额");
				quotaBtn_17.setSelection(true);
				quotaBtn_17.setBounds(10, 20, 70, 20);
				// This listener and the next one keep exactly one of the two radios selected.
				// Choosing 17 also clears the old-quota box, which only applies to the 05 quota.
				quotaBtn_17.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						boolean isAutoSetQuota_17 = quotaBtn_17.getSelection();
						if(isAutoSetQuota_17){
							quotaBtn_05.setSelection(false);
							autoSetQuotaBtn_OLD.setSelection(false);
						}else{
							quotaBtn_05.setSelection(true);
						}
					}
				});
				quotaBtn_05 = new Button(group, SWT.RADIO);
				quotaBtn_05.setText("05定额");
				quotaBtn_05.setSelection(false);
				quotaBtn_05.setBounds(10, 40, 70, 20);
				quotaBtn_05.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
						if(isAutoSetQuota_05){
							quotaBtn_17.setSelection(false);
						}else{
							quotaBtn_17.setSelection(true);
						}
					}
				});
				autoSetQuotaBtn_OLD = new Button(group, SWT.CHECK);
				autoSetQuotaBtn_OLD.setText("旧定额");
				autoSetQuotaBtn_OLD.setSelection(false);
				autoSetQuotaBtn_OLD.setBounds(80, 40, 70, 20);
				// Free users are blocked. For others the box keeps its state only while the 05
				// radio is selected and is forced off otherwise.
				autoSetQuotaBtn_OLD.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						if(isFreeUser()){
							e.doit = false;
							autoSetQuotaBtn_OLD.setSelection(false);
							return;
						}
						boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
						if(isAutoSetQuota_05){
							if(autoSetQuotaBtn_OLD.getSelection()){
								autoSetQuotaBtn_OLD.setSelection(true);
							}else{
								autoSetQuotaBtn_OLD.setSelection(false);
							}
						}else{
							autoSetQuotaBtn_OLD.setSelection(false);
						}
					}
				});
				
				// Without the privilege, both checkboxes get the paid-member suffix and are
				// unticked; the second block also hides the old box. The privilege service is
				// queried once per block.
				if(!enableAutoSetQuota("自动套定额")){
					autoSetQuotaBtn_OLD.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
					autoSetQuotaBtn_OLD.setSelection(false);
				}
				
				if(!enableAutoSetQuota("自动套定额")){
					autoSetQuotaBtn.setText(autoSetQuotaBtn.getText() + "（会员版付费功能）");
					autoSetQuotaBtn.setSelection(false);
					
					autoSetQuotaBtn_OLD.setVisible(false);
				}
				
				return parent;
			}

			protected void createCtrlPriceButton(Composite comp) {
				//取消单价按钮
			}
			
			// Syncs the quota controls with the currently chosen cost quota and does nothing when
			// none is chosen. Unlike the checkbox listener, it also disables the radio that does
			// not apply: 05 for a 17 quota, 17 otherwise. For a non-17 quota without the
			// privilege, it disables the auto checkbox.
			protected void otherHandle(){
					String text = cmbCostQuota.getText();
					boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
					//----- 前置条件
					if(StringUtil.isStringEmptyOrNull(text)){
						return;
					}
					//17定额
					if(CostQuotaUtil.is17CostQuota(text)){
						if(isAutoSetQuota){
							group.setEnabled(true);
							group.setVisible(true);
							quotaBtn_17.setSelection(true);
							
							quotaBtn_05.setEnabled(false);
							quotaBtn_05.setSelection(false);
							
							autoSetQuotaBtn_OLD.setVisible(false);
						}else{
							group.setEnabled(false);
							group.setVisible(false);
							quotaBtn_17.setSelection(false);
							
							quotaBtn_05.setEnabled(false);
							quotaBtn_05.setSelection(false);
							
							autoSetQuotaBtn_OLD.setVisible(false);
						}
						
					}else{
						if(!enableAutoSetQuota("自动套定额")){
							autoSetQuotaBtn.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
							autoSetQuotaBtn.setEnabled(false);
							autoSetQuotaBtn.setSelection(false);
							
							autoSetQuotaBtn_OLD.setVisible(false);
							
							quotaBtn_05.setEnabled(false);
							quotaBtn_05.setSelection(false);
							
							quotaBtn_17.setSelection(false);
						}else{
							if(isAutoSetQuota){
								group.setEnabled(true);
								group.setVisible(true);
								quotaBtn_17.setSelection(false);
								quotaBtn_17.setEnabled(false);
								
								quotaBtn_05.setEnabled(true);
								quotaBtn_05.setSelection(true);
								
								autoSetQuotaBtn_OLD.setVisible(true);
							}else{
								group.setEnabled(false);
								group.setVisible(false);
								quotaBtn_17.setSelection(false);
								
								quotaBtn_05.setEnabled(false);
								quotaBtn_05.setSelection(false);
								
								autoSetQuotaBtn_OLD.setVisible(false);
							}
						}
					}
			}
		};
		// initCityNCountry must run before setDefalutCostQuota, because it is what fills ver from
		// the file.
		importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.XM17.getName());
		importComposite.setBLZB("投标报价");
		importComposite.unitCostOnly();
		initCityNCountry();
		setDefalutCostQuota();
		cmpContainer.pack();
		return cmpContainer;
	}

	/**
	 * Reads forward through the file once and does nothing if the path is null or missing. It
	 * stops as soon as both a city and a county item have been seen, otherwise it reads to the
	 * end. XML errors are printed and ignored, and the reader is always closed in finally.
	 */
	private void initCityNCountry() {
		if(filePath == null){
			return;
		}
		if(new File(filePath).exists() == false){
			return;
		}
		
		XMLInputFactory factory=XMLInputFactory.newInstance();   
		// Coalescing makes the PRJNAME text arrive as one character event, so the single next()
		// below gets the whole name.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true); 
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			// A null result falls back to GB18030. The reader opened below skips any byte-order
			// mark before the StAX parser sees it.
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			if(encoding == null){
				encoding = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
		    XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
		    String attr, valueAttr;
		    boolean findCity = false, 
		    		findCountry = false;
		    outer: 
		    while(reader.hasNext())
	    	{
		    	int event=reader.next();
		    	if (event == XMLStreamConstants.START_ELEMENT)
		    	{
		    		if("INVITEBIDDINGPROJECT".equals(reader.getLocalName())){
		    			Map<String, String> nodeAttributes = getNodeAttributes(reader);
		    			String version = nodeAttributes.get("VER");
		    			if(version != null){
		    				ver = version;
		    			}
		    		}
		    		else if ("PRJNAME".equals(reader.getLocalName()))
	    			{
	    				// Reads character data right after the PRJNAME start tag; an empty element is skipped.
	    				reader.next();
	    				if(reader.hasText()){
	    					importComposite.setPrjName(reader.getText());
	    				}
	    			}
	    			else if("CONDSITEM".equals(reader.getLocalName())){
	    				Map<String, String> nodeAttributes = getNodeAttributes(reader);
	    				attr = nodeAttributes.get("NAME");
	    				valueAttr = nodeAttributes.get("VALUE");
	    				if(attr != null && valueAttr != null){
	    					if("地市".equals(attr)){
	    						importComposite.setCity(valueAttr);
	    						findCity = true;
	    					}else if("区县".equals(attr)){
	    						importComposite.setCountry(valueAttr);
	    						findCountry = true;
	    					}
	    					// Example: a CONDSITEM with NAME set to the city key, then one with
	    					// the county key, ends the scan after the second. The VER attribute is
	    					// only picked up if INVITEBIDDINGPROJECT comes before that point.
	    					if(findCity && findCountry){
	    						break outer;
	    					}
	    				}
	    			}
	    		}
	    	}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(inputReader);
			inputReader = null;
		}
	}
	
	private void setDefalutCostQuota(){
		importComposite.setDefalutCostQuota(ver);
	}

	/**
	 * Keys are attribute local names, so two attributes with the same local name in different
	 * namespaces collapse to the last one read.
	 */
	private Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		Map<String, String> attributes = new HashMap<String, String>();
		String key;
		String value;
		int count = reader.getAttributeCount();
		for(int index = 0; index<count; index++){
			key = reader.getAttributeLocalName(index);
			value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		return attributes;
	}

	/**
	 * Asks the privilege service afresh on each call; nothing is cached.
	 */
	private boolean enableAutoSetQuota(String power){
		IPrivilegeService service = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		return service.canUseStatus(power, false);
	}
	
	private boolean isFreeUser(){
		return FunctionSwitcherFactory.getFuncSwitch().isFreeUser();
	}

	/**
	 * Each check that fails returns and leaves the dialog open for correction. An incomplete-data
	 * message is shown before any project is created.
	 */
	protected void okPressed()
	{
		if (!importComposite.checkFileName()) return;

		if (!importComposite.checkFxfee()) return;

		pdm = importComposite.fillPdm();
		String mateDBName = pdm.getMateDBName();
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) { //数据不完整
			DialogAssistant.openInfomation(msg);
			return;
		}

		//1、创建新文件
		if (!importComposite.createNewProject(pdm)) return;

		// The mate DB name is captured before createNewProject and written back after it, so the
		// value from the form is what the import sees.
		pdm.setMateDBName(mateDBName);
		//3、导入文件
		if(!importZBFile(pdm)){
			// Only the return code is set here; the dialog is not closed, and getPdm now returns
			// null.
			pdm = null;
			super.setReturnCode(Window.OK);
		}else{
			super.okPressed();
		}
	}
	
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		// Enforces a minimum width of 400: a computed 320 becomes 400, while 500 is kept.
		point.x = point.x < 400 ? 400: point.x;
		return point;
	}

	/**
	 * The helper is registered with ProjectHelperManager before the project is initialised. On
	 * success, saveZBFile has already closed and deregistered it; when the file is rejected or
	 * import errors occur, it is closed and deregistered here. Only the first error message is
	 * shown.
	 */
	private boolean importZBFile(ProjectDataModel pdm) {
		boolean result = false;
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			Project project = helper.initProject(false);
			// Marks the project structure as unit-cost only when the model says so; otherwise the
			// parameter is set to null.
			project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE",
					pdm.isUnitCost() ? "UNIT_COST_STRUCT_TYPE" : null);
			
			if(ZbUtil.canImportFile(project, filePath)){
				List<String> errors = importZBFile(pdm, helper, project);
				if(errors.isEmpty()){
					result = true;
				}else{
					helper.close();
					ProjectHelperManager.getInstance().removeProjectHelper(pdm);
					result = false;
					DialogAssistant.openInfomation(errors.get(0));
				}
			}else{
				helper.close();
				helper.close();
				ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			}
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Returns the errors collected by import and save; an empty list means both succeeded. The
	 * ConvertConfig is built before forking because it reads SWT widgets, which must be accessed
	 * on the UI thread. The list is filled from the worker thread.
	 */
	public List<String> importZBFile(final ProjectDataModel pdm, final ProjectHelper helper, final Project project){
		final List<String> errors = new ArrayList<String>(1);
		final ConvertConfig config = getConfig();
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入ZB招标文件");
		try {
			// Forked and not cancelable. An exception thrown by the runnable is printed and added
			// to the returned list.
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入ZB招标文件中…", IProgressMonitor.UNKNOWN);
					//导入报价招标文件
					ZbUtil.importZBFile(filePath, project, config, errors);
					// Import errors skip the save, and the helper is left open for the caller to
					// close.
					if(!errors.isEmpty()){
						monitor.done();
						return;
					}
					//1.保存文件
					monitor.subTask("保存招标文件");
					saveZBFile(pdm, helper, errors);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			errors.add("导入ZB招标文件失败");
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return errors;
	}

	//根据界面选项生成导入配置
	private ConvertConfig getConfig() {
		ConvertConfig convertConfig = new ConvertConfig();
		convertConfig.setAutoSetSubCode(importComposite.isAutoListingCode());//自动列清单编码
		convertConfig.setAutoSetQuota_17(quotaBtn_17.getSelection());//自动套17定额
		convertConfig.setAutoSetQuota(quotaBtn_05.getSelection());//自动套定额
		convertConfig.setAutoSetQuota_OLD(autoSetQuotaBtn_OLD.getSelection());//自动套旧定额
		return convertConfig;
	}

	protected void configureShell(Shell newShell) {
		// The title is set before the superclass configures the shell.
		newShell.setText("导入招标清单");
		super.configureShell(newShell);
	}
	
	public ProjectDataModel getPdm() {
		return pdm;
	}
	
	/**
	 * Only when no errors are present, it recalculates all quantities and then the totals before
	 * saving, and any save failure is appended to errors. In every case the helper is then closed
	 * and removed from ProjectHelperManager, so callers must not use it afterwards.
	 */
	public void saveZBFile(ProjectDataModel pdm, ProjectHelper helper,
			List<String> errors) {
		if (errors.isEmpty()) {
			if (helper.getProject() != null) {
				helper.getProject().reCalcAllQty();
				helper.getProject().calc();
			}

			try {
				helper.save(false);
			} catch (IOException e) {
				errors.add("招标文件保存失败");
				e.printStackTrace();
			} catch (BusinessException e) {
				errors.add("招标文件保存失败");
				e.printStackTrace();
			} catch (Exception e) {
				errors.add(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (!errors.isEmpty()) {
			
		}
		helper.close();
		ProjectHelperManager.getInstance().removeProjectHelper(pdm);
	}
	
}
