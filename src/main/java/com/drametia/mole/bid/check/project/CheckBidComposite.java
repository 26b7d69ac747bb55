/*
 * Builds the panel that compares the current project against a tender XML file: a group of check
 * boxes picks what to compare, and a tab folder shows the differences for bill items, quota items,
 * fees and real-name data. The check button runs checkListing, which validates the file, copies
 * every check box state into the CheckZBDataCtrl option maps, asks the controller for result trees
 * and loads each top-level node into the tab whose title matches its data. The content-fix button
 * works on the rows ticked in the selected tab and can re-run the check afterwards. The file to
 * compare is supplied from outside through setFileName before the check is run.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.mole.bid.BidXMLUtil;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xml.sax.SAXException;

/**
 * Must be built with a non-null project, since the constructor reads its cost quota name straight
 * away and the check box lists depend on it.
 */
public class CheckBidComposite extends HComposite {
	/**当前工程*/
	private Project project;
	
	/**
	 * Holds the four result tabs; createControls selects the first tab, so getSelection has a tab
	 * to return when the fix button is pressed.
	 */
	private HCTabFolder tabProvide;
	/**清单页签*/
	private CTabItem listingItem;
	/**定额页签*/
	private CTabItem quotaItem;
	/**费用页签*/
	private CTabItem feeItem;
	/**实名制页签*/
	private CTabItem smzItem;

	/**
	 * One result grid per tab; checkListing routes each top-level result node to one of these by
	 * comparing the node's data with the tab label.
	 */
	private CheckZBGridCmp listingGridCmp;
	private CheckZBGridCmp quotaGridCmp;
	private CheckZBGridCmp feeGridCmp;
	private CheckZBGridCmp smzGridCmp;
	/**XML招标文件名*/
	private String fileName;
	//核对按钮
	private Button btnCheck;
	//清单方案文件
	private static String LISTING_SCHEME = "checkZBDialogListingGridScheme.xml";
	//定额方案文件
	private static String QUOTA_SCHEME = "checkZBDialogQuotaGridScheme.xml";
	//费用方案文件
	private static String FEE_SCHEME = "checkZBDialogFeeGridScheme.xml";
	//实名制方案文件
	private static String SMZ_SCHEME = "checkZBDialogSMZGridScheme.xml";
	/**
	 * Column count of the check box row: one caption label plus up to nine boxes, so shorter lists
	 * are padded with empty labels to keep the next row aligned.
	 */
	private static int BUTTON_NUM = 10;
	//招标控制器
	private CheckZBDataCtrl checkCtrl;
	//清单按钮数组
	private List<Button> listingButtons = new ArrayList<Button>();
	//定额按钮数组
	private List<Button> quotaButtons = new ArrayList<Button>();
	// 费用按钮数组
	private List<Button> feeButtons = new ArrayList<Button>();
	// 实名制按钮数组
	private List<Button> smzButtons = new ArrayList<Button>();
	/**
	 * Filled from the project's cost quota name; when it contains "17" the materials row is added
	 * under the check options.
	 */
	private String ruleName  = "";
	
	/**
	 * The order matters: project and checkCtrl are set first because createTopCmp reads project
	 * when building the bill check boxes, and the tab folder is created after the options group so
	 * it sits below it in the single-column layout.
	 */
	public CheckBidComposite(Composite parent, int style,Project project) {
		super(parent, style);
		this.project = project;
		this.ruleName = project.getCostQuotaName();
		this.checkCtrl = new CheckZBDataCtrl(project);
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		setLayout(glThis);
		createTopCmp(this);
		createControls(this);
	}
	//创建顶部检查选项区
	private void createTopCmp(Composite parent) {
		// Two columns: the option rows on the left and the check button on the right, with the
		// hint row spanning both underneath.
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("检查选项");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite composite = new HComposite(group, SWT.NONE);
		// 默认的字段布局
		GridLayoutFactory.fillDefaults().extendedMargins(8, 0, 8, 0)
				.applyTo(composite);
		// 默认的字段布局数据
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		Composite checkCmp = new HComposite(composite, SWT.NONE);
		// Bill and quota boxes share this grid, so each list plus its padding must fill exactly
		// BUTTON_NUM cells to make the quota caption start a new row.
		GridLayoutFactory.fillDefaults().numColumns(BUTTON_NUM).applyTo(checkCmp);
		checkCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createCheckItem(checkCmp,"清单", listingButtons);
		// Example: without the "17" quota there are seven bill names, so the loop adds 9 - 7 = 2
		// empty labels; with it there are nine and none are added. The bound is stable because
		// labels are not added to the button list.
		if(BUTTON_NUM - 1 > listingButtons.size() ){
			for(int i=0;i<(BUTTON_NUM - 1) - listingButtons.size();i++){
				Label lblType = new HLabel(checkCmp, SWT.NONE);
				lblType.setText("");
			}
		}
		// Runs after the bill boxes exist, since it looks them up by text to link "主要" and "低限".
		MainLisBtEvent();
		createCheckItem(checkCmp,"定额",quotaButtons);
		// The quota list has six names, so three empty labels complete its row.
		if(BUTTON_NUM - 1 > quotaButtons.size() ){
			for(int i=0;i<(BUTTON_NUM - 1) - quotaButtons.size();i++){
				Label lblType = new HLabel(checkCmp, SWT.NONE);
				lblType.setText("");
			}
		}
		createFeeCheckItem(composite);
		createSMZCheckItem(composite);
		if(!StringUtil.isStringEmptyOrNull(ruleName) && ruleName.contains("17")){
			createMateCheckItem(composite);
		}
		createCheckbtn(group);
		createModfiyCmp(group);
	}
	/**
	 * Fee options are a separate four-column row: caption plus three boxes, the first two ticked
	 * by default and the last left unticked; their order in feeButtons is the order they are added
	 * here.
	 */
	private void createFeeCheckItem(Composite composite) {
		Composite com1 = new HComposite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);

		Label lblType = new HLabel(com1, SWT.NONE);
		lblType.setText("费用检查：");
		// 暂列金额费用
		Button button = new HButton(com1, SWT.CHECK);
		button.setText("暂列金额费用");
		button.setSelection(true);
		feeButtons.add(button);
		// 添加安全文明施工费费率选项
		button = new HButton(com1, SWT.CHECK);
		button.setText("安全文明施工费费率");
		GridDataFactory.fillDefaults().indent(47, 0).applyTo(button);
		button.setSelection(true);
		feeButtons.add(button);
		// 添加安全文明施工费费用选项
		button = new HButton(com1, SWT.CHECK);
		button.setText("安全文明施工费费用");
		GridDataFactory.fillDefaults().indent(-3, 0).applyTo(button);
		button.setSelection(false);
		feeButtons.add(button);
	}

	private Button btnSMZ;
	private Label smzMsg;
	/** 创建实名检查条目 */
	private void createSMZCheckItem(Composite composite) {
		Composite com1 = new HComposite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(5).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);

		Label lblType = new HLabel(com1, SWT.NONE);
		lblType.setText("实名检查：");
		// 添加实名制
		btnSMZ = new HButton(com1, SWT.CHECK);
		btnSMZ.setText("实名制信息");
		
		smzMsg = new Label(com1, SWT.NONE);
		if(!FunctionSwitcherFactory.getFuncSwitch().canUseBidFuc()){
			smzMsg.setText("非投标会员无法使用该功能");
		}
		btnSMZ.setSelection(FunctionSwitcherFactory.getFuncSwitch().canUseBidFuc(false));
		btnSMZ.setEnabled(FunctionSwitcherFactory.getFuncSwitch().canUseBidFuc(false));
		smzMsg.setForeground(ColorUtils.COLOR_RED);
		smzButtons.add(btnSMZ);
	}
	
	/**
	 * Only a caption and a link that opens an external page in the system browser; no check box is
	 * added, so nothing here reaches the controller's options.
	 */
	private void createMateCheckItem(Composite composite) {
		Composite checkCmp = new HComposite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(checkCmp);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(checkCmp);
		Label lblType = new HLabel(checkCmp, SWT.NONE);
		lblType.setText("主要材料：");
		Link link = new HLink(checkCmp,SWT.NONE);
		link.setText("<a>前往示例投标预评估系统检查</a>");
		link.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch("http://bid-check.example/");
			}
		});
	}
	
	/**主要、低限联动响应事件*/
	private void MainLisBtEvent(){
		// Nothing to link when the bill list is empty, for example if the row has not been built
		// yet.
		if (CollectionUtil.isEmpty(listingButtons)) {
			return;
		}
		Button main = null;
		Button limit = null;
		for (Button bt : listingButtons) {
			if("主要".equals(bt.getText())){
				main = bt;
			}
			if("低限".equals(bt.getText())){
				limit = bt;
			}
		}
		// "主要" and "低限" are only added for a 17 cost quota project, so for other projects this
		// returns without adding listeners.
		if(main == null || limit == null){
			return;
		}
		setEvent(main, limit);
	}
	/**
	 * 
	 * 添加按钮联动响应事件
	 * @param main 主要
	 * @param limit 低限
	 */
	private void setEvent(final Button main,final Button limit){
		// The two listeners keep one rule on mouse clicks: "低限" can only be ticked while "主要" is
		// ticked. Unticking "主要" clears "低限", and ticking "低限" ticks "主要". Selection changes made
		// in code do not trigger them.
		main.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseUp(MouseEvent e) {
				if(!main.getSelection()){
					limit.setSelection(false);
				}
			}
		});
		limit.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(limit.getSelection()){
					main.setSelection(true);
				}
			}
		});
	}
	/**创建Composite容器*/
	private void createControls(Composite parent) {
		// Each tab's control is a CheckZBGridCmp built from its own grid scheme file and type
		// label; the labels must match the data strings checkListing looks for in the result
		// nodes.
		tabProvide = new HCTabFolder(parent, SWT.NONE);
		tabProvide.setLayoutData(new GridData(GridData.FILL_BOTH));
		listingItem = new CTabItem(tabProvide, SWT.NONE);
		listingItem.setText("清单");
		listingGridCmp = new CheckZBGridCmp(tabProvide, LISTING_SCHEME, "清单", project);
		listingItem.setControl(listingGridCmp); 
		
		quotaItem = new CTabItem(tabProvide, SWT.NONE);
		quotaItem.setText("定额");
		quotaGridCmp = new CheckZBGridCmp(tabProvide, QUOTA_SCHEME, "定额", project);
		quotaItem.setControl(quotaGridCmp); 
		
		feeItem = new CTabItem(tabProvide, SWT.NONE);
		feeItem.setText("费用");
		feeGridCmp = new CheckZBGridCmp(tabProvide, FEE_SCHEME, "费用", project);
		feeItem.setControl(feeGridCmp); 

		smzItem = new CTabItem(tabProvide, SWT.NONE);
		smzItem.setText("实名制");
		smzGridCmp = new CheckZBGridCmp(tabProvide, SMZ_SCHEME, "实名制", project);
		smzItem.setControl(smzGridCmp); 
		// Guarantees a selected tab, which getCheckDataModel and citeZBProperty rely on.
		tabProvide.setSelection(0);
	}

	/**
	 * 创建核对按钮
	 * 
	 * @param group
	 */
	private void createCheckbtn(Group group) {
		Composite btnCom = new HComposite(group, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 6).applyTo(btnCom);
		// Aligned to the bottom right of the options group and stretched vertically so it sits
		// level with the last option row.
		GridDataFactory.fillDefaults().align(SWT.END, SWT.END)
				.grab(false, true).hint(84, 30).applyTo(btnCom);

		btnCheck = new Button(btnCom, SWT.NORMAL);
		btnCheck.setText(" 核  对 ");
		btnCheck.setImage(ShareIcons.getIcons("核对2.png"));
		GridDataFactory.fillDefaults().hint(84, 30).applyTo(btnCheck);
		btnCheck.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the file name last set through setFileName; a null or empty name is caught
				// by checkFile, which shows a prompt.
				checkListing(project,fileName);
			}
		});
	}
	
	/**
	 * 
	 * 招标与工程比较
	 */
	protected void compareProject() {
		
	}
	
	/**创建单个检查条目*/
	private void createCheckItem(Composite group,String type,List<Button> buttons) {
		// One caption label followed by one check box per name from getButtonNames, each added to
		// the given list in the same order.
		Label lblType = new HLabel(group, SWT.NONE);
		lblType.setText(type + "检查：");
		for(String name:getButtonNames(type)){
			Button button = new HButton(group, SWT.CHECK);
			button.setText(name);
			if (StringUtil.sameStr(name, "安全文明施工费费用")) {
				button.setSelection(false);
			} else {
				button.setSelection(true);
			}
			buttons.add(button);
		}
	}

	/**
	 * For bills the list starts with code and name (with features), for others with name only; the
	 * shared items follow, and bills in a 17 cost quota project also get "主要" and "低限". The button
	 * texts double as the option keys written into the controller.
	 */
	private List<String> getButtonNames(String type) {
		List<String> names = new ArrayList<String>();
		if("费用".equals(type)){
			names.add("暂列金额费用");
			names.add("安全文明施工费费率");
			names.add("安全文明施工费费用");
			return names;
		}
		if("材料".equals(type)){
			names.add("低限");
			names.add("缺项");
			names.add("多项");
			return names;
		}
		
		if("清单".equals(type)){
			names.add("编码");
			names.add("名称(含特征)");
		}else {
			names.add("名称");
		}
		names.add("单位");
		names.add("工程量");
		names.add("单价为0");
		names.add("多项");
		names.add("缺项");
		if("清单".equals(type) && CostQuotaUtil.is17CostQuota(project)){
			names.add("主要");
			names.add("低限");
		}
		return names;
	}	
	
	/**
	 * 创建（按钮+内容）修正条目
	 * @param parent 父容器
	 */
	private void createModfiyCmp(Composite parent){
		// Three columns spanning the options group: the blue hint text grabs the free width and
		// the fix button sits at the end.
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, false, 3, 1));
		
		Label label = new HLabel(composite, SWT.NONE);
		label.setText("提示：双击定位当前工程清单、定额；内容修正只修正勾选行；2.2导则及以上版本可支持检查实名信息。");
		label.setForeground(ColorUtils.COLOR_BLUE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		createModifyBtn(composite);
	}
	private Button kwBtn;
	/**
	 * 创建勘误按钮
	 * 
	 * @param composite
	 */
	private void createKWBtn(Composite composite) {
		kwBtn = new Button(composite, SWT.NORMAL);
		kwBtn.setText(" 勘   误  ");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).hint(84, 30)
				.applyTo(kwBtn);
		kwBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(listingGridCmp!=null){
					final GridItem[] items = listingGridCmp.getGridTreeViewer().getGrid().getItems();
					if(CollectionUtil.isEmpty(items)){
						DialogAssistant.openInfomation("没有需要勘误的清单，请先核对！");
						return;
					}
				}
				List<CheckDataGroup<CheckZBListingData>> checkListingGroups = zbListingGroups;
				if (checkListingGroups == null) {
					BidXMLUtil bidXMLUtil = new BidXMLUtil(fileName);
					if (!checkFile(fileName, bidXMLUtil)) {
						return;
					}
					checkListingGroups = getListingGroups();
				}
				//打开Dialog
				CorrigendumDialog corrigendumDialog = new CorrigendumDialog(
						ShellUtils.getActiveShell(), CheckBidComposite.this,
						checkListingGroups);
				corrigendumDialog.open();
			}

		});
	}

	/**
	 * Parses the tender file again on every call; a file guid containing "2017" selects
	 * CheckListingConverter17, otherwise CheckListingConverter is used to turn the XML into bill
	 * groups.
	 */
	private List<CheckDataGroup<CheckZBListingData>> getListingGroups() {
		BidXMLUtil bidXMLUtil = new BidXMLUtil(fileName);
		String xmlGuid = bidXMLUtil.getXmlGuid();
		boolean is2017 = xmlGuid != null && xmlGuid.contains("2017");
		
		BidProjectValidator bpValidator = new BidProjectValidator();
		Converter resolver = new CheckListingConverter();
		if (is2017) {
			resolver = new CheckListingConverter17();
		}
		return bpValidator.getCheckDataGroup(resolver, fileName);
	}

	/**
	 * 创建修改按钮
	 * 
	 * @param parent
	 */
	private void createModifyBtn(Composite parent) {
		// Works only on the tab selected when clicked: it reads the ticked rows, may ask for a
		// price coefficient, confirms, applies the fix, then offers to re-run the check.
		Button btnModify = new Button(parent, SWT.NORMAL);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).hint(84, 30)
				.applyTo(btnModify);
		btnModify.setText("内容修正");
		btnModify.setImage(ShareIcons.getIcons("修正.png"));
		btnModify.setToolTipText("修正勾选对象名称，单位，工程量");
		btnModify.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				List<CheckZBDataModel> checkDataModel = getCheckDataModel();
				// Also covers a null list, which getCheckDataModel returns when the selected tab
				// holds no result grid.
				if (CollectionUtil.isEmpty(checkDataModel)) {
					openInformation("没有修正的内容，请选择修正对象");
					return;
				}
				// Only needed when a ticked row has the "低限" result. The validator rejects
				// non-numbers and negatives but lets zero through; for example entering 0.85
				// stores 0.85 in the controller before the fix runs.
				if (hasLow(checkDataModel)) {
					InputDialog dialog = new InputDialog(getShell(),
							"批量调整材料价格", "材料价格=招标文件的价格 * 系数",
							"0.85", new IInputValidator() {

								@Override
								public String isValid(String newText) {
									if (!NumberUtil.isDouble(newText)) {
										return "系数必须是数字！";
									}
									if (Double.valueOf(newText)<0) {
										return "系数必须是正数！";
									}
									return null;
								}
							});
					dialog.open();
					String value = dialog.getValue();
					// Cancel yields a null value, which aborts the whole fix, not just the
					// coefficient step.
					if (value == null) {
						return;
					}
					checkCtrl.setLow(Double.valueOf(value));
				}
				if (!openConfirm("确定修正勾选内容？")) {
					return;
				}
				// A re-check is offered only when the grid reports that the fix succeeded;
				// declining leaves the old results visible.
				if (citeZBProperty(checkDataModel)) {
					if (!openConfirm("修正完成，是否重新核对？")) {
						return;
					}
					checkListing(project, fileName);
				}
			}
		});
	}
	
	/**
	 * 获取当前页签的检查数据模型
	 */
	private List<CheckZBDataModel> getCheckDataModel() {
		// getSelection is not null here because createControls selects the first tab.
		CTabItem selection = tabProvide.getSelection();
		Control control = selection.getControl();
		if (control instanceof CheckZBGridCmp) {
			CheckZBGridCmp gridCmp = (CheckZBGridCmp) control;
			return gridCmp.getCheckDataModel();
		}
		return null;
	}

	//招标文件中的清单组
	private List<CheckDataGroup<CheckZBListingData>> zbListingGroups;
	//是否含有低限检查结果
	private boolean hasLow(List<CheckZBDataModel> checkDataModels) {
		// Returns on the first "低限" row; an empty list gives false.
		for (CheckZBDataModel model : checkDataModels) {
			if ("低限".equals(model.getResult())) {
				return true;
			}
		}
		return false;
	}

	private boolean citeZBProperty(List<CheckZBDataModel> checkedDataModel) {
		CTabItem selection = tabProvide.getSelection();
		Control control = selection.getControl();
		if (control instanceof CheckZBGridCmp) {
			CheckZBGridCmp gridCmp = (CheckZBGridCmp) control;
			// Passes the same ticked rows that were read from this tab, so the tab selection must
			// not change between reading and fixing.
			return gridCmp.citeZBProperty(checkedDataModel, true);
		}
		return false;
	}
	
	/**
	 * 
	 * 检查
	 * @param costitem
	 * @param fileName
	 */
	public void checkListing(CostItem costitem,String fileName) {
		// Built before the file checks; checkFile then uses it to validate the content once the
		// name and path pass.
		BidXMLUtil bidXMLUtil = new BidXMLUtil(fileName);
		/**未选择检查项*/
		if(noOptionSelect()){
			DialogAssistant.openInfomation("请先选择检查选项，再执行检查。");
			return;
		}
		/**假如文件读取不成功*/
		if (!checkFile(fileName, bidXMLUtil)) {
			return;
		}
		/**非工程对象，返回*/
		if(!(costitem instanceof Project)){
			return;
		}
		/**2017版获取提交以及文件数据组的方式不一样*/
		String xmlGuid = bidXMLUtil.getXmlGuid();
		boolean is2017 = xmlGuid != null && xmlGuid.contains("2017");
		
		/**校验招标与工程的信息*/
		BidProjectValidator bpValidator = new BidProjectValidator();
		// The project side and the file side are each reduced to groups so their item counts can
		// be compared before the detailed check.
		List<CheckDataGroup<Listing>> listingGroups = bpValidator.getListingGroups((Project)costitem);
		// 获取XML数据的清单组
		zbListingGroups = getListingGroups();
		/*工程大小*/
		int projectCnt = getSizeByGroup(listingGroups);
		/*XML大小*/
		int xmlCnt = getSizeByGroup(zbListingGroups);
		/*XML导则版本*/
		String xmlVer = bidXMLUtil.getXmlVer();
		// For a project whose isSListingCalcType is true and whose file version sorts below "3.0",
		// the user is only asked to confirm; the empty-count checks below are skipped on this
		// path.
		if (((Project)costitem).isSListingCalcType() && StringUtil.compareToIgnoreCase(xmlVer, "3.0") < 0) {
			if(!openConfirm("XML招标清单不是最新导则版本,是否继续?")){
				return;
			}
		} else {
			// Example: a project with 0 bill items against a file with 12 stops here; 0 against 0
			// reaches the third case.
			if (projectCnt == 0 && xmlCnt != 0) {
				DialogAssistant.openInfomation("工程中无清单项目。");
				return;
			}
			
			if (xmlCnt == 0 && projectCnt != 0) {
				DialogAssistant.openInfomation("XML招标清单中无清单项目。");
				return;
			}
			
			if (xmlCnt == 0 && projectCnt == 0) {
				DialogAssistant.openInfomation("工程和XML招标清单中都无清单项目。");
				return;
			}
		}
		
		// Must run before checkZBData: each button's text and ticked state are written into the
		// controller's option maps, which then decide what gets compared.
		setCheckOptions(checkCtrl.getListingOptions(), listingButtons);
		setCheckOptions(checkCtrl.getQuotaOptions(), quotaButtons);
		setCheckOptions(checkCtrl.getFeeOptions(), feeButtons);
		setCheckOptions(checkCtrl.getSmzOptions(), smzButtons);
		
		List<TreeNode> checkZBData = null;
		// For 2017 files the fee groups are parsed too, and real-name data is added as an extra
		// top-level node only when the file version compares at or above "2.2" and the controller
		// returns a node.
		if (is2017) {
			FeeResolver feeResolver = new FeeResolver();
			List<CheckDataGroup<CheckZBFeeData>> feeGroups =
			bpValidator.getCheckDataGroup(feeResolver, fileName);
			checkZBData = checkCtrl.checkZBData(listingGroups, zbListingGroups, true, feeGroups);
			if (StringUtil.compareToIgnoreCase(xmlVer, "2.2") >= 0) {
				SMZResolver smzResolver = new SMZResolver();
				List<RYJInfoItem> smzDatas = 
						bpValidator.getCheckSMZDataGroup(smzResolver, fileName);
				TreeNode checkSMZDatas = checkCtrl.checkSMZByXML(smzDatas);
				if (checkSMZDatas != null) {
					checkZBData.add(checkSMZDatas);
				}
			}
		} else {
			checkZBData = checkCtrl.checkZBData(listingGroups, null, 
					zbListingGroups, null, true);
		}
		/**校验结果为空则返回*/
		if (CollectionUtil.isEmpty(checkZBData)) {
			return;
		}
		/**工程与招标文件无差异则返回*/
		if(isCorrectPrj(checkZBData)){
			return;
		}
		for (TreeNode treeNode : checkZBData) {
			// Top-level nodes carry their category as a String, which is cast here and matched
			// against the four tab labels; a node with any other label is ignored.
			String data = (String)treeNode.getData();
			List<TreeNode> children = treeNode.getChildren();
			if("清单".equals(data)){
				// Tab titles get a difference count, for example "清单(5)" when two groups hold 3
				// and 2 rows.
				listingItem.setText("清单" + getSize(children));
				listingGridCmp.setInput(children);
				listingGridCmp.getGridTreeViewer().expandAll();
			}else if("定额".equals(data)){
				quotaItem.setText("定额" + getSize(children));
				quotaGridCmp.setInput(children);
				quotaGridCmp.getGridTreeViewer().expandAll();
			} else if ("费用".equals(data)) {
				feeItem.setText("费用" + getSize(children));
				feeGridCmp.setInput(children);
				feeGridCmp.getGridTreeViewer().expandAll();
			} else if ("实名制".equals(data)) {
				smzItem.setText("实名制" + getSMZSize(children));
				smzGridCmp.setInput(children);
				smzGridCmp.getGridTreeViewer().expandAll();
			}
		}
		// Relayout so the changed tab titles are measured again.
		tabProvide.layout();
	}

	/**
	 * 获取实名制的差异人员数
	 * 
	 * @return
	 */
	private String getSMZSize(List<TreeNode> children) {
		// Sums the count held by each CheckSMZModel node rather than counting nodes; children with
		// other data add nothing. For example counts 2 and 3 give "(5)".
		if (CollectionUtil.isEmpty(children)) {
			return "(0)";
		}
		int size = 0;
		for (TreeNode treeNode: children) {
			Object data = treeNode.getData();
			if (data instanceof CheckSMZModel) {
				size += ((CheckSMZModel)data).getCount();
			}
		}
		return new StringBuilder("(").append(size).append(")").toString();
	}

	private boolean checkFile(String fileName, BidXMLUtil bidXMLUtil) {
		// Three stages, each showing its own message and returning false: missing name, path that
		// is not an existing regular file, then any non-empty message from fileValid.
		if (fileName == null || "".equals(fileName)) {
			DialogAssistant.openInfomation("请选择招标清单");
			return false;
		}
		File file = new File(fileName);
		if (!file.exists() || !file.isFile()) {
			DialogAssistant.openInfomation(
					String.format("招标清单文件%s不存在。", fileName).replace("&", "&&"));
			return false;
		}
		String msg = bidXMLUtil.fileValid();
		if (!StringUtil.isStringEmptyOrNull(msg)) {
			DialogAssistant.openInfomation(msg);
			return false;
		}
		return true;
	}
	
	private String getSize(List<TreeNode> children) {
		// Counts rows one level down: each child with children adds its own child count, and
		// childless children add nothing.
		if (CollectionUtil.isEmpty(children)) {
			return "(0)";
		}
		int size = 0;
		for (TreeNode treeNode: children) {
			if (treeNode.hasChild()) {
				size += treeNode.getChildren().size();
			}
		}
		return new StringBuilder("(").append(size).append(")").toString();
	}
	/**未选择检查项*/
	private boolean noOptionSelect(){
		// True when the list is empty or none of its boxes is ticked; the first ticked box returns
		// false.
		if(CollectionUtil.isEmpty(listingButtons)){
			return true;
		}
		for (Button button : listingButtons) {
			/**有任一选项勾选即返回*/
			if(button.getSelection()){
				return false;
			}
		}
		return true;
	}
	/**设置检查项*/
	private void setCheckOptions(Map<String, Boolean> options,List<Button> buttons) {
		// Null or empty lists are skipped, leaving the map as it was.
		if (CollectionUtil.isEmpty(buttons)) {
			return;
		}
		for (Button button : buttons) {
			setCheckOptions(options, button);
		}
	}
	
	/**设置检查项*/
	private void setCheckOptions(Map<String, Boolean> options, Button btn) {
		if (btn == null) {
			return;
		}
		// Keyed by button text, so two buttons with the same text in one list would share one key
		// and the later one wins.
		options.put(btn.getText(), btn.getSelection());
	}
	/**
	 * 
	 * 检查结果无差异时清空数据并提示
	 * @param checkZBData
	 * @return
	 */
	private boolean isCorrectPrj(List<TreeNode> checkZBData){
		/**工程与XML对比不一致问题*/
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		// Gathers every second-level node; only their presence matters, not their contents.
		for (TreeNode treeNode : checkZBData) {
			List<TreeNode> children = treeNode.getChildren();
			if(!CollectionUtil.isEmpty(children)){
				nodes.addAll(children);
			}
		}
		if(CollectionUtil.isEmpty(nodes)){
			clearData();
			DialogAssistant.openInfomation("检查后未发现工程与招标文件存在差异");
			return true;
		}
		return false;
	}
	/**
	 *  获取指定类型组的项目
	 *  
	 * @param groups
	 * @return
	 */
	private <T> int getSizeByGroup(List<CheckDataGroup<T>> groups) {
		int count = 0;
		// A null list counts as zero, so a failed parse is treated like an empty file.
		if (groups == null) {
			return count;
		}
		for (CheckDataGroup<T> group : groups) {
			// Sums each group's item size, for example groups of 4 and 6 items give 10.
			count += group.getItemSize();
		}
		return count;
	}
	
	/**
	 * 
	 * 根据schema描述文件验证XML文件
	 * @param fileName
	 * @param schemaPath
	 * @return
	 */
	public boolean isFileValid(String fileName, String schemaPath) {
		try {
			// The schema is loaded as a resource of BidbasicPlugin. A match returns true; a
			// mismatch, a SAX error or a parser setup error each show a message and return false,
			// while an IOException returns false with only a stack trace.
			InputStream input = ResourceManager.getFileAsInputStream(BidbasicPlugin.class, 
					schemaPath);
			if (ValidateUtil.isXMLMatchSchema(fileName, input)) {
				return true;
			}
			DialogAssistant.openInfomation("XML格式验证不正确，可能为非清单计价招标清单，无法继续核对。");
			return false;
		} catch (SAXException e) {
			DialogAssistant.openInfomation("XML格式验证出错，无法继续核对。");
			e.printStackTrace();
			return false;
		} catch (ParserConfigurationException e) {
			DialogAssistant.openInfomation("XML格式验证出错，无法继续核对。");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Either button may not exist yet, so each is checked for null before its enabled state is
	 * set.
	 */
	public void setBtnCheck(boolean isEnable) {
		if (btnCheck != null) {
			btnCheck.setEnabled(isEnable);
		}
		if (kwBtn != null) {
			kwBtn.setEnabled(isEnable);
		}
	}

	/**
	 * 清空数据
	 */
	public void clearData(){
		// Resets each grid to an empty input and drops the count from its tab title, for example
		// "清单(5)" back to "清单"; grids not yet created are skipped.
		if(listingGridCmp!=null){
			listingGridCmp.setInput(new Object[0]);
			listingItem.setText("清单");
		}
		if(quotaGridCmp!=null){
			quotaGridCmp.setInput(new Object[0]);
			quotaItem.setText("定额");
		}
		if (feeGridCmp != null) {
			feeGridCmp.setInput(new Object[0]);
			feeItem.setText("费用");
		}
		if (smzGridCmp != null) {
			smzGridCmp.setInput(new Object[0]);
			smzItem.setText("实名制");
		}
	}

	public Project getProject() {
		return project;
	}
	
}
