/*
 * Builds the form for creating a new project and turns its widgets into a ProjectDataModel. The
 * widgets cover name, code, compilation type and contract form, pricing method, city and county,
 * cost quota, cost level, gravel, tax and unit-project templates. On construction it lays out the
 * widgets, then restores a default form saved as XML under the workbench path, or falls back to
 * the inherited automatic quota selection when none can be read. Three combos depend on each
 * other: changeCalType narrows the quota list, fillCmbType reloads the compilation types and shows
 * or hides the contract form, and locateMateDBByRule adds or removes the simulated-list pricing
 * entry. okPressed validates the form, fills the model and settles any clash with an existing
 * project file before the caller goes on.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.comm.CommPlugin;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.logservice.AliLogService;
import com.drametia.mole.molemanager.create.dialog.UnitTempletaComposite;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.mole.molemanager.filemanage.compsite.CommProjCreateComposite;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Fields used here but not declared here, such as txtName, cmbCity, cmbCounty, cmbCostQuota,
 * cmbCostLevel, lstRuleFile, pdm, taxTypeList, screeType and defMateDB, are inherited from
 * CommProjCreateComposite.
 */
public class ProjectCreateComposite extends CommProjCreateComposite{
	
	private Combo cmbType;
	private Combo cmbScreeType;  //碎砾石
    private Button btnDefault;
	private Combo cmbTax; //税金
	
	//项目简要信息，包括“工程名称”、“编号”、“编制类型”、“合同形式”、“计价方式”、“地市”、“区县”、“计税方法”等
	private final String pbFilePath = "UserData/" ;// 文件的存放目录SystemPathInfo.getWorkBenchPath()
		
	/**
	 * Joined as getWorkBenchPath() + pbFilePath + pbFileName into one default-form file, which the
	 * constructor reads and saveProjectBriefTemplate overwrites.
	 */
	private final String pbFileName = "PBTemplate.xml" ;//项目基本信息的xml文件名

	
	/**
	 * When null or empty, fillPdm uses the default work catalog instead.
	 */
	private String initPath ;//工程文件存放目录
	
	public void setInitPath(String initPath) {
		this.initPath = initPath;
	}
	/**
	 * Builds the model from the widgets only on the first call. Later calls return the model last
	 * built by fillPdm, or the one swapped in from CopyProjectDialog, so widget edits made after
	 * that are not included.
	 */
	public ProjectDataModel getPdm() {
		if(pdm==null)fillPdm();
		return pdm;
	}
	
	/**
	 * Order matters: the widgets must exist before initUnitTemp and the template restore touch
	 * them. A readable saved template takes the place of automatic quota location, and
	 * changeCalType then re-filters the quota list for the restored pricing method.
	 */
	public ProjectCreateComposite(Composite parent,String initPath) {
		
		super(parent);
		this.initPath=initPath;
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true,true).applyTo(this);
		
		createBodyContent(this);
		
        initUnitTemp(); //初始化单位工程模版
		
		ProjectDataModel pdmTmp ;
		pdmTmp = readProjectBriefTemplate();
		if(pdmTmp!=null){
			iniProjectBriefIntf(pdmTmp);
			changeCalType();
		}else{
			autoLocateCostQuota();
		}
		
		txtName.setFocus();
	}
	
	/**
	 * Calls CostQuotaVerManager.getUnitProject once per quota file and discards the results; with
	 * no quota files nothing happens.
	 */
	private void initUnitTemp() {
		if(CollectionUtil.isEmpty(lstRuleFile)){
			return;
		}
		lstRuleFile.stream().forEach(file -> CostQuotaVerManager.getUnitProject(file));
	}
	/**
	 * Lets the parent pick a quota, then re-applies the pricing-method filter so the quota list
	 * and compilation types match that pick.
	 */
	@Override
	protected void autoLocateCostQuota(){
		super.autoLocateCostQuota();
		changeCalType();
	}
	/**
	 * Clears the area, tax-type and compilation-type list references. fillCmbType assigns
	 * orgTypeOption again on its next run; areaList and taxTypeList are not refilled here.
	 */
	public void close() {
		areaList = null ;
		taxTypeList = null ;
		orgTypeOption = null ;
	}
	
	/**
	 * Returns true only when every check passes and pdm holds the model to create. Checks run in
	 * order: non-empty name, legal file-name characters, price-information file, machine-shift
	 * file, required fields, then a clash with an existing file. The first failure shows a message
	 * and returns false, and the later checks do not run.
	 */
	public boolean okPressed(){
		String projectName = txtName.getText().trim();//工程名称
		
		if(StringUtil.isEmpty(projectName)){
			DialogAssistant.openInfomation("工程名称不能为空，请重新输入!");
			return false;
		}
		
		//检查文件名称是否合法
		if (FileUtil.checkFileNameLegality(projectName) == false) {
			DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
			return false;
		}
		
		
		// Rebuilds pdm from the widgets so the file checks below see the current selections.
		fillPdm();
		
		// With no price-information file chosen, a default name is set by quota generation: one
		// for 16 quotas, one for 17 quotas, otherwise the general base price. A chosen file is
		// opened as name + ".zhj" under the month-file path and must pass the format check.
		if(StringUtil.isStringEmptyOrNull(pdm.getMonFileName())){
			pdm.setMonFileName("六个专业福建省统一基价");
			if(CostQuotaUtil.is16CostQuota(pdm.getRuleFileName())){
				pdm.setMonFileName("福建省2016材机综合单价");
			}else if(CostQuotaUtil.is17CostQuota(pdm.getRuleFileName())){
				pdm.setMonFileName("福建省2021定额材料综合价");
			}
		}else if(isReportPeriodEmpty(pdm.getMonFileName() + ".zhj", SystemPathInfo.getMonthFilePath() + pdm.getMonFileName() + ".zhj")){
			DialogAssistant.openInfomation("信息价：《" + pdm.getMonFileName() + "》为空的信息价文件，请重新下载。");
			return false;
		}
		// The machine-shift file is optional; only a named one is checked, with the .tbj extension
		// under the same month-file path.
		if(!StringUtil.isStringEmptyOrNull(pdm.getJxtb())
				&& isReportPeriodEmpty(pdm.getJxtb() + ".tbj", SystemPathInfo.getMonthFilePath() + pdm.getJxtb() + ".tbj")){
			DialogAssistant.openInfomation("机械台班：《" + pdm.getJxtb() + "》为空的机械台班文件，请重新下载。");
			return false;
		}
		// An empty string means the model is complete; otherwise it holds one or both messages.
		String msg = checkPrjInfoIntegrality(pdm);
		if(msg.length()>0){
			txtName.setFocus();
			DialogAssistant.openInfomation(msg);
			return false;
		}
		try{
			// mkdirs also creates any missing parent folders of the project directory.
			File f = new File(pdm.getFilePath());
			if(!f.exists() || !f.isDirectory()){
				f.mkdirs();
			}
			
			String newFileName=pdm.getName()+FileExtension.FILE_EXTENSION;
			File newf  = null;
			newf = new File(f.getPath(),newFileName);
			// A same-named project file already in the directory opens CopyProjectDialog.
			// Cancelling aborts; confirming replaces pdm with the dialog's current model and
			// rebuilds the target file from its path and file name.
			if(newf.exists() && newf.isFile()){
				CopyProjectDialog dialog = new CopyProjectDialog(
						this.getShell(),pdm,"修改工程信息","工作区中已存在相同文件名称的工程文件，");//如果存在
				if(dialog.open()!=Dialog.OK)return false;
				pdm = dialog.getCurPrjDataModel();
				newf = new File(pdm.getFilePath(),pdm.getFileName());
				
			}
			// Reached only after every check has passed, so only confirmed creations are logged.
			addProjectCreateLog(pdm);
		}catch(CommException e){
			DialogAssistant.openInfomation(e.getMessage());
			return false;
		}
		
		
		return true;
	}

	/**
	 * 记录工程建立的信息
	 * @param pdm 
	 * */
	private void addProjectCreateLog(ProjectDataModel pdm) {
		// Does nothing when the log service is disabled. Otherwise it records the quota, the
		// pricing method and the unit-project list under the createFile operation.
		if(AliLogService.isEnable()){
			Map<String,String> params = new HashMap<String,String>();
			params.put("costQuota", pdm.getRuleFileName());
			params.put("calcType", pdm.getCalcType());
			params.put("spec", pdm.getUnitPrjList());
			AliLogService.getLogInstance().addOpLog("createFile",params);
		}		
	}
	/**
	 * Always builds a fresh model and discards any earlier pdm. Placeholder text in the name box
	 * counts as an empty name; the file name is then just the extension, and
	 * checkPrjInfoIntegrality rejects it in okPressed.
	 */
	private void fillPdm(){
		pdm = new ProjectDataModel();
		pdm.setByTemplate(false);
		if(txtName.getText().equals("请输入工程名称")){
			pdm.setName("");
		}else{
			pdm.setName(txtName.getText().trim());
		}
		
		pdm.setCode(txtCode.getText());
		pdm.setCity(cmbCity.getText());
		pdm.setCounty(cmbCounty.getText());
		pdm.setCalcType(cmbCalType.getText());
		pdm.setType(cmbType.getText());
		pdm.setTax(cmbTax.getText());
		pdm.setRuleFileName(cmbCostQuota.getText());
		pdm.setScreeType(cmbScreeType.getText());
		
		// A non-empty initPath wins over the default work catalog. Either path gets a trailing
		// backslash so a file name can be appended directly.
		File f =  new File(SystemPathInfo.getDefaultWorkCatalog());
		if(!StringUtil.isStringEmptyOrNull(initPath)){
			pdm.setFilePath(FileUtil.includeTrailingBackslash(initPath));
		}else{
			pdm.setFilePath(FileUtil.includeTrailingBackslash(f.getPath()));
		}
		pdm.setFileName(pdm.getName() + FileExtension.FILE_EXTENSION);
		
		pdm.setMateDBName(defMateDB);
		
		// The default month year is the current calendar year as a string, taken when the model is
		// built.
		pdm.setSamePeriod(true);
		pdm.setDefMonYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		
		// True only for the unit-project fee level text; any other level, including an empty
		// combo, gives false.
		pdm.setUnitCost("单位工程取费".equals(cmbCostLevel.getText()));
		pdm.setFxFee(null);
		
		
		String calcType = cmbCalType.getText();
		
		// The contract form is stored only under simulated-list pricing; for the other methods it
		// stays unset in the fresh model.
		if(SL_CALCTYPE.equals(calcType)){
			pdm.setHtxs(htCombo.getText());
		}
		pdm.setCreateDate(new Date(System.currentTimeMillis()));
		pdm.setUnitPrjList(unitTempletaComposite.selectUnitPrj());
		
	}

	/**
	 * Closes the named period file through PeriodInfoServiceImpl before checkMonFileFormat reads
	 * the full path. Returns true when the format check fails, which okPressed reports as an empty
	 * file to download again.
	 */
	private boolean isReportPeriodEmpty(String name, String fullName)
	{
		PeriodInfoServiceImpl.closeDB4OFile(name);

		return	!PeriodInfoServiceImpl.checkMonFileFormat(fullName);
	}
	
	/**
	 * Saves the current form as the default template. Unlike okPressed, an empty name is allowed;
	 * only a non-empty illegal name stops the save after a message. If the directory cannot be
	 * made, result becomes false but the write is still attempted. Any exception while writing
	 * shows a failure message and gives false.
	 */
	public boolean saveProjectBriefTemplate(){
		//保存为默认配置
		boolean result = true;
		
		String projectName = txtName.getText().trim();//工程名称
		
		if(!StringUtil.isEmpty(projectName)){
			if (FileUtil.checkFileNameLegality(projectName) == false) {
				DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
				return true;
			}
		}
		
		fillPdm();
		
		try{
			//保存预配置模版的路径与名称
			String path = SystemPathInfo.getWorkBenchPath() + pbFilePath ;
			File f = new File(path);
			if(!f.exists() && !f.isDirectory() && !f.mkdirs()){
				result = false;
			}
			path = path + pbFileName;
			
			// Registered the same way as in getDefaultProjectBriefInfo, which reads this file
			// back.
			ConfigAssistant configAssistant = ConfigAssistant.getDefault();
			configAssistant.addLoaderByClass(new Class[]{CommPlugin.class})
				.alias(ProjectDataModel.class, "ProjectDataModel") //别名
				;
			
			configAssistant.saveToXML(pdm, path);
			DialogAssistant.openInfomation("保存成功。");
		}catch(Exception e)
		{
			e.printStackTrace();
			DialogAssistant.openInfomation("保存失败。");
			result = false ;
		}

		return result ;
	}
	
	/**
	 * Any exception while reading or casting gives null, so the constructor falls back to
	 * automatic quota location.
	 */
	private ProjectDataModel readProjectBriefTemplate(){
		try{
			return (ProjectDataModel) getDefaultProjectBriefInfo();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Returns null when the template path is absent or is not a regular file.
	 */
	private Object getDefaultProjectBriefInfo(){
		String path = SystemPathInfo.getWorkBenchPath() + pbFilePath + pbFileName;
		File f = new File(path);
		if(f.exists() && f.isFile()){
			return ConfigAssistant.getDefault().addLoaderByClass(new Class[]{CommPlugin.class})
					.alias(ProjectDataModel.class, "ProjectDataModel") //别名
					.readConfig(path);
		}
		return null ;
	}

	/**
	 * Restores the widgets from a saved template. A null field selects the first item. Text
	 * missing from a combo gives indexOf -1, which SWT's select ignores, so the previous selection
	 * stays.
	 */
	private void iniProjectBriefIntf(ProjectDataModel pdmTemp){
		int selIndex=0;
		int htIndex=0;
		txtName.setText(pdmTemp.getName());
		txtCode.setText(pdmTemp.getCode());
		
		selIndex = pdmTemp.getRuleFileName()==null?0:cmbCostQuota.indexOf(pdmTemp.getRuleFileName());
		cmbCostQuota.select(selIndex) ; //取费模板
		// Fires the quota listeners, including changeCalType, so the compilation types and
		// pricing-method list match the restored quota before cmbType is set.
		cmbCostQuota.notifyListeners(SWT.Selection, new Event());
		
		selIndex = pdmTemp.getType()==null?0:cmbType.indexOf(pdmTemp.getType());
		cmbType.select(selIndex);
		
		htIndex = StringUtil.isEmpty(pdmTemp.getHtxs())?0:htCombo.indexOf(pdmTemp.getHtxs());
		htCombo.select(htIndex);
		
		try{
			// On a read-only combo, setText takes effect only when the text matches an existing
			// item.
			cmbCalType.setText(pdmTemp.getCalcType());
			selIndex = pdmTemp.getCity()==null?0:cmbCity.indexOf(pdmTemp.getCity());
			cmbCity.select(selIndex) ; //地区
			// The county is looked up after the city's Selection listeners have run.
			cmbCity.notifyListeners(SWT.Selection, new Event());
			selIndex = pdmTemp.getCounty()==null?0:cmbCounty.indexOf(pdmTemp.getCounty());
			cmbCounty.select(selIndex);
					
			selIndex = pdmTemp.getTax()==null?0:cmbTax.indexOf(pdmTemp.getTax());
			cmbTax.select(selIndex);
			
			selIndex = pdmTemp.getScreeType()==null?0:cmbScreeType.indexOf(pdmTemp.getScreeType());
			cmbScreeType.select(selIndex);
			
			cmbCostLevel.setText(pdmTemp.isUnitCost()?"单位工程取费":"分部工程取费");
			
			this.unitTempletaComposite.initUnitPrj(pdmTemp.getUnitPrjList());
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			pdmTemp = null;
		}
	}
	
	/**
	 * Each value is trimmed before the check, so a name of only spaces counts as empty. If both
	 * checks fail, the two messages are joined by CRLF.
	 */
	private String checkPrjInfoIntegrality(ProjectDataModel dataModel){
		StringBuilder stringBuilder = new StringBuilder();
		boolean hasMessage = false;
		if(StringUtil.isEmpty(dataModel.getName().trim())){
			stringBuilder.append("工程名称不能为空,请输入工程名称。");
			hasMessage = true;
		}
		if(StringUtil.isEmpty(dataModel.getRuleFileName().trim())){
			stringBuilder.append(hasMessage?"\r\n" + "取费模板不能为空，请选择取费模板。":"取费模板不能为空，请选择取费模板。");
		}
		return stringBuilder.toString();
	}

	private Combo cmbCalType;
	private Combo htCombo;
	private Composite htComposite;
	private UnitTempletaComposite unitTempletaComposite;
	/**
	 * Exact text of the simulated-list pricing item; every comparison with combo text uses this
	 * string.
	 */
	private final String SL_CALCTYPE="模拟清单计价";
	
	/**
	 * Lays out a seven-column grid in row order; blank labels fill leftover cells so each row
	 * wraps in the right place. Every keyed control is created before buildKeyEvent, which wires
	 * them together.
	 */
	private Composite createBodyContent(Composite parent) {
        HGroup group = new HGroup(parent, SWT.NONE);
        group.setText("工程信息");
        GridLayoutFactory.fillDefaults().applyTo(group);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(group);
        
        Composite container = WidgetFactory.createHComposite(group, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(7).spacing(5, 8).applyTo(container);
        GridDataFactory.fillDefaults().indent(0, 10).grab(true, true).applyTo(container);
        
        // 名称
        this.createPrjName(container);
        // 编号
        this.createPrjCode(container);
		
		Label lblType = new Label(container, SWT.NONE);
		lblType.setText("　编制类型");
		
		// 编制类型与合同形式
		createLBCom(container);
		
		// 空白
		new Label(container, SWT.NONE);
        
		Label lblCalType = new Label(container, SWT.NONE); // 计价方式
		lblCalType.setText("计价方式");

		// Three methods, with the first selected. locateMateDBByRule may later remove or re-add
		// the simulated-list entry.
		cmbCalType = new Combo(container, SWT.READ_ONLY); //计价方式
		cmbCalType.add("清单计价");
		cmbCalType.add("定额计价");
		cmbCalType.add(SL_CALCTYPE);
		cmbCalType.select(0);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(cmbCalType);
		cmbCalType.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeCalType();
			}
		});
		// 地区
        this.createPrjArea(container);
		
		// 空白
		new Label(container, SWT.NONE);
		
        // 取费模板
        this.createCostQuota(container);
        
        // Every quota change re-runs changeCalType.
        cmbCostQuota.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeCalType();
			}
		});
        // 造价等级
        this.createCostType(container);
		
        // 空白
        new Label(container, SWT.NONE);
        
        // Primes the area combos; the county Selection event runs its listeners with the first
        // choice.
        cmbCity.select(0) ;
        cmbCounty.select(0);
        cmbCounty.notifyListeners(SWT.Selection, new Event());
        
        Label lblScreeType = new Label(container, SWT.NONE);
        lblScreeType.setText("碎 砾 石");
        lblScreeType.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        cmbScreeType = new Combo(container, SWT.READ_ONLY); //碎砾石
        // Items come from the inherited screeType option; when it is null the combo stays empty.
        if(screeType!=null){
        	cmbScreeType.removeAll();
        	for(OptionItem oitem : screeType.getOptionItemList()){
        		cmbScreeType.add(oitem.getName());
        	}
        	cmbScreeType.select(0);
        }
        
        cmbScreeType.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));

        Label lblTax = new Label(container, SWT.NONE);
        lblTax.setText("　税    金");
        
        cmbTax = new Combo(container, SWT.READ_ONLY); //税金
        // Items from every tax option are appended in order. select(0) repeats for each option
        // that has items and always lands on the first item overall.
        if(taxTypeList!=null){
        	cmbTax.removeAll();
        	for(Option o:taxTypeList){
        		if(o.getOptionItemList()!=null){
		            for(OptionItem oi:o.getOptionItemList()){
		            	cmbTax.add(oi.getName());
		            }
		            cmbTax.select(0);
        		}
            }
        }
        
        GridData gdTax = new GridData(GridData.FILL_HORIZONTAL);
        cmbTax.setLayoutData(gdTax);
        
        cmbTax.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
        
        new Label(container, SWT.NONE);//设置单位工程模版的位置
        
        // Spans all seven columns on its own row, below the field rows.
        unitTempletaComposite = new UnitTempletaComposite(container, SWT.NONE);
        
        GridLayoutFactory.fillDefaults().applyTo(unitTempletaComposite);
        
        GridDataFactory.fillDefaults().span(7, 1).applyTo(unitTempletaComposite);
        
        // 按钮布局
        createCurButtonBar(container);
        
        WidgetFactory.createHLabel(container, "", SWT.NONE);
        
        buildKeyEvent();
        
        return container;
	}
	/**
	 * Simulated-list pricing offers only quota names containing "17". If the current quota is not
	 * one of them, the first item is selected. Otherwise the same quota is selected again in the
	 * new list, matched by text.
	 */
	private void changeCalType() {
		String text = cmbCalType.getText();
		String selectQuota = cmbCostQuota.getText();
		List<String> files = new ArrayList<String>();
		// Example under simulated-list pricing: quotas [A, B17, C17] with B17 selected become
		// [B17, C17], and indexOf finds B17 at 0. With A selected, indexOf returns -1 and
		// selectIndex 0 picks B17.
		int selectIndex = cmbCostQuota.getSelectionIndex();
		if(StringUtil.sameStr(SL_CALCTYPE,text)){
			for(String fileName : lstRuleFile){
				if(fileName.contains("17")){
					files.add(fileName);
				}
			}
			if(!selectQuota.contains("17")){
				selectIndex = 0;
			}
		}else{
			// Uses lstRuleFile itself; it is only read here and turned into an array below.
			files = lstRuleFile;
		}
		cmbCostQuota.setItems(files.toArray(new String[]{}));
		int textIndex = cmbCostQuota.indexOf(selectQuota);
		cmbCostQuota.select(textIndex==-1?selectIndex:textIndex);
		// The quota or pricing method may have changed, so the compilation types and contract-form
		// visibility are refreshed.
		fillCmbType();
	}
	/**
	 * cmbType and the contract-form group share one two-column cell. cmbCalType is still null when
	 * fillCmbType runs here, so updataHtCom treats the method as empty and hides the group.
	 */
	private void createLBCom(Composite container) {
		Composite composite = new Composite(container, SWT.NONE);
		
	    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
	    GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(composite);
		
	    cmbType = new Combo(composite, SWT.READ_ONLY);
	    
	    htComposite = new Composite(composite, SWT.NONE);
	    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(htComposite);
	    GridDataFactory.fillDefaults().grab(true, false).applyTo(htComposite);
	    
	    new Label(htComposite, SWT.NONE).setText("合同形式");
	    htCombo = new Combo(htComposite, SWT.READ_ONLY);
		htCombo.add("总价包干");
		htCombo.add("单价包干");
		htCombo.add("标后单价包干");
		htCombo.select(0);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(htCombo);
	    
		fillCmbType();
	}
	
	/**
	 * exclude takes the hidden group out of the layout. When the group is shown, cmbType gets a
	 * width hint of 90 so both fit in the cell; otherwise cmbType spans both columns.
	 */
	private void updataHtCom() {
		String calcType = "";
		if(cmbCalType!=null&&!cmbCalType.isDisposed()){
			calcType=cmbCalType.getText();
		}
		if(SL_CALCTYPE.equals(calcType)){
			GridData layoutData = (GridData) htComposite.getLayoutData();
			layoutData.exclude=false;
			htComposite.setVisible(true);
			GridDataFactory.fillDefaults().hint(90, -1).applyTo(cmbType);
			htComposite.getParent().layout();
		}else{
			GridData layoutData = (GridData) htComposite.getLayoutData();
			layoutData.exclude=true;
			htComposite.setVisible(false);
			GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(cmbType);
			htComposite.getParent().layout();
		}
	}

	/**
	 * After the parent reacts to a quota change, the unit-project types follow the quota text.
	 * Quotas without 17 lose the simulated-list method, and the first method is selected if it was
	 * chosen. 17 quotas get it back, appended once at the end.
	 */
	@Override
	protected void locateMateDBByRule() {
		super.locateMateDBByRule();
		String text = cmbCostQuota.getText();
		unitTempletaComposite.changeUnitPrjType(text);
		if(text.indexOf("17")==-1){
			String type = cmbCalType.getText();
			if(cmbCalType.indexOf(SL_CALCTYPE)!=-1){
				cmbCalType.remove(SL_CALCTYPE);
			}
			if(StringUtil.sameStr(SL_CALCTYPE, type)){
				cmbCalType.select(0);
			}
		}else{
			if(!existSLType()){
				cmbCalType.add(SL_CALCTYPE);
			}
		}
	
	}
	private boolean existSLType() {
		for(String item :cmbCalType.getItems()){
			if(StringUtil.sameStr(item, SL_CALCTYPE)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Picks the compilation-type option by priority: simulated-list pricing first, then a 17
	 * quota, else the general list. The old type text is kept when the new list has it, otherwise
	 * the first item is chosen; a missing option leaves cmbType as it was. The null and disposed
	 * checks cover calls made before cmbCostQuota or cmbCalType exist.
	 */
	protected void fillCmbType() {
		String text="";
		String calcType="";
        if(cmbCostQuota!=null&&!cmbCostQuota.isDisposed()){
		    text = cmbCostQuota.getText();
        }
        if(cmbCalType!=null&&!cmbCalType.isDisposed()){
        	calcType=cmbCalType.getText();
        }
        if(StringUtil.sameStr(calcType, SL_CALCTYPE)){
			orgTypeOption = SystemOption.getOptionList("概况信息").getOptionByName("2017模拟清单编制类型");
        }else if(CostQuotaUtil.is17CostQuota(text)){
			orgTypeOption = SystemOption.getOptionList("概况信息").getOptionByName("2017编制类型");
		}else{
			orgTypeOption = SystemOption.getOptionList("概况信息").getOptionByName("编制类型");
        }
        if(orgTypeOption!=null){
        	String cmbText = cmbType.getText();
        	cmbType.removeAll();
            for(OptionItem oi:orgTypeOption.getOptionItemList()){
            	cmbType.add(oi.getName());
            }
            int index = cmbType.indexOf(cmbText);
            cmbType.select(index==-1?0:index);
        }
        updataHtCom();
	}
	
	/**
	 * Spans six of the seven columns; the growing blank label pushes the two buttons right, and
	 * the label added after this fills the seventh column.
	 */
	private void createCurButtonBar(Composite parent) {
		Composite compButtonBar = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(compButtonBar);
		GridDataFactory.fillDefaults().grab(true, false).span(6, 1).indent(0, 5).applyTo(compButtonBar);
		
		Label lblFille = new Label(compButtonBar, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(lblFille);
		
		btnDefault = new Button(compButtonBar, SWT.NONE) ;
		btnDefault.setText("存为默认") ;
		btnDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveProjectBriefTemplate() ;
			}
		});
		
		Button btnClear = new Button(compButtonBar, SWT.NONE);
		btnClear.setText(" 清　空 ");
		btnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clearProjectBrief();
			}
		});
	}
	protected void cancelPressed() {
		return ;
	}
	
	/**
	 * Resets every field to its first item, then fires the area events, re-runs automatic quota
	 * location and fires the quota event so the dependent lists follow the reset values.
	 */
	private void clearProjectBrief() {
		txtName.setText("") ;
		txtName.setFocus() ;
		txtCode.setText("") ;
		cmbCalType.select(0);		
		cmbCity.select(0) ;
		cmbCounty.select(0);
		cmbTax.select(0) ;
		cmbCostLevel.select(0) ;
		cmbCostQuota.select(0);
		cmbType.select(0) ;
		cmbScreeType.select(0);
		cmbCity.notifyListeners(SWT.Selection, new Event()) ;
		cmbCounty.notifyListeners(SWT.Selection, new Event()) ;
		autoLocateCostQuota() ;
		cmbCostQuota.notifyListeners(SWT.Selection, new Event());	
	}
	
	/**
	 * Enter moves focus to the given control; other keys keep their normal handling.
	 */
	private KeyAdapter addKeyEvent(final Control control){
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.CR) {
					control.setFocus();
				}
			}
		};
	}
	/**
	 * 为每一个控件注册快捷键,回车跳转
	 */
	private void buildKeyEvent() {
		// The chain follows the form order from name to tax; Enter in the tax combo has no next
		// control.
		txtName.addKeyListener(addKeyEvent(txtCode));
		txtCode.addKeyListener(addKeyEvent(cmbType));
		cmbType.addKeyListener(addKeyEvent(cmbCalType));
		cmbCalType.addKeyListener(addKeyEvent(cmbCity));
		cmbCity.addKeyListener(addKeyEvent(cmbCounty));
		cmbCounty.addKeyListener(addKeyEvent(cmbCostQuota));
		cmbCostQuota.addKeyListener(addKeyEvent(cmbCostLevel));
		cmbCostLevel.addKeyListener(addKeyEvent(cmbScreeType));
		cmbScreeType.addKeyListener(addKeyEvent(cmbTax));
	}
	/**
	 * Copies only name and code onto the caller's model, with the same placeholder rule as
	 * fillPdm; the other fields are left as they were.
	 */
	public void setPdmInfo(ProjectDataModel projectDataModel) {
		if(txtName.getText().equals("请输入工程名称")){
			projectDataModel.setName("");
		}else{
			projectDataModel.setName(txtName.getText().trim());
		}
		projectDataModel.setCode(txtCode.getText());
	}
}
