/*
 * Imports an encrypted EQD project file into the workspace as a new project and saves it.
 * importEqdByXstream runs a first progress task: it decrypts the file to XML, picks the cost rule
 * file (switching to "厦门(清单08)" when the root TProject's COSTTABPATH starts with "厦门"), builds an
 * empty Project and lets EqdImporter fill it from the XML. Back on the caller's thread it settles
 * the rule name, fills the data model from the survey, adds remove-fee rows, resolves a file name
 * and converts the password. A second progress task then assembles cost tables, rebinds
 * fall-effect links and recalculates before a ProjectHelper saves the result. The fields project,
 * pdm, eqdImporter, path and isPS are shared state written by the first task and read by every
 * later step, so each instance serves one import run in this order.
 */
package com.drametia.mole.molemanager.util;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.CommException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.frame.project.action.ClearLNQQtyAction;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.commonservice.falleffect.FallEffectProc;
import com.drametia.mole.eqd.exception.EqdParseException;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.EqdImporter;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.mole.molemanager.importeqd.wizard.ImportNoticeDialog;
import com.drametia.mole.molemanager.importproject.ImportParmModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.FileMgrUtil;
import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.support.tools.CollectionUtil;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;

public class ImportEqdCreateProjectOperation {
	/**
	 * Key handed to Cipher.desCryptFile in getXmlContent to decrypt the source file.
	 */
	private static final String KEY = "CIPHER_KEY_PLACEHOLDER";
	/**
	 * Built by create() inside the first progress task; stays null when loading the rule file
	 * throws, and the import then stops.
	 */
	private Project project = null;
	private ProjectDataModel pdm;
	/**
	 * Created per import once a project exists; later steps read its holder, options and
	 * applied-default flag.
	 */
	private EqdImporter eqdImporter;
	private String path;
	/**
	 * When set, material quantities are cleared after import and the price comparison dialog is
	 * skipped.
	 */
	private boolean isPS=false;
	
	/**
	 * Returns true only when the project was created and saved. callImportProgress returns false
	 * only when the container run itself threw; parse and rule errors instead land in errors, and
	 * only the first message is shown.
	 */
	public boolean importEqdByXstream(ProjectDataModel pdm, ImportParmModel parmModel) {
		this.pdm = pdm;
		path = parmModel.getFilePath();
		isPS=parmModel.isPS();
		List<String> errors = new ArrayList<String>();
		if(!callImportProgress(errors,parmModel)){
			return false;
		}
		if (errors.isEmpty() && project != null) {
			// Order matters: the rule name and the survey-filled data model must be final before
			// createFileName reads pdm's path and name.
			setCostQuotaName();
			FileMgrUtil.fillProjectDataMode(pdm, project.getSurvey());
			setStepCostRemoveItems();
			if (!createFileName(pdm)) {
				DialogAssistant.openInfomation("工程导入失败！");
				return false;
			}
			return createAndSaveProject(parmModel.getContainer());
		} else {
			DialogAssistant.openInfomation(errors.get(0));
			return false;
		}
	}

	private boolean createAndSaveProject(IWizardContainer iWizardContainer) {
		// The password is converted before the creation task and before the ProjectHelper is built
		// from pdm.
		setPdmPassWord();
		ProjectHelper helper = null;
		if (callCreateProjectProgress(iWizardContainer)) {
			helper=new ProjectHelper(pdm);	
			// The helper stays registered with the manager only for the save, and is closed and
			// unregistered on both the failure and the success path.
			ProjectHelperManager.getInstance().addProjectHelper(helper);
			if (!saveProject(helper)) {
				helper.close();
				ProjectHelperManager.getInstance().removeProjectHelper(pdm);
				return false;
			}
			String info="";
			// When the importer fell back to a default policy, this note is appended to every
			// success message.
			if(eqdImporter.isApplyDefault()){
				info="因查找不到对应的取费方式，默认应用最新的政策文件。";
			}
			openImportTips(info);
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);	
			return true;
		}else{
			DialogAssistant.openInfomation("工程导入失败！");
			return false;
		}
	}
	/**
	 * 导入提示,导入前造价与导入后
	 * @param info
	 */
	private void openImportTips(String info) {
		// Imports with isPS set get only the short success message, without comparing totals.
		if(isPS){
			DialogAssistant.openInfomation(String.format("已成功导入：%s。%s", path,info));
			return;
		}
		// The total recorded in the source file arrives as text; null or empty counts as 0.
		String totalPriceBeforeImport = eqdImporter.getHolder().getTotalPriceBeforeImport();
		double beforePrice = 0;
		if (!StringUtil.isStringEmptyOrNull(totalPriceBeforeImport)) {
			beforePrice = Double.parseDouble(totalPriceBeforeImport);
		}
		Double total = project.getValueByName("ZJHZQY");
		int precision=project.getProjectParam().getPrecision("Project.Total");
		// 取不到造价汇总时使用工程总价
		if(total == null) {
			total= project.getTotal();
		}
		// Only the source total is rounded to the Project.Total precision; the comparison then
		// allows 0.0000001 of difference, so 1000.00 against 1000.00 shows the short message while
		// 1000.00 against 1000.01 opens the notice dialog.
		beforePrice=FuncMath.roundFloatTo(beforePrice, precision);
		if (Math.abs(total.doubleValue() - beforePrice) <= 0.0000001) {//相等
			DialogAssistant.openInfomation(String.format("已成功导入：%s。%s", path,info));
		} else {
			Map<String, String> prices = new HashMap<String, String>();
			prices.put("导入前造价", StringUtil.formatDecimalByDef(beforePrice));
			prices.put("导入后造价", StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total,precision))); 
			Map<String, String> names=new HashMap<>();
			names.put("已成功导入", new File(path).getName());
			names.put("新文件名", pdm.getFileName());
			ImportNoticeDialog noticeDialog = new ImportNoticeDialog(
					ShellUtils.getActiveShell(),names, prices,info);
			// A Xiamen source that ended up on the Fujian cost quota replaces the info text with
			// an explanation of why the totals differ.
			if(eqdImporter.getHolder().isXMCostQuota()&&"福建(清单08)".equals(project.getCostQuotaName())){
				noticeDialog.setInfo("软件没有对应的【厦门(清单08)】费用定额，默认应用【福建(清单08)】费用定额，导致造价汇总不一致。");
			}
			noticeDialog.open();
		}
	}
	/**
	 * 保存到工作区
	 * @param helper 
	 */
	private boolean saveProject(ProjectHelper helper) {
		try {
			// IDs are made unique before saving so no two saved quotas share one.
			proQuotaIDDuplicate(project);
			helper.save(project, false);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("保存工程文件出错，创建工程失败");
		} catch (BusinessException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("保存工程文件出错，创建工程失败");
		}
		return false;
	}
	/**
	 * 为重复的定额ID重新生成唯一ID
	 * @param project
	 */
	private void proQuotaIDDuplicate(Project project){
		 List<Quota> quotas=project.getChildrenByClass(Quota.class);
		 if (CollectionUtil.isEmpty(quotas)) return;
		 Set<Long> ids=new HashSet<>(project.getQuotaCnt());
		 boolean duplicated=false;
		 for(int i=0;i<quotas.size();i++){
			 Quota quota=quotas.get(i);
			 long qID=quota.getId();
			 while(ids.contains(qID)){
				 qID=project.genUniqueID();
				 duplicated=true;
			 }
			 ids.add(qID);
			 quota.setId(qID);
		 }
		 if(duplicated){
			 project.getMaterialList().reStatisticMateQty(); 
		 }
	}
	/**
	 * 创建工程
	 * 
	 */
	private Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		DocumentDirector doc = new DocumentDirector();
		CostQuota costQuota=helper.getRuleFromFile(pdm.getRuleFileName());
		Project project=doc.createProject(pdm,costQuota);
		return project;
	}
	
	/**
	 * Runs forked and not cancelable. JFace wraps exceptions from the runnable in
	 * InvocationTargetException, so result becomes true only when every step returned normally.
	 */
	private boolean callCreateProjectProgress(IWizardContainer iWizardContainer){
		boolean result=false;
		try {
			iWizardContainer.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("创建工程中", IProgressMonitor.UNKNOWN);
					// Steps depend on the holder that importEqdProject filled in the first task;
					// quantities are recalculated after links, equipment flags and the optional
					// clearing, and finalStep runs last.
					eqdImporter.assembleCostTab(project);
					rebindFallLinks();
					cancelAddToTotal(project.getEquipmentList());
					project.setPrecisionRules(project.getPrecisionRules());
					if(isPS) {	//清除工料机数量
						ClearLNQQtyAction qtyAction = new ClearLNQQtyAction(null);
						qtyAction.setProject(project);
						qtyAction.run();
					}
					project.reCalcAllQty();
					eqdImporter.finalStep();
					monitor.done();
				}
			});
			result=true;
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
	 *  取消材料设备计入合计
	 * @param equipments
	 */
	private void cancelAddToTotal(EquipmentList equipments) {
		
		for (Equipment mateEquipment : equipments.getMateEquipments()) {
			mateEquipment.setNeedsAddToTotal(false);
		}
	}


	/**
	 * 处理溅油效果及主，辅定额关系
	 */
	private void rebindFallLinks() {
		//处理溅油系数
		FallEffectProc proc = new FallEffectProc();
		proc.initialzie();
		proc.genFallEffectOptions(project);
		EQDHolder holder = eqdImporter.getHolder();
		Tuples<Quota, String> fallLinks = holder.getFallLinks();
		if (!fallLinks.isEmpty()) {
			for (Iterator<Tuple<Quota, String>> iterator = fallLinks.iterator(); iterator.hasNext();) {
				Tuple<Quota, String> tuple = iterator.next();
				Quota refQuota= tuple.left();
				refQuota.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);
				String linkStr = tuple.right();
				if (StringUtil.isStringEmptyOrNull(linkStr)) {
					continue;
				}
				String[] links = linkStr.split(",");
				for (String link : links) {
					linkQuota(link,refQuota,holder);
				}
			}
		}
		List<Quota> quotas = holder.getFallEffectOptionsQuotas();//溅油效果的主定额
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		// Only when the user chose to lock, auxiliary quotas of the fall-effect main quotas stop
		// summing automatically.
		if(eqdImporter.isLockRefQuotaQty()) {//设置子选项的工程量属性
			lockRefQuotaQty(quotas);
		}
	}
	/**
	 * 锁定辅定额的工程量，不再自动汇总
	 * @param quotas
	 */
	private void lockRefQuotaQty(List<Quota> quotas) {
		// Main quotas without auxiliary quotas are skipped.
		for (Quota mainQuota : quotas) {
			List<Quota> refQuotas = mainQuota.getRefQuotas();
			if(CollectionUtil.isEmpty(refQuotas)) {
				continue;
			}
			for (Quota refQuota : refQuotas) {
				refQuota.setAutoSum(false);
			}
		}
	}
	/**
	 * 主辅定额建立关系
	 * @param link
	 * @param refQuota
	 * @param holder
	 */
	private void linkQuota(String link,Quota refQuota,EQDHolder holder) {
		String relation = link.replaceAll("'", "");
		String[] parts = relation.split("\\|");
		if (parts.length != 2)
			return;
		String posStr = parts[1];
		if (!posStr.matches("\\d+"))
			return;
		int pos = Integer.valueOf(posStr);
		Quota mainQuota = getMainQuota(holder,parts,pos);
		if (mainQuota == null || mainQuota==refQuota)
			return;
		mainQuota.linkRefQuota(refQuota);
	}

	private Quota getMainQuota(EQDHolder holder,String[] parts,int pos) {
		String[] lvls = parts[0].split("#@");
		String listingNo = lvls[lvls.length - 1];
		Listing listing = holder.getUniqListing(listingNo);
		if (listing == null)
			return null;
		BaseItem item = listing.getItem(pos);
		if (!(item instanceof Quota)) {
			return null;
		}
		return (Quota)item;
	}

	/**
	 * Replaces the password in pdm with what IProjectOptService.getPwd returns for it.
	 */
	private void setPdmPassWord() {
		pdm.setPassWord(getPwd(pdm.getPassWord()));
	}
	/**
	 * 获取工程文件密码
	 * @return
	 */
	private String getPwd(String srcPwd) {
		IProjectOptService pwdService= ServiceFactory.createService(IProjectOptService.class);
		return pwdService.getPwd(srcPwd);
	}
	/**
	 * 创建文件名，如果选择存在相同名称文件，则重新选择工程信息。
	 * 创建文件失败则给出提示，提示重新指定工作区。
	 * @param pdm
	 * @return
	 */
	private boolean createFileName(ProjectDataModel pdm) {
		String desFolder = pdm.getFilePath();
		if (StringUtil.isStringEmptyOrNull(desFolder)) {
			return false;
		}
		boolean result = false;
		try {
			File f = new File(desFolder);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
			}
			File newf = renameFileName(pdm);
			if (newf == null) {
				return result;
			}
			try {
				newf.createNewFile();
				result = true;
			} catch (IOException e) {
				if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
					DialogAssistant.openInfomation("磁盘空间不足，请清理工作区，或者重新指定新的工作区。");
				} else {
					DialogAssistant.openInfomation(e.getLocalizedMessage() + "请重新指定新的工作区。");
				}
			}
		} catch (CommException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
		return result;
	}

	/**
	 * 给文件新名字。
	 * 如果发生重名，则提示输入工程基本信息，使用该信息作为新的文件名。
	 * 否则，使用原始的文件名。
	 * @param pdm
	 * @return 新文件路径，返回为空，则不创建文件。
	 */
	private File renameFileName(ProjectDataModel pdm) {
		File newf = null;
		newf = new File(pdm.getFilePath(), pdm.getFileName());
		if (newf.exists() && newf.isFile()) {
			CopyProjectDialog dialog = new CopyProjectDialog(ShellUtils.getActiveShell(), pdm,"修改工程信息", "工作区中已存在相同文件名称的工程文件，");
			if (dialog.open() == CopyProjectDialog.OK) {
				ProjectDataModel mPdm = dialog.getCurPrjDataModel();
				pdm.assign(mPdm);
				newf = new File(pdm.getFilePath(), pdm.getFileName());
			} else {
				return null;
			}
		}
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
		return newf;
	}
    
	/**
	 * Runs only when the policy executor reports AQWMSGF: it adds remove-fee rows to every step
	 * cost table and to every ZJHZ table of the spec listings.
	 */
	private void setStepCostRemoveItems() {
		PolicyExecutor executor = project.getExecutor();
		if (executor == null) {
			return;
		}
		if (executor.hasAQWMSGF()) {
			dealStepCostTab();
			dealZJHZCostTab();
		}

	}

	private void dealZJHZCostTab() {
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		for (SpecListing specListing : speclistings) {
			CostTab costTab = specListing.getCostTabByCode("ZJHZ");
			if (costTab == null) {
				continue;
			}
			addCostTabRemoveItems(costTab);
		}
	}

	/**
	 * Copies numbering, units and level from the AQWMSGFHJ row and adds four rows inserted before
	 * QTHJ, each with its own CS.* base expression; nothing is added when that row is missing.
	 */
	private void addCostTabRemoveItems(CostTab costTab) {
		CalcCostItem baseItem = getCostTabItemByCode(costTab, "AQWMSGFHJ");
		if (baseItem == null) {
			return;
		}
		costTab.addRemoveFeeItem("HJBHFHJ", genRemoveItem(baseItem,"HJBHFHJ","环境保护","QTHJ","CS.HJBHF").toString());
		costTab.addRemoveFeeItem("LSSSFHJ", genRemoveItem(baseItem,"LSSSFHJ","临时设施费","QTHJ","CS.LSSSF").toString());
		costTab.addRemoveFeeItem("AQSGFHJ", genRemoveItem(baseItem,"AQSGFHJ","安全施工费","QTHJ","CS.AQSGF").toString());
		costTab.addRemoveFeeItem("WMSGFHJ", genRemoveItem(baseItem,"WMSGFHJ","文明施工费","QTHJ","CS.WMSGF").toString());
	}
	
	/**
	 * Matches codes case-insensitively and returns the first CalcCostItem found; null for a null
	 * or empty table.
	 */
	protected CalcCostItem getCostTabItemByCode(CostTab costTab, String code) {
		if (costTab == null || costTab.subSize() == 0) {
			return null;
		}
		for (BaseItem item : costTab.getChildren()) {
			if (item instanceof CalcCostItem) {
				CalcCostItem cItem = (CalcCostItem) item;
				if (code.equalsIgnoreCase(cItem.getCode())) {
					return cItem;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the JSON row that addRemoveFeeItem stores as text. Rate and default rate are fixed at
	 * 100. A null or empty baseExpr falls back to the source row's base expression, which is what
	 * the step-cost rows rely on. The item must be a FlatCalcCostItem for the level lookup.
	 */
	private JSONObject genRemoveItem(CalcCostItem cItem,String code,String name,String insertBefore,String baseExpr) {
		JSONObject object = new JSONObject();
		object.put("sno", cItem.getSno());
		object.put("feeCode", code);
		object.put("name", name);
		object.put("units", cItem.getUnits());
		object.put("level", ((FlatCalcCostItem)cItem).getLevel());
		object.put("rate", 100);
		object.put("defRate", 100);
		if(StringUtil.isStringEmptyOrNull(baseExpr)){
			object.put("baseExpr", cItem.getBaseExpression());
		}else{
			object.put("baseExpr", baseExpr);
		}
		object.put("insertBefore", insertBefore);
		return object;
	}

	private void dealStepCostTab() {
		List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
		if (CollectionUtil.isEmpty(stepCosts)) {
			return;
		}
		for (StepCost stepCost : stepCosts) {
			CostTab costTab = stepCost.getCostTab();
			if (costTab == null) {
				continue;
			}
			addStepCostRemoveItems(costTab);
		}
	}

	/**
	 * Three rows copied from the AQWMSGF row and inserted before YJSGF, all inheriting its base
	 * expression.
	 */
	private void addStepCostRemoveItems(CostTab costTab) {
		CalcCostItem baseItem = getCostTabItemByCode(costTab, "AQWMSGF");
		if (baseItem == null) {
			return;
		}
		costTab.addRemoveFeeItem("LSSSF", genRemoveItem(baseItem,"LSSSF","临时设施费","YJSGF",null).toString());
		costTab.addRemoveFeeItem("AQSGF", genRemoveItem(baseItem,"AQSGF","安全施工费","YJSGF",null).toString());
		costTab.addRemoveFeeItem("WMSGF", genRemoveItem(baseItem,"WMSGF","文明施工费","YJSGF",null).toString());
	}
	/**
	 * Keeps pdm's rule file on the Xiamen rule when the built project reports the Xiamen cost
	 * quota name.
	 */
	private void setCostQuotaName() {
		if (("厦门(清单08)").equals(project.getCostQuotaName())) {
			pdm.setRuleFileName("厦门(清单08)");
		}
	}
	/**
	 * 导入
	 * @param errors
	 * @param parmModel
	 * @return
	 */
	private boolean callImportProgress(List<String> errors,ImportParmModel parmModel){
		IWizardContainer container=parmModel.getContainer();
		final String  fileVer=parmModel.getFileVerTemp();
		boolean result=false;
		final boolean lockRefQuotaQty= parmModel.isLockRefQuotaQty();
		try {
			container.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入中", IProgressMonitor.UNKNOWN);
					String xmlPath=null;
					// A decryption failure records its message and ends the task before any
					// project is built.
					try {
						xmlPath=getXmlContent(path);
					}catch(EqdParseException e){
						errors.add(e.getMessage());
						monitor.done();
						if(xmlPath!=null) new File(xmlPath).delete();
						return;
					}
					create(errors,xmlPath);
					// project is null here only when create() recorded an error.
					if(project==null){
						monitor.done();
						return;
					}
					eqdImporter = new EqdImporter(project);
					eqdImporter.setFileVer(fileVer);
					eqdImporter.setLockRefQuotaQty(lockRefQuotaQty);
                	// XStream wraps parse failures in ConversionException; an EqdParseException
                	// cause keeps its own message, any other gets the generic one.
                	try{
                		eqdImporter.importEqdProject(xmlPath);
                	}catch(ConversionException e){
						e.printStackTrace();
						if(e.getCause() instanceof EqdParseException) {
							errors.add(e.getCause().getMessage());
						}else {
							errors.add("解析过程中发生错误，导入失败！");
						}
                	}
	                monitor.done();
				}
				
				// changeCostQuota runs first because it may change the rule file name that
				// createProject loads; project is reset to null so a failed build leaves no
				// earlier project behind.
				private void create(List<String> errors,String xmlPath){
					changeCostQuota(xmlPath);
					ProjectHelper helper=new ProjectHelper(pdm);
					project=null;
					try {
						project = createProject(helper);
					} catch (IOException e) {
						errors.add(e.getMessage());
					} catch (BusinessException e) {
						errors.add(e.getMessage());
					}
				}
				
				/**
				 * 根据工程的COSTTABPATH属性，厦门工程改用厦门费用定额
				 * @param xmlPath
				 */
				private  void changeCostQuota(String xmlPath){
					XMLInputFactory factory = XMLInputFactory.newInstance();
					factory.setProperty("javax.xml.stream.isCoalescing", true); 
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					Reader  reader=null;
					try {
						reader = new InputStreamReader(new FileInputStream(xmlPath), "UTF-8");
						XMLEventReader eventReader = factory.createXMLEventReader(reader);
						while (eventReader.hasNext()) {
							XMLEvent event = eventReader.nextEvent();
							if (event.isStartElement()) {
								StartElement element =  event.asStartElement();
								String name = StringUtil.getStringWetherNull(element.getName().getLocalPart());
								if (name.equalsIgnoreCase("TProject")) { 
									  String costQuotaName=null;
									  Iterator<Attribute> attributes = element.getAttributes();
									  while(attributes.hasNext()){
										  Attribute next = attributes.next();
										 if("COSTTABPATH".equalsIgnoreCase(next.getName().getLocalPart())){
											 costQuotaName=next.getValue();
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
					}finally{
						IOUtil.close(reader); 
					}
				}
			});
			result=true;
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
	 * 解密工程文件，返回解密后的xml文件路径
	 * @param fileName
	 * @return
	 */
	private String getXmlContent(String fileName){
		Cipher cipher = new Cipher();
		String xmlPath=cipher.desCryptFile(KEY,fileName);
		File xmlFile= new File(xmlPath);
		if(!xmlFile.exists()&&xmlFile.getParent()==null) throw new EqdParseException(xmlPath);
		return xmlPath;
	}
}
