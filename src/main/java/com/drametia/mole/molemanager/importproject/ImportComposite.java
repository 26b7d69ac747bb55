/*
 * Builds an SWT form that gathers the settings for an imported project and turns them into a
 * ProjectDataModel. createContent loads option lists from SystemOption, builds the widgets and
 * fills the combos. It then selects a cost quota for the user's default area and, for .ZB paths,
 * sets the city. Selections cascade through listeners. A city fills the county combo. A cost quota
 * sets the material database, refills the type combo and calls the otherHandle hook. Project-name
 * edits and type changes regenerate the file name. canComplete validates the input and caches the
 * model that getPdm returns, and subclasses customise the form through the protected hooks.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zb.util.ZbUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ImportComposite extends HComposite {


	/**
	 * Placeholder shown in the file-name field while it is empty; checkFileName treats this text
	 * the same as an empty name.
	 */
	private static final String TIP_TEXT = "文件名称为必填项";

	protected Text txtPrjName;
	
	protected Text txtFileName;

	private Text txtFxFee;
	
	private Combo cmbType;

	protected Combo cmbCity;
	
	private Combo cmbCounty;

	protected Combo costType;

	private Combo cmbTax;

	protected Combo cmbCostQuota;

	private Combo cmbScreeType;

	protected Button btnAutoListingCode;

	protected Button btnImportCtrlPrice;
	
	/**
	 * Option sources read once in createContent; they stay null when the project-info option list
	 * is missing.
	 */
	private Option costTypeOption;

	private List<Option> taxTypeList;

	private Option screeType;

	/**
	 * The enum names are exact combo item texts, used as keys of mateDBRuleFileMap.
	 */
	public static enum CostQuotaNameEnum{
		FJ08("福建(清单08)"),
		XM08("厦门(清单08)"),
		FJ13("福建(清单13)"),
		XM13("厦门(清单13)"),
		FJ16("福建(16费用定额)"),
		XM16("厦门(16费用定额)"),
		XM17("厦门(17费用定额)"),
		FJ17("福建(17费用定额)");
		private String name;
		private CostQuotaNameEnum(String name){
			this.name = name;
		}
		public String getName(){
			return this.name;
		}
	}

	/**
	 * Maps a default area to a cost-quota item text; any area without an entry falls back to the
	 * Fujian 08 quota in autoLocateCostQuota.
	 */
	private Map<String, String> autoLocateMap = new HashMap<String, String>();
	/**
	 * Maps a cost-quota item text to a material database name; a quota with no entry yields a null
	 * defMateDB.
	 */
	private Map<String, String> mateDBRuleFileMap = new HashMap<String, String>();
	
	/**
	 * Index positions match the cmbCity items, because fillData adds the names in list order; the
	 * city listener relies on this to find the selected Option.
	 */
	private List<Option> areaList;

	protected String filePath;

	/**
	 * Model cached by canComplete or getPdm.
	 */
	protected ProjectDataModel pdm;

	private ICostQuotaFileService costQuotaFileService;

	/**
	 * Material database chosen for the current cost quota, copied into the model by fillPdm.
	 */
	private String defMateDB;

	/**
	 * When true, cost quotas are limited to names containing "17" and the simulated-listing type
	 * option is used; it must be set before createContent to affect the initial fill.
	 */
	protected boolean isSListingCalcType;

	/**
	 * Returns false when no auto-listing button exists, since createCheckBar tolerates a null
	 * button from createAutoListingButton.
	 */
	public boolean isAutoListingCode() {
		if(btnAutoListingCode != null && btnAutoListingCode.getSelection()){
			return true;
		}
		return false;
	}

	public boolean isImportCtrlPrice() {
		if(btnImportCtrlPrice != null && btnImportCtrlPrice.getSelection()){
			return true;
		}
		return false;
	}

	/**
	 * Builds the form with isSListingCalcType still false.
	 */
	public ImportComposite(Composite parent, String filePath, int style) {
		super(parent, style);
		createContent(filePath);
	}

	/**
	 * Assigns the flag before createContent so the first fill of the quota and type combos already
	 * honours it.
	 */
	public ImportComposite(Composite parent, String filePath, int style, boolean isSListingCalcType) {
		super(parent, style);

		this.isSListingCalcType = isSListingCalcType;
		createContent(filePath);
	}

	/**
	 * Only stores the flag; existing combo contents are not refilled.
	 */
	public void setSListingCalcType(boolean isSListingCalcType)
	{
		this.isSListingCalcType = isSListingCalcType;
	}
	/**
	 * Stores the path and fills both lookup maps before any widget exists, because autoLocate
	 * reads them during construction; without the option list no widgets are created and only a
	 * message is shown.
	 */
	private void createContent(String filePath) {


		GridLayout glCmpContainer = new GridLayout();
		glCmpContainer.marginWidth = 10;
		this.setLayout(glCmpContainer);
		this.filePath = filePath;
		OptionList optionList = SystemOption.getOptionList("工程信息");
		
		autoLocateMap.put("厦门", "厦门(清单08)");
		mateDBRuleFileMap.put("厦门(清单08)",MateDest.MateDB.XMMATERIAL.getName());
		mateDBRuleFileMap.put("福建(清单08)",MateDest.MateDB.FJMATERIAL.getName());
		mateDBRuleFileMap.put("厦门(清单13)",MateDest.MateDB.XMMATERIAL.getName());
		mateDBRuleFileMap.put("福建(清单13)",MateDest.MateDB.FJMATERIAL.getName());
		mateDBRuleFileMap.put(CostQuotaNameEnum.FJ16.getName(),MateDest.MateDB.FJMATERIAL.getName());
		mateDBRuleFileMap.put(CostQuotaNameEnum.XM16.getName(),MateDest.MateDB.XMMATERIAL.getName());
		mateDBRuleFileMap.put(CostQuotaNameEnum.FJ17.getName(),MateDest.MateDB.FJMATERIAL17.getName());
		mateDBRuleFileMap.put(CostQuotaNameEnum.XM17.getName(),MateDest.MateDB.XMMATERIAL17.getName());
		
		if (optionList != null) {
			taxTypeList = optionList.getOptionListByType("taxType");
			costTypeOption = SystemOption
					.getOptionList("概况信息").getOptionByName("取费层次");
			screeType = SystemOption.getOptionList("概况信息").getOptionByName("碎砾石");
			areaList = optionList.getOptionListByType("city");
			// The order matters: widgets and their data come first, so autoLocate can select from
			// a populated quota combo, and the city default comes last so it overrides the
			// first-city selection.
			this.createMainBody(this, filePath);
			autoLocate();
			setDefalutCity(filePath);
			return;
		}
		DialogAssistant.openInfomation("系统未找到相关配置文件，请重新安装软件解决这个问题。");
	}

	private void setDefalutCity(String filePath) {
		if(StringUtil.isStringEmptyOrNull(filePath)){
			return;
		}
		//外抄zb定义地区为厦门
		if(filePath.endsWith(".ZB")){
			cmbCity.setText("厦门");
			// setText does not raise a selection event, so one is sent by hand to refill the
			// county combo.
			cmbCity.notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * Selects the first Xiamen quota item for the major version (0 gives 08, 1 gives 16, 2 gives
	 * 17), then notifies listeners to update the material database, type list and hook. For
	 * example, version 1 matches an item containing both the Xiamen name and "16". Other versions,
	 * or no matching item, leave the selection unchanged.
	 */
	public void setDefalutCostQuota(String ver) {
		String[] items = cmbCostQuota.getItems();
		int majorVer = ZbUtil.getMajorVer(ver);
		switch (majorVer)
		{
		case 0:
			for(int i=0; i<items.length; i++){
				if(items[i].contains("厦门")){
					if(items[i].contains("08")){
						cmbCostQuota.select(i);
						cmbCostQuota.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
			break;
		case 1:
			for(int i=0; i<items.length; i++){
				if(items[i].contains("厦门")){
					if(items[i].contains("16")){
						cmbCostQuota.select(i);
						cmbCostQuota.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
			break;
		case 2:
			for(int i=0; i<items.length; i++){
				if(items[i].contains("厦门")){
					if(items[i].contains("17")){
						cmbCostQuota.select(i);
						cmbCostQuota.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
				break;
		}
	}


	public void enableImptCtrlPrice() {
		if(btnImportCtrlPrice == null){
			return;
		}
		btnImportCtrlPrice.setSelection(true);
	}




	/* 自动定位到所在地区对应的定额库*/
	protected void autoLocate() {
		autoLocateCostQuota(cmbCostQuota);

	}

	/**
	 * Looks up the privilege service's default area, for example the Xiamen area maps to the
	 * Xiamen 08 quota. If the text is not an item, the selection made by updateCostQuota stays,
	 * but defMateDB still follows the current text. Unlike the public overload it does not call
	 * otherHandle.
	 */
	private void autoLocateCostQuota(Combo ruleFileCombo) {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		String dbName = autoLocateMap.get(service.getDefaultArea());
		if (dbName == null) {
			dbName = "福建(清单08)";
		}
		this.selectByText(ruleFileCombo, dbName);
		locateMateDBByRule(ruleFileCombo);
		fillCmbType();
	}

	/**
	 * Public variant that also runs otherHandle, matching what a user selection in the quota combo
	 * does.
	 */
	public void autoLocateCostQuota(String costQuotaName) {
		this.selectByText(cmbCostQuota , costQuotaName);
		locateMateDBByRule(cmbCostQuota );
		fillCmbType();
		otherHandle();
	}

	private void locateMateDBByRule(Combo ruleFileCombo) {
		String text = ruleFileCombo.getText();
		defMateDB = mateDBRuleFileMap.get(text);
	}

	/**
	 * Selects the first item exactly equal to text; a null or absent text changes nothing, and
	 * select fires no listeners.
	 */
	private void selectByText(Combo combo, String text) {
		if (text == null) {
			return;
		}
		int index = -1;
		String[] items = combo.getItems();
		for (int pos = 0; pos < items.length; pos++) {
			if (text.equals(items[pos])) {
				index = pos;
				break;
			}
		}
		if (index >= 0) {
			combo.select(index);
		}
	}


	@Override
	public  Label createLabel(Composite parent, String text) {
		Label lblText = new HLabel(parent, SWT.RIGHT);
		lblText.setText(text);
		lblText.setLayoutData(new GridData(SWT.BEGINNING));
		return lblText;
	}

	/**
	 * Fills the four-column site row in creation order: type combo, area label, city combo, county
	 * combo.
	 */
	private void createCity(Composite cmpSite) {
		cmbType = new Combo(cmpSite, SWT.READ_ONLY);
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		createLabel(cmpSite, "地    区");
		//创建第一个下拉框
		cmbCity = new Combo(cmpSite, SWT.READ_ONLY);
		cmbCity.setVisibleItemCount(10);
		cmbCity.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		//创建第二个下拉框
		cmbCounty = new Combo(cmpSite, SWT.READ_ONLY);
		cmbCounty.setVisibleItemCount(10);
		cmbCounty.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		initCmbCity();
	}

	/*初始化城市下拉框*/
	private void initCmbCity() {
		//给下拉框添加监听器
		cmbCity.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Option o = areaList.get(cmbCity.getSelectionIndex());
				if (o.getOptionItemList() == null) {
					return;
				}
				cmbCounty.removeAll();
				for (OptionItem oi : o.getOptionItemList()) {
					cmbCounty.add(oi.getName());
				}
				cmbCounty.select(0);
				cmbCounty.notifyListeners(SWT.Selection, new Event());
			}
		});
	}


	/**
	 * Lays the form out as label/control pairs in a two-column group; fillData and the listeners
	 * are attached last, in buildEvent.
	 */
	private void createMainBody(Composite parent, String filePath) {
		HGroup grpMain = new HGroup(parent, SWT.NONE);
		grpMain.setText("设置工程信息");
		grpMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = DPIScaleUtils.decideSize(6);
		grpMain.setLayout(gl);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		createLabel(grpMain, "工程名称");
		txtPrjName = new Text(grpMain, SWT.BORDER);
		txtPrjName.setLayoutData(gd);

		createLabel(grpMain, "文件名称");
		txtFileName = new Text(grpMain, SWT.BORDER);
		txtFileName.setLayoutData(gd);
		// Defaults the file name to the existing file's name without its last extension, for
		// example "a.b.ZB" gives "a.b"; a missing file leaves the field empty.
		if (filePath != null) {
			File file = new File(filePath);
			if(file.exists()) {
				String name = file.getName();
				int pos = name.lastIndexOf('.');
				if (pos >= 0) {
					txtFileName.setText(name.substring(0, pos));
				} else {
					txtFileName.setText(name);
				}
				txtFileName.selectAll();
			}
		}
		// Runs before buildEvent adds the modify listener, so copying the name here does not
		// regenerate the file name.
		txtPrjName.setText(txtFileName.getText());

		// Site
		createLabel(grpMain, "编制类型");
		Composite cmpSite = new HComposite(grpMain, SWT.NULL);
		GridData gd2 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		cmpSite.setLayoutData(gd2);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 2;
		layout.numColumns = 4;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmpSite.setLayout(layout);
		// type
		createCity(cmpSite);

		Label lblType = createLabel(grpMain, "取费层次");
		lblType.setForeground(ColorUtils.COLOR_BLUE);
		costType = new Combo(grpMain, SWT.READ_ONLY);
		costType.setLayoutData(gd);

		//税金类别
		createTaxArea(grpMain, gd);

		Label lblQType = createLabel(grpMain, "费用定额");
		lblQType.setForeground(ColorUtils.COLOR_BLUE);
		cmbCostQuota = new Combo(grpMain, SWT.READ_ONLY);
		cmbCostQuota.setLayoutData(gd);
		// A user quota change recomputes the material database, refills the type combo while
		// keeping the old type when possible, then calls the subclass hook.
		cmbCostQuota.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				locateMateDBByRule();
				fillCmbType();
				otherHandle();
			}
		});

		//碎砾石类别
		createLabel(grpMain, "碎 砾 石");
		cmbScreeType = new Combo(grpMain, SWT.READ_ONLY);
		cmbScreeType.setLayoutData(gd);
		// 风险费
		createFxFee(grpMain);
		/*检查栏*/
		createCheckBar(grpMain);
		// 绑定事件
		buildEvent();
	}

	/**
	 * Overridable so that subclasses can change or leave out the tax row; fillPdm reads cmbTax
	 * only when it exists.
	 */
	protected void createTaxArea(HGroup grpMain, GridData gd) {
		createLabel(grpMain, "税金类别");
		cmbTax = new Combo(grpMain, SWT.READ_ONLY);
		cmbTax.setLayoutData(gd);


	}


	/**
	 * Empty hook, called after each cost-quota change that goes through the listener or
	 * autoLocateCostQuota(String).
	 */
	protected void otherHandle() {

	}

	/**
	 * Leaves a single cost-level item, which fillPdm then reports as unit cost.
	 */
	public void unitCostOnly() {
		costType.setItems(new String[]{"单位工程取费"});
		costType.select(0);
	}

	private void locateMateDBByRule() {
		String text = cmbCostQuota.getText();
		defMateDB = mateDBRuleFileMap.get(text);
	}

	/**
	 * Risk-fee entry with a percent sign; the key filter limits typing to digits, and checkFxfee
	 * still parses the value before fillPdm uses it.
	 */
	protected void createFxFee(Group grpMain) {
		createLabel(grpMain, "风 险 费");
		Composite comp = new HComposite(grpMain, SWT.NULL);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glComp = new GridLayout(2, false);
		glComp.marginWidth = 0;
		glComp.marginHeight = 0;
		comp.setLayout(glComp);
		txtFxFee = new Text(comp, SWT.RIGHT | SWT.BORDER);
		GridData gdfee = new GridData(GridData.FILL_HORIZONTAL);
		txtFxFee.setLayoutData(gdfee);
		Label unitLabel = new HLabel(comp, SWT.NONE);
		unitLabel.setText("%");
		EventUtil.addDigitKeyListener(txtFxFee);
	}

	/**
	 * Check row spanning both group columns; the auto-listing button may be null when a subclass
	 * returns none.
	 */
	protected  Composite createCheckBar(Group grpMain) {
		Composite comp = new HComposite(grpMain, SWT.NULL);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		btnAutoListingCode = createAutoListingButton(comp);
		if(btnAutoListingCode != null){
			btnAutoListingCode.setLayoutData(new GridData(SWT.BEGINNING));
		}
		createCtrlPriceButton(comp);

		return comp;
	}

	protected void createCtrlPriceButton(Composite cmpContainer) {
		btnImportCtrlPrice = new HButton(cmpContainer, SWT.CHECK);
		btnImportCtrlPrice.setText("导入控制价");
		btnImportCtrlPrice.setSelection(false);
		btnImportCtrlPrice.setLayoutData(new GridData(SWT.BEGINNING));
	}

	/**
	 * Public and overridable; returns an unchecked check box.
	 */
	public  Button createAutoListingButton(Composite cmpContainer) {
		Button btn =  new HButton(cmpContainer, SWT.CHECK);
		btn.setText("自动生成清单顺序码");
		btn.setSelection(false);
		return btn;
	}

	// event handler
	private void buildEvent() {

		txtFileName.setToolTipText("文件名称不能包含以下任何字符\n\\/:*?\"<>|");
		if(txtFileName.getText()==null || "".equals(txtFileName.getText())){
			txtFileName.setText(TIP_TEXT);
		}
		txtFileName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Vetoes a key press whose character FileUtil reports as illegal in a file name.
				e.doit = FileUtil.legalityInput(Character.toString(e
						.character));
			}
		});
		txtFileName.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				Text source = (Text) e.widget;

				// An emptied field gets the placeholder in grey; focusGained below clears the
				// placeholder and restores black text.
				if(source.getText().equals("")){
					source.setText(TIP_TEXT);
					source.setForeground(ResourceManager.getColor(172, 168, 153));
				}
				else{
					source.setForeground(ResourceManager.getColor(0, 0, 0));
				}
			}

			public void focusGained(FocusEvent e) {
				Text source = (Text) e.widget;
				String text = source.getText().trim();
				if(text.equals(TIP_TEXT)){
					source.setText("");
					source.setForeground(ResourceManager.getColor(0, 0, 0));
				}
			}

		});

		fillData();

		txtPrjName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				txtFileName.setText(genFileName());
			}

		});

		cmbType.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				txtFileName.setText(genFileName());

			}

		});

	}

	/**
	 * Rebuilds the type items for the current quota and keeps the previous type if it is still
	 * listed, otherwise selects the first; for example, an old type missing from the 2017 list
	 * falls back to index 0. A null option leaves the combo untouched.
	 */
	protected void fillCmbType() {
		String text = "";
		Option orgTypeOption = null;
		if (cmbCostQuota != null && !cmbCostQuota.isDisposed())
		{
			text = cmbCostQuota.getText();
		}
		orgTypeOption = getOrgTypeOption(text);

		String oldTypeText = cmbType.getText();
		if (orgTypeOption != null)
		{
			cmbType.removeAll();
			for (OptionItem oi : orgTypeOption.getOptionItemList())
			{
				cmbType.add(oi.getName());
			} 


			int selIndex = cmbType.indexOf(oldTypeText);
			if(selIndex < 0){
				selIndex = 0;
			}
			cmbType.select(selIndex);
		}
	}

	/**
	 * The simulated-listing flag takes precedence over the 2017 quota test, and every other quota
	 * uses the general type option.
	 */
	protected Option getOrgTypeOption(String text) {
		Option orgTypeOption;
		if (isSListingCalcType)
		{
			orgTypeOption= SystemOption.getOptionList("概况信息")
					.getOptionByName("2017模拟清单编制类型");
		}
		else if (CostQuotaUtil.is17CostQuota(text))//判断是否是2017相应的定额库
		{
			orgTypeOption= SystemOption.getOptionList("概况信息")
					.getOptionByName("2017编制类型");

		}

		else
		{
			orgTypeOption = SystemOption.getOptionList("概况信息")
					.getOptionByName("编制类型");
		}
		return orgTypeOption;
	}



	private void fillData() {
		// Runs while the quota combo is still empty, so the type list is based on an empty quota
		// text until autoLocate refills it.
		fillCmbType();

		if (areaList != null && cmbCity != null) {
			cmbCity.removeAll();
			for (Option o : areaList) {
				cmbCity.add(o.getName());
			}
			cmbCity.select(0);
			// Sends a selection event so the county combo is filled for the first city.
			cmbCity.notifyListeners(SWT.Selection, new Event());
		}

		if (costTypeOption != null) {
			costType.removeAll();
			for (OptionItem oi : costTypeOption.getOptionItemList()) {
				costType.add(oi.getName());
			}
			setCostTypeCombSelect();
		}

		fillTax();

		if (screeType != null) {
			cmbScreeType.removeAll();
			for (OptionItem oitem : screeType.getOptionItemList()) {
				cmbScreeType.add(oitem.getName());
			}
			cmbScreeType.select(0);
		}
		updateCostQuota();
	}

	/*更新定额数据*/
	protected void updateCostQuota() {
		if(getCostQuotaFileService() != null){
			List<String> lstRuleFile = getCostQuotaRuleFiles();
			cmbCostQuota.removeAll();
			if ((lstRuleFile != null) && (lstRuleFile.size() > 0)) {
				for (int i = 0; i < lstRuleFile.size(); i++) {
					cmbCostQuota.add(lstRuleFile.get(i));
				}
				cmbCostQuota.select(0);
				cmbCostQuota.setVisibleItemCount(10);
				return;
			}
		}
	}

	/*获得定额库名称*/
	protected List<String> getCostQuotaRuleFiles() {
		List<String> lstRuleFile = getCostQuotaFileService().getCostQuotaFiles();
		// 17支持模拟清单 其他不支持
		if (!isSListingCalcType)
		{
			return lstRuleFile;
		}
		List<String> files = new ArrayList<String>();
		for(String fileName :lstRuleFile)
		{
			if (fileName.contains("17"))
			{
				files.add(fileName);
			}

		}
		return files;
	}


	/*填充税金*/
	protected void fillTax() {
		if (taxTypeList != null) {
			cmbTax.removeAll();
			for (Option o : taxTypeList) {
				if (o.getOptionItemList() != null) {
					for (OptionItem oi : o.getOptionItemList()) {
						cmbTax.add(oi.getName());
					}
					cmbTax.select(0);
				}
			}
		}
	}

	/**
	 * Selects the cost level given by the global parameters, or the first item when that value is
	 * null or not listed.
	 */
	protected void setCostTypeCombSelect() {
		String defCostType = GlobalParamsUtils.getXMLDefCostType();
		if (defCostType == null) {
			costType.select(0);
			return;
		}
		int index = costType.indexOf(defCostType);
		if (index < 0) {
			costType.select(0);
		} else {
			costType.select(index);
		}
	}

	public void setCostTypeCombSelect(String costTypeTxt) {
		if(StringUtil.isStringEmptyOrNull(costTypeTxt)){
			costType.select(0);
			return;
		}
		int index = costType.indexOf(costTypeTxt);
		if (index < 0) {
			costType.select(0);
		} else {
			costType.select(index);
		}
	}

	/**
	 * Returns an empty string when the model is complete; otherwise it returns the messages joined
	 * by CRLF and moves focus to the file-name field.
	 */
	public String checkPrjInfoIntegrality(ProjectDataModel dataModel) {
		String result = "";
		if (dataModel.getFileName().trim().equals("")) {
			result = "工程名称不能为空,请输入工程名称。";
			txtFileName.setFocus();
			txtFileName.selectAll();
		}
		if (dataModel.getRuleFileName().trim().equals("")) {
			if (result.length() > 0) {
				result += "\r\n取费模板不能为空，请选择取费模板。";
			} else {
				result = "取费模板不能为空，请选择取费模板。";
			}
			txtFileName.setFocus();
			txtFileName.selectAll();
		}
		return result;
	}


	/**
	 * Creates the service lazily on first use and reuses it afterwards.
	 */
	private ICostQuotaFileService getCostQuotaFileService() {
		if (costQuotaFileService == null) {
			costQuotaFileService = ServiceFactory.createService(ICostQuotaFileService.class);
		}
		return costQuotaFileService;
	}


	/**
	 * Replaces the model's password with the value from the project service before creation,
	 * changing the model the caller passed in.
	 */
	public boolean createNewProject(ProjectDataModel pdm) {
		ProjectCreateUtil util = new ProjectCreateUtil(this.getShell());
		String passWord = pdm.getPassWord();
		pdm.setPassWord(getPwd(passWord));
		return util.doingCreateProject(pdm);
	}

	private String getPwd(String srcPwd) {
		IProjectOptService pwdService = ServiceFactory.createService(IProjectOptService.class);
		return pwdService.getPwd(srcPwd);
	}

	/**
	 * Rejects the placeholder or a blank name first, then names that FileUtil reports as illegal,
	 * and focuses the field in both cases.
	 */
	public boolean checkFileName() {
		boolean result = false;
		if (txtFileName.getText().trim().equals(TIP_TEXT) || txtFileName.getText().trim().equals(""))
		{
			DialogAssistant.openInfomation("请输入文件名称");
			txtFileName.setFocus();
			txtFileName.selectAll();
		} else {
			if (!FileUtil.checkFileNameLegality(txtFileName.getText().trim())) {
				DialogAssistant
				.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
				txtFileName.setFocus();
				txtFileName.selectAll();
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reads every widget into a new model. An empty risk fee becomes null, and "5" becomes 5.0. A
	 * non-numeric value throws NumberFormatException, which is why canComplete runs checkFxfee
	 * first.
	 */
	public ProjectDataModel fillPdm() {
		ProjectDataModel result = new ProjectDataModel();
		result.setCode("");
		result.setName(txtPrjName.getText());
		result.setType(cmbType.getText());
		result.setUnitCost("单位工程取费".equals(costType.getText()));
		if (cmbTax != null) {
			result.setTax(cmbTax.getText());
		}
		result.setRuleFileName(cmbCostQuota.getText());
		result.setScreeType(cmbScreeType.getText());
		result.setMateDBName(defMateDB);
		result.setCity(this.cmbCity.getText());
		result.setCounty(this.cmbCounty.getText());
		String fxfee = txtFxFee.getText();
		if ("".equals(fxfee)) {
			result.setFxFee(null);
		} else {
			result.setFxFee(Double.valueOf(fxfee));
		}
		File f = null;
		
		// Uses the import path when set, otherwise the default work catalog, and stores it with a
		// trailing backslash.
		if (StringUtil.isStringEmptyOrNull(SystemPathInfo.getImportPath()))
		{
			f = new File(SystemPathInfo.getDefaultWorkCatalog());
		} else
		{
			f = new File(SystemPathInfo.getImportPath());
		}
		result.setFilePath(FileUtil.includeTrailingBackslash(f.getPath()));
		result.setFileName(txtFileName.getText().trim()
				+ FileExtension.FILE_EXTENSION);
		result.setMonFileName("六个专业福建省统一基价");
		// The 16 quota test runs before the 17 test; any other quota keeps the default base price
		// file name.
		if(CostQuotaUtil.is16CostQuota(result.getRuleFileName())){
			result.setMonFileName("福建省2016材机综合单价");
		}else if(CostQuotaUtil.is17CostQuota((result.getRuleFileName()))){
			result.setMonFileName("福建省2021定额材料综合价");
		}
		result.setCreateDate(new Date(System.currentTimeMillis()));
		return result;
	}

	public Combo getCostQuotaCombo() {

		return cmbCostQuota;
	}

	/**
	 * An empty or null value is accepted, and fillPdm stores a null fee for empty input.
	 */
	public boolean checkFxfee() {
		String fxfee = txtFxFee.getText();
		if(!StringUtil.isStringEmptyOrNull(fxfee)){
			try{
				Double.valueOf(fxfee);
			}catch(NumberFormatException e){
				DialogAssistant.openInfomation("输入含无效字符,风险费应为数值");
				txtFxFee.setFocus();
				txtFxFee.selectAll();
				return false;
			}
		}

		return true;
	}

	/**
	 * Selects the first type starting with prefix; select fires no listener, so the file name is
	 * not regenerated.
	 */
	public void setBLZB(String prefix) {
		if(cmbType == null){
			return;
		}
		String[] items = cmbType.getItems();
		int length = items.length;
		for(int i=0; i<length; i++){
			String key = items[i];
			if(key.startsWith(prefix)){
				cmbType.select(cmbType.indexOf(key));
				return;
			}
		}
	}

	/**
	 * Selects the city only when it matches an item; no selection event is sent, so the county
	 * list is not refreshed.
	 */
	public void setCity(String city){
		String[] items = cmbCity.getItems();
		if(matchItem(items, city)){
			cmbCity.setText(city);
		}
	}

	private boolean matchItem(String[] items, String item) {
		if(CollectionUtil.isEmpty(items)){
			return false;
		}
		for(String candidate:items){
			if(StringUtil.sameStr(candidate, item)){
				return true;
			}
		}
		return false;
	}

	public void setCountry(String country){
		String[] items = cmbCounty.getItems();
		if(matchItem(items, country)){
			cmbCounty.setText(country);
		}
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Setting the text fires the modify listener, which regenerates the file name.
	 */
	public void setPrjName(String name) {
		txtPrjName.setText(name);
		txtPrjName.selectAll();
	}

	/**
	 * Combines the project name and type, for example "A" and "B" give "A(B)", then strips illegal
	 * file-name characters.
	 */
	protected String genFileName() {
		StringBuilder builder = new StringBuilder();
		builder.append(txtPrjName.getText());
		builder.append("(");
		builder.append(cmbType.getText());
		builder.append(")");
		return FileUtil.removeIllegalChar(builder.toString());
	}

	/**
	 * Keys attributes by local name only, so when two attributes share a local name, the later one
	 * overwrites the earlier.
	 */
	protected Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		Map<String, String> attributes = new HashMap<String, String>();
		int count = reader.getAttributeCount();
		for (int index = 0; index < count; index++) {

			String key = reader.getAttributeLocalName(index);
			String value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		return attributes;
	}

	/**
	 * Validates in order: file name, then risk fee, then the filled model's integrity. Each step
	 * stops at the first failure, and a message has already been shown.
	 */
	public boolean canComplete() {
		if (!checkFileName())
		{
			return false;
		}
		if (!checkFxfee())
		{
			return false;
		}
		pdm = fillPdm();
		String msg = checkPrjInfoIntegrality(pdm);
		if(!StringUtil.isEmpty(msg))
		{
			DialogAssistant.openInfomation(msg);
			return false;
		}
		return true;
	}

	/**
	 * Returns the cached model and builds it only when none exists; edits made later are not
	 * reflected until canComplete rebuilds it.
	 */
	public ProjectDataModel getPdm() {
		if(pdm==null){
			pdm = fillPdm();
		}
		return pdm;
	}

}
