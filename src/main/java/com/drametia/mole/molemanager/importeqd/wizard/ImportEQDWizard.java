/*
 * Runs a JFace wizard that turns an encrypted EQD list file into a saved cost project.
 * performFinish checks the path and area, then doingImport fills a ProjectDataModel. Three
 * container progress runs follow: the first decrypts the file to XML, picks the cost quota rule
 * from its TProject element, builds an empty Project and lets EqdImporter fill it; the second
 * assembles cost tables and rebinds fall-effect links; the third resolves duplicate quota ids and
 * saves through a ProjectHelper. Between the runs, fee-table removal items are added and a target
 * file is reserved, either in the workspace or at a path the user picks. The steps pass state
 * through the fields pdm, path, project, eqdImporter and projectSaved, so they must run in this
 * order on one wizard instance.
 */
package com.drametia.mole.molemanager.importeqd.wizard;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.CommException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.commonservice.falleffect.FallEffectProc;
import com.drametia.mole.eqd.exception.EqdParseException;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.EqdImporter;
import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.FileMgrUtil;
import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.ConversionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportEQDWizard extends Wizard {
	/**
	 * Key handed to Cipher.desCryptFile in getXmlContent to turn the chosen file into a readable
	 * XML file before any parsing.
	 */
	private static final String KEY = "TEst08CipherHandler";

	private ImportEQDSettingPage importEQDSettingPage;
	/**
	 * Set when Finish starts; canFinish returns its negation, so the Finish button cannot launch a
	 * second import on the same instance.
	 */
	private boolean startProgress = false;

	private ProjectDataModel pdm;
	private String path;

	private ValidateInfo validateInfo;
	private EqdImporter eqdImporter;
	private Project project;
	/**
	 * Written inside a runnable run with fork set to true, so it may be set on a worker thread and
	 * then read by createAndSaveProject once run returns.
	 */
	private volatile boolean projectSaved = false;
	/**
	 * Forwarded to EqdImporter.setImportDataAsAudit before the XML is imported.
	 */
	private boolean isImportDataAsAudit=false;

	/**
	 * Open mode: the user picks the save path, pdm gets id -1, the workspace folder does not
	 * replace the chosen path, and no success message appears when the totals match.
	 */
	private boolean isOpenEqd = false;

	public ImportEQDSettingPage getImportEQDSettingPage() {
		return importEQDSettingPage;
	}

	public ImportEQDWizard() {
		super();
		setWindowTitle("导入示例08清单文件");
		importEQDSettingPage = new ImportEQDSettingPage("导入eqd文件设置");
		addPage(importEQDSettingPage);
	}


	public ImportEQDWizard(boolean isImportDataAsAudit) {
		this();
		this.isImportDataAsAudit = isImportDataAsAudit;
	}

	/**
	 * Open-mode constructor: it builds its own page with open titles and preloads the page path;
	 * isImportDataAsAudit stays false.
	 */
	public ImportEQDWizard(boolean isOpenEqd,String eqdPath) {
		this.isOpenEqd = isOpenEqd;
		setWindowTitle("打开示例08清单文件");
		importEQDSettingPage = new ImportEQDSettingPage("打开eqd文件设置", "打开文件信息设置");
		addPage(importEQDSettingPage);
		importEQDSettingPage.setPath(eqdPath);
	}

	@Override
	public boolean canFinish() {
		return !startProgress;
	}
	
	/**
	 * Must be true for getContainer().run to show a monitor for the three progress runs.
	 */
	public boolean needsProgressMonitor() {
		return true;
	}

	@Override
	public boolean performFinish() {
		path = importEQDSettingPage.getImportEQDSettingComposise().getTxtFilePath().getText().trim();
		if (StringUtil.isStringEmptyOrNull(path)) {
			DialogAssistant.openInfomation("请选择要导入的示例08清单文件！");
			return false;
		}
		String strArea=importEQDSettingPage.getImportEQDSettingComposise().getCity().getText();
		if(StringUtil.isStringEmptyOrNull(strArea)){
			DialogAssistant.openInfomation("请选择地区！");
			importEQDSettingPage.getImportEQDSettingComposise().getCity().forceFocus();
			return false;
		}
		
		// The flag and updateButtons run before the import so Finish is greyed out while it works;
		// Cancel is disabled only when the container is a CommonWizardDialog.
		startProgress = true;
		IWizardContainer container = getContainer();
		container.updateButtons();
	
		if (container instanceof CommonWizardDialog) {
			CommonWizardDialog dialog = (CommonWizardDialog) container;
			disbaleCancel(dialog);
		}
		
		doingImport();
		// Returns true once validation passes, whatever the import outcome; later failures are
		// shown in message dialogs instead of keeping the wizard open.
		return true;
	}
	
	private void disbaleCancel(CommonWizardDialog dialog) {
		Button button = dialog.getButton(CommonWizardDialog.CANCEL);
		if (button != null) {
			button.setEnabled(false);
		}
	}

	private void doingImport() {
		// fillPdm returns false only in open mode, when the save dialog is dismissed without a
		// path.
		if (!fillPdm()) {
			return;
		}

		importEqdByXstream();
	}

	private void importEqdByXstream() {
		List<String> errors = new ArrayList<String>();
		// A false result means the runnable itself threw and a dialog was already shown; errors
		// collected inside the run are reported just below, first one only.
		if (!callImportProgress(errors)) {
			return;
		}
		if (!errors.isEmpty() || project == null) {
			DialogAssistant.openInfomation(errors.get(0));
			return;
		}
		setCostQuotaName();
		FileMgrUtil.fillProjectDataMode(pdm, project.getSurvey());//根据工程概况重新填充工程数据实体类
		if (!isOpenEqd) {
			pdm.setFilePath(getDesFolder());  //导入的工程保存到工作区，文件路径从工作区获取
		}
		// Fee-table removal items are added after the data model is refilled from the survey and
		// before the target file is reserved.
		setStepCostRemoveItems();
		// Reserves the target file; it may swap pdm for a renamed copy when the name already
		// exists, so pdm is reread afterwards.
		if (!createFileName(pdm.getFilePath())) {
			DialogAssistant.openInfomation("工程导入失败！");
			return;
		}
		
		createAndSaveProject();
	}
	/**
	 * 处理工料机id重复问题
	 * 
	 */
	private void proQuotaIDDuplicate(Project project) {
		// Walks the quotas in list order with a set of ids already seen: the first quota with a
		// given id keeps it, and each later duplicate takes fresh genUniqueID values until one is
		// unused in the set. For ids 5, 7, 5 the third quota gets a new id while the first two
		// stay as they are.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		
		if(CollectionUtil.isEmpty(quotas)){
			return ;
		}
		
		// getQuotaCnt only sizes the set; the set still grows if more quotas exist.
		HashSet<Long>ids=new HashSet<Long>(project.getQuotaCnt());
		
		/**调整后工料机id是否有调整*/
		boolean hasSame=false;
		
		for(int i=0;i<quotas.size();i++){
			Quota quota=quotas.get(i);
			long qID=quota.getId();
			while(ids.contains(qID)){
				qID=project.genUniqueID();
				
				hasSame=true;
			}
			ids.add(qID);
			quota.setId(qID);
		}
		
		//id有调整时重新统计材料数量
		if(!hasSame){
			return;
		}
		// Material quantities are recounted only when at least one id changed, since unchanged ids
		// leave the statistics valid.
		project.getMaterialList().reStatisticMateQty();;
	}
	
	/**
	 * Removal items are added only when the policy executor reports hasAQWMSGF; with no executor
	 * the project's tables are left untouched.
	 */
	private void setStepCostRemoveItems() {
		PolicyExecutor executor=project.getExecutor();
		if(executor==null){
			return;
		}
		
		if(executor.hasAQWMSGF()){
			dealStepCostTab();
			dealZJHZCostTab();
		}
	}
	
	private void dealZJHZCostTab(){
		// Each SpecListing contributes its ZJHZ tab; listings without that tab are skipped.
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)){
			return;
		}
		CostTab costTab;
		for(SpecListing specListing:speclistings){
			costTab = specListing.getCostTabByCode("ZJHZ");
			if(costTab==null){
				continue;				
			}
			
			addCostTabRemoveItems(costTab);
			
		}
		
	}
	
	/**
	 * When the tab holds an AQWMSGFHJ item, registers four removal entries keyed by fee code, each
	 * placed before QTHJ with its own CS.* base expression. Tabs without that item get nothing.
	 */
	private void addCostTabRemoveItems( CostTab costTab){
		CalcCostItem cItem=getCostTabItemByCode(costTab,"AQWMSGFHJ");
		if(cItem==null){
			return;			
		}
		
		costTab.addRemoveFeeItem("HJBHFHJ", genRemoveItem(cItem,"HJBHFHJ","环境保护","QTHJ","CS.HJBHF").toString());
		costTab.addRemoveFeeItem("LSSSFHJ", genRemoveItem(cItem,"LSSSFHJ","临时设施费","QTHJ","CS.LSSSF").toString());
		costTab.addRemoveFeeItem("AQSGFHJ", genRemoveItem(cItem,"AQSGFHJ","安全施工费","QTHJ","CS.AQSGF").toString());
		costTab.addRemoveFeeItem("WMSGFHJ", genRemoveItem(cItem,"WMSGFHJ","文明施工费","QTHJ","CS.WMSGF").toString());
		
	}
	
	private void dealStepCostTab(){
		// Every StepCost with a non-null cost tab is handled; a project without StepCost children
		// returns at once.
		List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
		if(CollectionUtil.isEmpty(stepCosts)){
			return;
		}
		
		CostTab costTab;
		for(StepCost stepCost:stepCosts){
			costTab = stepCost.getCostTab();
			if(costTab==null){
				continue;				
			}
			
			addStepCostRemoveItems(costTab);
			
		}
		
	}
	
	/**
	 * Same pattern as the summary-tab variant, but with three entries placed before YJSGF. The
	 * base expression passed is null, so genRemoveItem copies the AQWMSGF item's own expression.
	 */
	private void addStepCostRemoveItems(CostTab costTab){
		CalcCostItem cItem=getCostTabItemByCode(costTab,"AQWMSGF");
		if(cItem==null){
			return;			
		}
		costTab.addRemoveFeeItem("LSSSF", genRemoveItem(cItem,"LSSSF","临时设施费","YJSGF",null).toString());
		costTab.addRemoveFeeItem("AQSGF", genRemoveItem(cItem,"AQSGF","安全施工费","YJSGF",null).toString());
		costTab.addRemoveFeeItem("WMSGF", genRemoveItem(cItem,"WMSGF","文明施工费","YJSGF",null).toString());
		
	}

	
	/**
	 * Scans only the direct children of the tab and matches the code case-insensitively; the first
	 * CalcCostItem found wins. Null, empty or non-matching tabs give null. code must not be null.
	 */
	protected CalcCostItem getCostTabItemByCode(CostTab costTab,String code){
		
		if(costTab==null || costTab.subSize()==0){
			return null;
		}
		
		CalcCostItem cItem;
		BaseItem baseItem;
		Iterator<BaseItem> iter=costTab.getChildren().iterator();
		while(iter.hasNext()){
			baseItem=iter.next();
			if(baseItem instanceof CalcCostItem){
				cItem=(CalcCostItem)baseItem;
				
				if(code.equalsIgnoreCase(cItem.getCode())){
					return cItem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the fastjson object for one removal entry: sno, units and level come from the source
	 * item, and rate and defRate are both 100. The cast needs cItem to be a FlatCalcCostItem,
	 * otherwise it throws ClassCastException.
	 */
	private JSONObject genRemoveItem(CalcCostItem cItem,String code,String name, String insertBefore,String baseExpr){
		
		JSONObject object=new JSONObject();
		object.put("sno", cItem.getSno());
		object.put("feeCode", code);
		object.put("name", name);
		object.put("units", cItem.getUnits());
		object.put("level", ((FlatCalcCostItem)cItem).getLevel());
		object.put("rate", 100);
		object.put("defRate", 100);
		// A null or empty baseExpr means the source item's own base expression is used.
		if(StringUtil.isStringEmptyOrNull(baseExpr)){
			object.put("baseExpr", cItem.getBaseExpression());
		}else{
			object.put("baseExpr", baseExpr);
		}
		
		
		object.put("insertBefore", insertBefore);
		
		return object;
	}
	
	/**
	 * Save dialog limited to the first filter name and extension. The default name is the pdm file
	 * name cut at the first occurrence of the project extension, so "abc" plus the extension is
	 * offered as "abc". open returns null when the user cancels.
	 */
	private String selectSavePath(Shell shell) {
		FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);

		String[] filterNames = new String[] { FileExtension.FILETER_NAMES.get(0) };
		String[] filterExts = new String[] { FileExtension.FILETER_EXTS.get(0) };

		saveDialog.setFilterNames(filterNames);
		saveDialog.setFilterExtensions(filterExts);
		String fileName = pdm.getFileName();
		if (!StringUtil.isEmpty(fileName) && fileName.indexOf(FileExtension.FILE_EXTENSION) >= 0) {
			fileName = fileName.substring(0, fileName.indexOf(FileExtension.FILE_EXTENSION));
		}
		saveDialog.setFileName(fileName);
		// With overwrite set, the SWT dialog asks for confirmation before an existing file is
		// chosen.
		saveDialog.setOverwrite(true);

		saveDialog.setText("保存");

		return saveDialog.open();
	}

	

	private void setCostQuotaName() {
		String costQuotaName = project.getCostQuotaName();
		// The rule file changes only on an exact match of the quota name; any other name keeps the
		// rule chosen earlier.
		if ("厦门(清单08)".equals(costQuotaName)) {
			pdm.setRuleFileName("厦门(清单08)");
		}
	}

	/**
	 * Order matters: the password is converted, cost tables are built in a progress run, and the
	 * helper is registered with the manager before saving. Whether the save works or fails, the
	 * helper is closed and unregistered; the workbench file is refreshed only after a successful
	 * save.
	 */
	private void createAndSaveProject() {
		setPdmPassWord();
		ProjectHelper helper = null;
		if (callCreateProjectProgress()) {
			helper = new ProjectHelper(pdm);
			ProjectHelperManager.getInstance().addProjectHelper(helper);
			saveProject(helper);
			if (!projectSaved) {
				helper.close();
				ProjectHelperManager.getInstance().removeProjectHelper(pdm);
				DialogAssistant.openInfomation("工程导入失败！");
				return;
			}

			String info = "";
			// The note is added only when the importer fell back to the default fee method.
			if (eqdImporter.isApplyDefault()) {
				info = "因查找不到对应的取费方式，默认应用最新的政策文件。";
			}
			openImportTips(info);
			helper.close();// 导入完成关闭文件
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
		} else {
			DialogAssistant.openInfomation("工程导入失败！");
		}
	}

	
	private void setPdmPassWord() {
		// The stored password is replaced by whatever IProjectOptService.getPwd returns for the
		// current one.
		pdm.setPassWord(getPwd(pdm.getPassWord()));
	}
	
	private String getPwd(String srcPwd) {
		IProjectOptService pwdService = ServiceFactory.createService(IProjectOptService.class);
		return pwdService.getPwd(srcPwd);
	}
	
	/**
	 * Splits a chosen save path into a folder with a trailing backslash and a file name; for
	 * example "D:\p\a" gives the folder "D:\p\" and the name "a".
	 */
	private void changeSaveProjectOtherPath(ProjectDataModel curPdm, String saveAsPath) {
		File saveFile = new File(saveAsPath);
		String fileName = saveFile.getName();

		curPdm.setFilePath(FileUtil.includeTrailingBackslash(saveFile.getParent()));
		curPdm.setFileName(fileName);

	}
	
	

	private void openImportTips(String info) {
		
		// An empty or missing pre-import total counts as 0. A non-numeric value makes parseDouble
		// throw.
		String totalPriceBeforeImport = eqdImporter.getHolder().getTotalPriceBeforeImport();
		double beforePrice = 0;
		if (!StringUtil.isStringEmptyOrNull(totalPriceBeforeImport)) {
			beforePrice = Double.parseDouble(totalPriceBeforeImport);
		}
		// The ZJHZQY value is preferred, and the project total is used only when that value is
		// absent.
		Double total = project.getValueByName("ZJHZQY");
		int precision = project.getProjectParam().getPrecision("Project.Total");
		if (total == null) {
			total = project.getTotal();
		}
		// Only the pre-import price is rounded before the comparison. With precision 2, "1234.567"
		// becomes 1234.57 and matches a total of 1234.57 within 1e-7.
		beforePrice = FuncMath.roundFloatTo(beforePrice, precision);
		if (Math.abs(total - beforePrice) <= 0.0000001) {
			if(!isOpenEqd){
			 DialogAssistant.openInfomation(String.format("已成功导入：%s。%s", path, info));
			}
		} else {
			// On a mismatch, a notice shows both prices rounded to the project precision, the
			// source file name and the new project file name.
			Map<String, String> prices = new HashMap<String, String>();
			prices.put("导入前造价", StringUtil.formatDecimalByDef(beforePrice));
			prices.put("导入后造价", StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, precision)));
			
			Map<String, String> names = new HashMap<String, String>();
			names.put("已成功导入", new File(path).getName());
			names.put("新文件名", pdm.getFileName());
			
			ImportNoticeDialog noticeDialog = new ImportNoticeDialog(getShell(), names, prices, info);
			// An extra explanation is set when the source targeted the XM quota but the project
			// fell back to the FJ one.
			if (eqdImporter.getHolder().isXMCostQuota() && "福建(清单08)".equals(project.getCostQuotaName())) {
				noticeDialog.setInfo("软件没有对应的【厦门(清单08)】费用定额，默认应用【福建(清单08)】费用定额，导致造价汇总不一致。");
			}
			noticeDialog.open();
		}
	}
	
	private boolean callCreateProjectProgress() {
		boolean result = false;
		try {
			// Runs forked and not cancellable. Cost tables are assembled before fall links are
			// rebound, and quantities are recalculated before finalStep.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("创建工程中", IProgressMonitor.UNKNOWN);
					eqdImporter.assembleCostTab(project);
					rebindFallLinks();
					cancelAddToTotal(project.getEquipmentList());
					project.setPrecisionRules(project.getPrecisionRules());
					project.reCalcAllQty();// 重新计算含量
					
					eqdImporter.finalStep();
					monitor.done();
				}
			});
			result = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("解析过程中发生错误，导入失败！");
		} catch (InterruptedException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("解析过程中发生错误，导入失败！");
		}
		return result;
	}

	/**
	 * 定额计价的单位工程，将分部分项和措施中的清单合并到第一条清单下
	 * 
	 */
	protected void dealQuotaPriceUnitCost() {
		// Only projects using quota pricing are merged. For each SpecListing, the FX group and
		// then the CS group is processed.
		if (!project.isQuotaPricingType()) {
			return;
		}

		List<BaseItem> speclistings = project.getChildItemByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings)) {
			return;
		}

		SpecListing speclisting;
		for (BaseItem baseItem : speclistings) {
			speclisting = (SpecListing) baseItem;
			dealQuotaPriceGrpListing(speclisting, "FX");
			dealQuotaPriceGrpListing(speclisting, "CS");
		}

	}

	private void dealQuotaPriceGrpListing(SpecListing speclisting, String businessType) {
		if (speclisting == null || StringUtil.isStringEmptyOrNull(businessType)) {
			return;
		}

		// The group is looked up by name; only GrpListing or StepCost results are merged, and any
		// other type is ignored.
		IScript group = speclisting.getObjectByName(businessType);
		if (group instanceof GrpListing || group instanceof StepCost) {
			dealQuotaPriceListing(group);
		}
	}

	private void dealQuotaPriceListing(IScript group) {
		// Fewer than two listings means nothing to merge. For listings A(q1), B(q2, q3) and C(), A
		// ends with q1, q2 and q3, and B and C are deleted.
		List<BaseItem> listings = ((CostItem) group).getChildItemByClass(Listing.class);
		if (CollectionUtil.isEmpty(listings) || listings.size() < 2) {
			return;
		}

		Listing firstListing = (Listing) listings.get(0);
		listings.remove(0);
		Listing listing;
		for (BaseItem item : listings) {
			listing = (Listing) item;
			if (listing.hasChildren()) {
				for (BaseItem child : listing.getChildren()) {
					firstListing.add(child);
				}
				// Each moved-from listing's children are cleared before it is deleted, so children
				// now under the first listing are not removed with it.
				listing.getChildren().clear();
			}

			delete(listing);
		}

	}

	private void delete(BaseItem item) {
		// Items with no owner are left in place.
		IBaseItem baseItem = item.getOwner();
		if (baseItem != null) {
			((BaseItem) baseItem).delete(item);
		}
	}
	
	protected void redoFallEffect() {
	}

	private void rebindFallLinks() {
		// Fall-effect options are regenerated for the whole project before the holder's links are
		// applied.
		FallEffectProc proc=new FallEffectProc();
		proc.initialzie();
		proc.genFallEffectOptions(project);

		EQDHolder holder = eqdImporter.getHolder();
		Tuples<Quota, String> fallLinks = holder.getFallLinks();
		if (!fallLinks.isEmpty()) {
			for (Tuple<Quota, String> tuple : fallLinks) {
				Quota refQuota = tuple.left();
				// Each referenced quota is tagged even when its link string is empty.
				refQuota.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);//标后综合单价协变链接标识
				String linkStr = tuple.right();
				if (StringUtil.isStringEmptyOrNull(linkStr)) {
					continue;
				}
				// One referenced quota may link to several main quotas, separated by commas.
				String[] links = linkStr.split(",");
				for (String link : links) {
					linkQuota(link, refQuota, holder);
				}
			}
		}
		List<Quota> quotas = holder.getFallEffectOptionsQuotas();
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		// Locking happens only when the user ticked that option on the settings page, which is
		// copied into the importer before the import.
		if (eqdImporter.isLockRefQuotaQty()) {
			lockRefQuotaQty(quotas);
		}
		
	}

	private void lockRefQuotaQty(List<Quota> quotas) {
		// 锁定关联工料的数量，设置不跟随计算了
		for (Quota mainQuota : quotas) {
			List<Quota> refQuotas = mainQuota.getRefQuotas();
			if (CollectionUtil.isEmpty(refQuotas)) {
				continue;
			}
			for (Quota refQuota : refQuotas) {
				// With autoSum off, the referenced quota's quantity no longer follows its main
				// quota during recalculation.
				refQuota.setAutoSum(false);
			}
		}
	}
	
	private void linkQuota(String link, Quota refQuota, EQDHolder holder) {
		// A link such as "'L1#@L2|3'" loses its quotes and is split into "L1#@L2" and "3".
		// Anything other than exactly two parts, or a position that is not all digits, is skipped.
		// A digit string beyond int range makes Integer.valueOf throw.
		String relation = link.replaceAll("'", "");
		String[] parts = relation.split("\\|");
		if (parts.length != 2) {
			return;
		}
		String posStr = parts[1];
		if (!posStr.matches("\\d+")) {
			return;
		}
		int pos = Integer.valueOf(posStr);

		Quota mainQuota = getMainQuota(holder, parts, pos);
		if (null == mainQuota) {
			return;
		}
		// A quota is never linked to itself.
		if (mainQuota == refQuota) {
			return;
		}
		mainQuota.linkRefQuota(refQuota);
		
	}

	private Quota getMainQuota(EQDHolder holder, String[] parts, int pos) {
		// Only the last "#@" segment names the listing, so "L1#@L2" looks up "L2". The quota is
		// that listing's item at the given position, and null is returned if the item is missing
		// or is not a Quota.
		String[] lvls = parts[0].split("#@");
		String listingNo = lvls[lvls.length - 1];
		Listing listing = holder.getUniqListing(listingNo);
		if (listing == null) {
			return null;
		}
		BaseItem item = listing.getItem(pos);
		if (!(item instanceof Quota)) {
			return null;
		}
		return (Quota) item;
	}

	private void cancelAddToTotal(EquipmentList equipments) {
		// Material equipment is excluded from the total after import.
		for (Equipment mateEquipment : equipments.getMateEquipments()) {
			mateEquipment.setNeedsAddToTotal(false);
		}
	}

	private void saveProject(final ProjectHelper helper) {
		// Reset before the run so a true value left from an earlier call cannot hide a failed
		// save.
		projectSaved = false;
		try {
			getContainer().run(true, false, new IRunnableWithProgress() {
	
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					JobProgress jobProgress = new JobProgress(monitor);
					helper.setProgressBar(jobProgress);
					// Duplicate ids are resolved just before saving. IO and business errors are
					// printed and leave projectSaved false, so the caller reports the failure.
					try {
						//保存前处理工料机ID重复
						proQuotaIDDuplicate(project);
						helper.save(project, false);
						projectSaved = true;
					} catch (IOException e) {
						e.printStackTrace();
					} catch (BusinessException e) {
						e.printStackTrace();
					}finally{
						// The default progress tool is restored in all cases so the helper does
						// not keep a monitor whose run has ended.
						helper.setProgressBar(new DefaultProgressTool());
					}
					
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		DocumentDirector doc = new DocumentDirector();
		// The rule file name may have been changed by changeCostQuota just before; the helper
		// loads that rule and DocumentDirector builds an empty project from it.
		CostQuota costQuota = helper.getRuleFromFile(pdm.getRuleFileName());
		return doc.createProject(pdm, costQuota);
	}

	private boolean callImportProgress(final List<String> errors) {
		boolean result = false;
		
		// The file version comes from the page info first, then from validateInfo, then from the
		// fixed default.
		final String fileVer = (importEQDSettingPage.getInfo() != null ? importEQDSettingPage.getInfo().getFilever(): (getValidateInfo() != null ? getValidateInfo().getFilever(): "1.01.0007"));// 没有文件信息时使用默认版本
		// Widget values are read here on the UI thread, because the forked runnable must not touch
		// SWT widgets.
		final boolean lockRefQuotaQty = importEQDSettingPage.getImportEQDSettingComposise().isLockRefQuotaQty();
		try {
			getContainer().run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入中", IProgressMonitor.UNKNOWN);
					String xmlPath = null;
					try {
						// Decryption failures add their message and end the run without throwing,
						// so callImportProgress still returns true and the caller shows the error.
						xmlPath = getXmlContent(path);
					} catch (EqdParseException e) {
						errors.add(e.getMessage());
						monitor.done();
						if (xmlPath != null) {
							new File(xmlPath).delete();
						}
						return;
					}
					// create resets project to null first, so a failed creation leaves null and
					// the import stops here.
					create(errors, xmlPath);
					if (project == null) {
						monitor.done();
						return;
					}
					
					eqdImporter = new EqdImporter(project);
					eqdImporter.setFileVer(fileVer);
					eqdImporter.setLockRefQuotaQty(lockRefQuotaQty);
					eqdImporter.setImportDataAsAudit(isImportDataAsAudit);
					try {
						eqdImporter.importEqdProject(xmlPath);
					} catch (ConversionException e) {
						e.printStackTrace();
						if (e.getCause() instanceof EqdParseException) {
							errors.add(e.getCause().getMessage());
						} else {
							errors.add("解析过程中发生错误，导入失败！");
						}
					}
					monitor.done();
				}

				private void create(final List<String> errors, String xmlPath) {
					changeCostQuota(xmlPath);
					final ProjectHelper helper = new ProjectHelper(pdm);
					project = null;
					try {
						project = createProject(helper);
					} catch (IOException e1) {
						errors.add(e1.getMessage());
					} catch (BusinessException e1) {
						errors.add(e1.getMessage());
					}
				}

				private void changeCostQuota(String xmlPath) {
					// Streams StAX events only until the first TProject start element and reads
					// its COSTTABPATH attribute; a value starting with the XM city name switches
					// the rule file. XML or IO errors are printed and the rule chosen earlier
					// stays.
					XMLInputFactory factory = XMLInputFactory.newInstance();
					factory.setProperty(XMLInputFactory.IS_COALESCING, true);
					// 不解析外部实体
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

					Reader reader = null;
					XMLEventReader eventReader;
					try {
						reader = new InputStreamReader(new FileInputStream(xmlPath), "UTF-8");
						eventReader = factory.createXMLEventReader(reader);
						while (eventReader.hasNext()) {
							XMLEvent event = eventReader.nextEvent();
							if (event.isStartElement()) {
								StartElement element = event.asStartElement();
								String name = StringUtil.getStringWetherNull(element.getName().getLocalPart());
								if (name.equalsIgnoreCase("TProject")) {
									String costQuotaName = null;
									Iterator<Attribute> attributes = element.getAttributes();
									while (attributes.hasNext()) {
										Attribute next = attributes.next();
										if ("COSTTABPATH".equalsIgnoreCase(next.getName().getLocalPart())) {
											costQuotaName = next.getValue();
											break;
										}
									}
									String value = StringUtil.getStringWetherNull(costQuotaName);
									if (value.startsWith("厦门")) {
										pdm.setRuleFileName("厦门(清单08)");
									}
									break;
								}
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (XMLStreamException e) {
						e.printStackTrace();
					} finally {
						IOUtil.close(reader);
					}
				}
			});
			result = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("解析过程中发生错误，导入失败！");
		} catch (InterruptedException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("解析过程中发生错误，导入失败！");
		}
		return result;
	}

	private String getXmlContent(String fileName) {
		String xmlPath;
		Cipher cipher = new Cipher();
		// Decrypts into a file and returns its path. EqdParseException, carrying that path, is
		// thrown only when the path names no existing file and has no parent folder.
		xmlPath = cipher.desCryptFile(KEY, fileName);
		File xmlFile = new File(xmlPath);
		if (!xmlFile.exists() && xmlFile.getParent() == null) {
			throw new EqdParseException(xmlPath);
		}
		return xmlPath;
	}

	/**
	 * Creates the folder if needed. When a file with the pdm name already exists, the user is
	 * asked for new project data, and cancelling returns false. An IOException shows its message,
	 * with a separate text when the message reports a full disk.
	 */
	private boolean createFileName(String desFolder) {

		if (StringUtil.isStringEmptyOrNull(desFolder)) {
			return false;
		}
		boolean result = false;
		try {

			File f = new File(desFolder);
			File newf = null;
			if (!f.exists() || !f.isDirectory()) {

				f.mkdirs();
			}
			newf = new File(f.getPath(), pdm.getFileName());

			if (newf.exists() && newf.isFile()) {
				if (!renameFileName(newf)) {
					return result;
				}
			}
			try {
				newf.createNewFile();
				result = true;
			} catch (IOException e) {
				if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
					DialogAssistant.openInfomation("磁盘空间不足，请清理工作区，或者重新指定新的工作区。");
					return result;
				} else {
					DialogAssistant.openInfomation(e.getLocalizedMessage() + "请重新指定新的工作区。");
					return result;
				}
			}
		} catch (CommException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
		return result;
	}

	private boolean renameFileName(File newf) {
		// OK replaces pdm with the dialog's model and copies the new code and name into the
		// project and its survey items "工程编号" and "工程名称".
		CopyProjectDialog dialog = new CopyProjectDialog(getShell(), pdm, "修改工程信息", "工作区中已存在相同文件名称的工程文件，");
		if (dialog.open() == Dialog.OK) {
			pdm = dialog.getCurPrjDataModel();
			newf = new File(pdm.getFilePath(), pdm.getFileName());
			project.setCode(pdm.getCode());
			project.setName(pdm.getName());
			try {
				project.getSurvey().getItemByName("工程编号").setValue(pdm.getCode());
				project.getSurvey().getItemByName("工程名称").setValue(pdm.getName());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean fillPdm() {
		// A fresh data model is built for each import, so nothing from an earlier run carries
		// over.
		pdm = new ProjectDataModel();
		String fileName = new File(path).getName();
		// Drops the last four characters and appends the project extension, so "abc.eqd" becomes
		// "abc" plus the extension. Names shorter than four characters make substring throw.
		fileName = fileName.substring(0, fileName.length() - 4) + FileExtension.FILE_EXTENSION;
		pdm.setFileName(fileName);
		pdm.setName("工程名称");
		pdm.setCreateDate(new Date());
		pdm.setRuleFileName("福建(清单08)");
		pdm.setUnitCost(true);// 导入后的文件都是单位工程
		pdm.setCity(importEQDSettingPage.getImportEQDSettingComposise().getCity().getText());
		pdm.setCounty(importEQDSettingPage.getImportEQDSettingComposise().getCounty().getText());

		if (isOpenEqd) {
			// Open mode sets id -1 and asks for a save path; an empty or cancelled choice aborts
			// the import.
			pdm.setId(-1l);
			String savaPath = selectSavePath(getShell());
			if (StringUtil.isEmpty(savaPath)) {
				return false;
			}
			changeSaveProjectOtherPath(pdm, savaPath);
		}
		
		return true;
	}

	private String getDesFolder() {
		String desFilePath = "";
		// Uses the configured import path if one is set, otherwise the default work catalog,
		// always with a trailing backslash.
		if(StringUtil.isStringEmptyOrNull(SystemPathInfo.getImportPath())){
			desFilePath = FileUtil.includeTrailingBackslash(SystemPathInfo.getDefaultWorkCatalog());
		}else{	
			desFilePath = FileUtil.includeTrailingBackslash(SystemPathInfo.getImportPath());
		}
		
		HyLogUtil.logInfo("ImportEQDWizard.getDesFolder: 工程保存路径:"+desFilePath);
		return desFilePath;
	}
	
	public ValidateInfo getValidateInfo() {
		return validateInfo;
	}

	public void setValidateInfo(ValidateInfo validateInfo) {
		this.validateInfo = validateInfo;
	}

	public ProjectDataModel getPdm() {
		return pdm;
	}

	public boolean isOpenEqd() {
		return isOpenEqd;
	}

	/**
	 * Drops every reference held by the wizard. Afterwards the page getter returns null, and
	 * another performFinish would fail at the page lookup.
	 */
	public void clear() {
		path = null;
		importEQDSettingPage = null;
		validateInfo = null;
		eqdImporter = null;
		pdm = null;
		project = null 	;
		
	}

}
