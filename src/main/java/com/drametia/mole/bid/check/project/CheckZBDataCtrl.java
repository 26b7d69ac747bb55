/*
 * Compares a project's listings, quotas, materials, fees and real-name records against data read
 * from an XML file, and reports the differences as a tree of TreeNode objects. Groups on each side
 * are paired by index path, and items within a group are paired by position. Each difference
 * becomes a model carrying a result key such as CODE_VALUE, MISSING_VALUE or SPARE_VALUE. The
 * build*TreeNode methods then gather those models under one parent node per key, in a fixed key
 * order. The option maps act as switches: a check or group appears only when its key maps to true,
 * so callers fill the maps through the getters before calling a checkZBData overload or
 * checkBidData.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance keeps per-run state: the option maps, the project, the loaded materials and the
 * material relation map. The checkZBData overloads that load materials overwrite that state, so
 * each call replaces what the previous call left.
 */
public class CheckZBDataCtrl {
	//清单/定额
	public final static String CODE_VALUE = "编码";
	/**
	 * These result keys are stored in the models and also used as keys in the option maps and the
	 * grouping maps, so the option keys must match these texts exactly.
	 */
	public final static String NAME_VALUE = "名称";
	public final static String MAIN_LISTING = "主要";
	public final static String MAIN_LISTING_MINIMUM = "低限";
	/**
	 * Used as the parent title for the MAIN_LISTING_MINIMUM and PRICE_SAME groups in place of the
	 * bare key; the 85% it mentions matches the 0.85 factors used in compareListing and
	 * checkMateByXML.
	 */
	public static final String MINMUN_DIFMSG = "低于控制单价(控制合价)的85%";
	public final static String NAME_FEATURE_VALUE = "名称(含特征)";
	public final static String UNIT_VALUE = "单位";
	public final static String QTY_VALUE = "工程量";
	/**
	 * Key for a zero price; addDiffTag returns it unchanged, so its group title carries no
	 * DIFFERENT_TAG suffix.
	 */
	public final static String PRICE_VALUE = "单价为0";
	/**
	 * SPARE_VALUE marks items that exist in the project but not in the XML; MISSING_VALUE marks
	 * the reverse.
	 */
	public final static String SPARE_VALUE = "多项";
	public final static String MISSING_VALUE = "缺项";
	
	public static final String LISTING_GROUP = "清单";
	public final static String QUOTA_GROUP = "定额";
	public final static String MATE_GROUP = "材料";
	
	public final static String EQUIPMENT_GROUP = "设备";
	
	/**
	 * Written into the code or name of a dummy object that stands in for the side that lacks an
	 * item, so the tree row still has two sides to show.
	 */
	public final static String MISSING_TAG = "缺";
	public final static String DIFFERENT_TAG = "不一致";
	/**
	 * Has the same text as MAIN_LISTING_MINIMUM, which is why buildListingTreeNode's PRICE_SAME
	 * test also gives the MAIN_LISTING_MINIMUM group the MINMUN_DIFMSG title.
	 */
	public final static String PRICE_SAME = "低限";
	
	/**
	 * The factor for the material low-limit check in checkMateByXML. It is public, static and not
	 * final, so an assignment from anywhere changes the check for every instance; compareListing
	 * uses its own 0.85 literals instead.
	 */
	public static double MIN_PRICE_GANGE = 0.85;
	public final static String FEE_GROUP = "费用";
	public final static String SMZ_GROUP = "实名制";
	
	/**
	 * Each map holds option key to enabled flag; getSelection treats an absent key as false, so an
	 * empty map disables every check and every group in that category.
	 */
	private Map<String,Boolean> listingOptions = new HashMap<String, Boolean>();
	private Map<String,Boolean> quotaOptions = new HashMap<String, Boolean>();
	private Map<String,Boolean> mateOptions = new HashMap<String, Boolean>();
	private Map<String,Boolean> equipmentOptions = new HashMap<String, Boolean>();
	private Map<String,Boolean> feeOptions = new HashMap<String, Boolean>();
	private Map<String,Boolean> smzOptions = new HashMap<String, Boolean>();
	
	/**
	 * Stays null with the no-argument constructor. checkBidData, the first checkZBData overload
	 * and compareListing never read it; the other checkZBData overloads, checkSMZByXML, the fee
	 * pass, the material pass and the equipment quantity check dereference it.
	 */
	private Project project;
	
	/**
	 * Static, so setLow on any instance changes the value getLow returns for all of them.
	 */
	private static double LOW_LIMIT = 0;

	/**
	 * The separator that getListingFeature uses to join project features when isbid is true;
	 * FEATURE_TB_SEP is used otherwise. The joined text must match the XML feature text for the
	 * name check to pass.
	 */
	private static final String FEATURE_BID_SEP = "//";
	private static final String FEATURE_TB_SEP = "\n";
	
	/**
	 * Replaced by the overloads that load the project's material list; buildRelation reads it to
	 * find project materials that match each XML material.
	 */
	private List<Material> materials = new ArrayList<Material>();
	
	/**
	 * Rebuilt by buildRelation with one entry for every XML material passed in. The value lists
	 * project materials that have the same name, spec and unit and a positive quantity; it is
	 * empty when none match.
	 */
	private Map<CheckZBMateData, List<Material>> map;

	// 费用
	public final static String ZLJE_VALUE = "暂列金额费用";
	/**
	 * ZLJE_VALUE and AQWMSGF_VALUE have the form fee name + "费用", and AQWMSGF_RATE has the form
	 * fee name + "费率". These are the same texts that checkFeeByXML builds as option keys, so
	 * feeOptions must use them.
	 */
	public final static String AQWMSGF_VALUE = "安全文明施工费费用";
	public final static String AQWMSGF_RATE = "安全文明施工费费率";
	public final static String AQWMSGF_NAME = "安全文明施工费";
	// 实名制
	public final static String SMZ_INFO = "实名制信息";

	/**
	 * Needed by the overloads and passes that read project data.
	 */
	public CheckZBDataCtrl(Project project) {
		super();
		this.project = project;
	}
	
	/**
	 * Leaves project null, so only the entry points that do not touch project can be called.
	 */
	public CheckZBDataCtrl() {
		super();
	}

	// 清单校验
	public List<TreeNode> checkZBData(List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<Equipment>> projectEquipGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups,
			List<CheckDataGroup<CheckZBData>> xmlEquipGroups,
			boolean isbid){
		// The material node is added to the result even though this overload runs only the listing
		// and quota passes, so callers receive it without children.
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		
		TreeNode listingNode = new TreeNode(LISTING_GROUP);
		checkResult.add(listingNode);
		
		// 清单定额
		TreeNode quotaNode = new TreeNode(QUOTA_GROUP);
		checkResult.add(quotaNode);
	
		TreeNode mateNode = new TreeNode(MATE_GROUP);
		checkResult.add(mateNode);
		
		// The XML pass must run first. It replaces the node's children with setChildren, while the
		// project pass appends its SPARE_VALUE node with addChild; reversing the order would let
		// setChildren discard the spare results.
		checkListingByXML(listingNode, quotaNode, projectGroups, xmlGroups, isbid);
		checkListingByProject(listingNode, quotaNode, projectGroups, xmlGroups);
		
		return checkResult;
	}

	// 清单、定额及费用校验
	public List<TreeNode> checkZBData(List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups,
			boolean isbid, List<CheckDataGroup<CheckZBFeeData>> checkFees) {
		
		// Loads the project materials into the shared field and overwrites the previous call's
		// list.
		MaterialList materialList = project.getMaterialList();
		this.materials = materialList.getChildrenByClass(Material.class);
		
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		
		TreeNode listingNode = new TreeNode(LISTING_GROUP);
		checkResult.add(listingNode);
		
		// 清单定额
		TreeNode quotaNode = new TreeNode(QUOTA_GROUP);
		checkResult.add(quotaNode);
		
		checkListingByXML(listingNode, quotaNode, projectGroups, xmlGroups, isbid);
		checkListingByProject(listingNode, quotaNode, projectGroups, xmlGroups);
		
		// Without fee data the result has only the listing and quota nodes; the fee node is added
		// only when there is something to check.
		if(CollectionUtil.isEmpty(checkFees)) {
			return checkResult;
		}
		// 费用
		TreeNode feeNode = new TreeNode(FEE_GROUP);
		checkResult.add(feeNode);
		
		checkFeeByXML(feeNode, checkFees);
		
		return checkResult;
	}
	
	/**
	 * Returns null when the project has no real-name items; otherwise it returns a node, which may
	 * have no children. A project item identical to any XML item is skipped. The remaining items
	 * count as unnamed when the auth code or name is reported empty, or else become a model whose
	 * text is "authName(authCode)". Models with the same text are kept once. Example: 3 differing
	 * items, two sharing one auth pair and one with no auth name, give one model and a count of 1.
	 */
	public TreeNode checkSMZByXML(List<RYJInfoItem> xmlInfoItems) {
		List<RYJInfoItem> projectInfoItems = project.getRYJInfo().getInfoItems();
		if(CollectionUtil.isEmpty(projectInfoItems)){
			return null;
		}
		List<CheckZBDataModel> lstModel = new ArrayList<>();
		
		TreeNode smzNode = new TreeNode(SMZ_GROUP);
		int count = 0;
		// Holds the model texts already added; this is what drops duplicate auth name and code
		// pairs.
		Set<String> results = new HashSet<>();
		for (RYJInfoItem projectItem : projectInfoItems) {
			// 完全相同
			if(compareWithXML(xmlInfoItems, projectItem)){
				continue;
			}
			// When SMZ_INFO is off, no item is counted or modelled, so the returned node has no
			// children.
			if(getSelection(smzOptions, SMZ_INFO)) {
				//没有实名信息
				if(StringUtil.hasEmpty(projectItem.getAuthCode(), projectItem.getAuthName())) {
					count++;
					continue;
				}
				CheckZBDataModel model = genSMZModel(projectItem);
				String result = model.getResult();
				if(!results.contains(result)) {
					results.add(result);
					lstModel.add(model);
				}
			}
		}
		List<TreeNode> smzNodes = buildSMZTreeNode(count, lstModel);
		if(!CollectionUtil.isEmpty(smzNodes)){
			smzNode.setChildren(smzNodes);
		}
		return smzNode;
	}
	/**
	 * Returns true as soon as any XML item matches on every compared field. An empty or null XML
	 * list gives false, so every project item goes on to be checked.
	 */
	private boolean compareWithXML(List<RYJInfoItem> xmlInfoItems, RYJInfoItem projectItem) {
		if(CollectionUtil.isEmpty(xmlInfoItems)) {
			return false;
		}
		for (RYJInfoItem xmlItem : xmlInfoItems) {
			if(sameItem(xmlItem, projectItem)) {
				return true;
			}
		}
		return false;
		
	}
	/**
	 * Compares 14 fields with StringUtil.sameStr; a difference in any single one, such as a
	 * changed IP address, makes the whole record count as different.
	 */
	private boolean sameItem(RYJInfoItem xmlItem, RYJInfoItem item) {
		if(StringUtil.sameStr(xmlItem.getCpuNo(), item.getCpuNo()) 
				&& StringUtil.sameStr(xmlItem.getMemNo(), item.getMemNo())
				&& StringUtil.sameStr(xmlItem.getHardDiskNo(), item.getHardDiskNo())
				&& StringUtil.sameStr(xmlItem.getIpAddr(), item.getIpAddr())
				&& StringUtil.sameStr(xmlItem.getMacNo(), item.getMacNo())
				&& StringUtil.sameStr(xmlItem.getLockNo(), item.getLockNo())
				&& StringUtil.sameStr(xmlItem.getSoftwareVer(), item.getSoftwareVer()) 
				&& StringUtil.sameStr(xmlItem.getPrjName(), item.getPrjName())
				&& StringUtil.sameStr(xmlItem.getBd(), item.getBd())
				&& StringUtil.sameStr(xmlItem.getTbr(), item.getTbr())
				&& StringUtil.sameStr(xmlItem.getRjgsmc(), item.getRjgsmc())
				&& StringUtil.sameStr(xmlItem.getAuthName(), item.getAuthName())
				&& StringUtil.sameStr(xmlItem.getAuthCode(), item.getAuthCode())
				&& StringUtil.sameStr(xmlItem.getAuthTime(), item.getAuthTime())) {
			return true;
		}
		return false;
	}
	/**
	 * Returns null when there is nothing to show. Otherwise it returns up to two nodes: a type 0
	 * node whose text gives the number of named records, with one child per model, and a type 1
	 * node for the unnamed count, which has no children. Example: 3 models and count 2 give
	 * "3条记录已实名" with three children, then "2条记录未实名".
	 */
	private List<TreeNode> buildSMZTreeNode(int count, List<CheckZBDataModel> lstModel) {
		if(count== 0 && CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		if(!CollectionUtil.isEmpty(lstModel)) {
			CheckSMZModel nodeModel = new CheckSMZModel();
			nodeModel.setResult(String.valueOf(lstModel.size()) + "条记录已实名");
			nodeModel.setCount(lstModel.size());
			nodeModel.setType(0);
			nodeModel.setChecked(false);
			TreeNode smNode = new TreeNode(nodeModel);
			checkResult.add(smNode);
			for (CheckZBDataModel model : lstModel) {
				TreeNode child = new TreeNode(model);
				child.setParent(smNode);
				smNode.addChild(child);
			}
		}
		if(count != 0) {
			CheckSMZModel nodeModel = new CheckSMZModel();
			nodeModel.setResult(String.valueOf(count) + "条记录未实名");
			nodeModel.setChecked(false);
			nodeModel.setCount(count);
			nodeModel.setType(1);
			TreeNode wsmNode = new TreeNode(nodeModel);
			checkResult.add(wsmNode);
		}
		return checkResult;
	}

	/**
	 * Result text is the auth name followed by the auth code in parentheses; this text is also the
	 * dedup key in checkSMZByXML.
	 */
	private CheckZBDataModel genSMZModel(RYJInfoItem projectItem) {
		CheckZBDataModel model = new CheckZBDataModel();
		model.setGroup(false);
		model.setResult(projectItem.getAuthName() + "(" + projectItem.getAuthCode() + ")");
		model.setChecked(false);
		return model;
	}


	/**
	 * Resolves each XML fee group's index path to a project cost item and its SpecListing owner,
	 * then gets the project (rate, total) pair for each fee from getProjectFeeObject. For the
	 * safety-construction fee, a row is flagged when the XML value is strictly greater than the
	 * project's value. Other fees are flagged when NumberUtil.sameDouble says the two differ.
	 * Example: XML rate 3.0 against project 2.5 for AQWMSGF_NAME gives the key "安全文明施工费费率"; if
	 * that key is enabled, a model is added with the result that key plus PRICE_SAME.
	 */
	private void checkFeeByXML(TreeNode feeNode, List<CheckDataGroup<CheckZBFeeData>> checkFees) {
		List<CheckFeeModel> lstModel = new ArrayList<>();
		for(CheckDataGroup<CheckZBFeeData> xmlGroup : checkFees) {
			String idPath = xmlGroup.getIndexPath();
			CostItem costItem = CostUtil.getItemByRelativePath(project, idPath);
			if(costItem != null){
				SpecListing owner = (SpecListing) costItem.getOwnerByClass(SpecListing.class);
				List<CheckZBFeeData> datas = xmlGroup.getItems();
				if(CollectionUtil.isEmpty(datas)){
					continue;
				}
				for (CheckZBFeeData checkZBFeeData : datas) {
					Tuple<Double, Double> value = getProjectFeeObject(owner, checkZBFeeData);
					// A null pair means the fee could not be found in the project, and both checks
					// are skipped.
					if(value != null) {
						Double rate = checkZBFeeData.getRate();
						// The rate check needs both sides. For the provisional-sum case on a
						// listing that is not a unit cost, getProjectFeeObject returns a null
						// rate, so only the total is compared.
						if(rate!= null && value.left() != null){
							boolean compareResult;
							// 安全文明施工费用大于比较,其他费用比较是否相同
							if(StringUtil.sameStr(checkZBFeeData.getName(), CheckZBDataCtrl.AQWMSGF_NAME)){
								compareResult = rate.doubleValue() > value.left().doubleValue();
							} else {
								compareResult = !NumberUtil.sameDouble(rate.doubleValue(), value.left().doubleValue());
							}
							if(compareResult){
								String result = checkZBFeeData.getName() + "费率";
								if(getSelection(feeOptions,result)) {
									String feeMsg = getFeeMsg(checkZBFeeData.getName(),result);
									// The model carries the project rate and a null total, which
									// marks it as a rate difference; the total branch below does
									// the reverse.
									lstModel.add(genFeeModel(feeMsg,checkZBFeeData,idPath, value.left(),null));
								}
							}
						}
						Double total = checkZBFeeData.getValue();
						if(total !=null) {
							boolean compareResult;
							// 安全文明施工费用大于比较,其他费用比较是否相同
							if(StringUtil.sameStr(checkZBFeeData.getName(), CheckZBDataCtrl.AQWMSGF_NAME)){
								compareResult = total.doubleValue() > value.right().doubleValue();
							} else {
								compareResult = !NumberUtil.sameDouble(total.doubleValue(), value.right().doubleValue());
							}
							if(compareResult){
								String result = checkZBFeeData.getName() + "费用";
								// This continue only moves on to the next fee data, after the rate
								// model, if any, has been added.
								if(!getSelection(feeOptions,result)) {
									continue;
								}
								String feeMsg = getFeeMsg(checkZBFeeData.getName(),result);
								lstModel.add(genFeeModel(feeMsg,checkZBFeeData,idPath,null, value.right()));
							}
						}
					}
				}
			}
		}
		// Grouping happens after all fee groups have been processed, so rows from different index
		// paths share one parent per fee key.
		List<TreeNode> feeNodes = buildFeeTreeNode(lstModel);
		if(!CollectionUtil.isEmpty(feeNodes)){
			feeNode.setChildren(feeNodes);
		}
	}
	
	/**
	 * Appends DIFFERENT_TAG to the result, or PRICE_SAME when the name contains AQWMSGF_NAME. An
	 * empty or null name always gets DIFFERENT_TAG. Example: name "暂列金额" and result "暂列金额费用" give
	 * "暂列金额费用" + DIFFERENT_TAG.
	 */
	private String getFeeMsg(String name, String result) {
		String feeMsg = result + DIFFERENT_TAG;
		if(StringUtil.isStringEmptyOrNull(name)) {
			return feeMsg;
		}
		if(name.contains(AQWMSGF_NAME)) {
			feeMsg = result + PRICE_SAME;
		}
		return feeMsg;
	}

	/**
	 * Returns null for no models. Otherwise it builds at most three parents, in the order
	 * ZLJE_VALUE, AQWMSGF_RATE, AQWMSGF_VALUE. Each group's lookup key is getFeeMsg(group, group),
	 * which reproduces the result text checkFeeByXML produced. Example: AQWMSGF_RATE contains
	 * AQWMSGF_NAME, so it looks up AQWMSGF_RATE + PRICE_SAME. Models whose result matches none of
	 * the three keys are not shown.
	 */
	private List<TreeNode> buildFeeTreeNode(List<CheckFeeModel> lstModel) {
		if(CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		String[] groups = new String[]{ZLJE_VALUE,AQWMSGF_RATE,AQWMSGF_VALUE};
		Map<String,List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
		for (CheckFeeModel checkFeeModel : lstModel) {
			String result = checkFeeModel.getResult();
			List<TreeNode> list = map.get(result);
			if(list == null){
				list = new ArrayList<TreeNode>();
				map.put(result, list);
			}
			list.add(new TreeNode(checkFeeModel));
		}
		for(String group : groups){
			// Uses the same option key that checkFeeByXML checked before creating the model.
			if(!getSelection(feeOptions,group)) {
				continue;
			}
			String feeMsg = getFeeMsg(group, group);
			List<TreeNode> children = map.get(feeMsg);
			if(!CollectionUtil.isEmpty(children)){
				TreeNode node = new TreeNode();
				CheckZBDataModel model = new CheckZBDataModel();
				model.setChecked(false);
				model.setResult(feeMsg);
				node.setData(model);
				for (TreeNode treeNode : children) {
					treeNode.setParent(node);
				}
				node.setChildren(children);
				checkResult.add(node);
			}
		}
		return checkResult;
	}

	/**
	 * Exactly one of rate and value is non-null in every call from checkFeeByXML, and that shows
	 * which comparison produced the row.
	 */
	private CheckFeeModel genFeeModel(String result, CheckZBFeeData checkdata, String idPath, Double rate, Double value) {
		CheckFeeModel model = new CheckFeeModel();
		model.setIdPath(idPath);
		model.setFeeData(checkdata);
		model.setResult(result);
		model.setRate(rate);
		model.setTotal(value);
		return model;
	}
	/**
	 * Returns the project's (rate, total) pair for one XML fee, or null when the fee's cost tab
	 * type is empty or no item has the fee's name. The tab is looked up by its code. The
	 * provisional-sum fee on a listing that is not a unit cost is read from the unit project's
	 * ZLJE result value, with a null rate.
	 */
	private Tuple<Double,Double> getProjectFeeObject(SpecListing specListing, CheckZBFeeData checkZBFeeData) {
		String costTabType = checkZBFeeData.getCostTabType();
		if(StringUtil.isStringEmptyOrNull(costTabType)) {
			return null;
		}
		CostTab costTab = specListing.getCostTabByCode(costTabType);
		// For the "CS" code, the tab found by code is replaced by the StepCost's tab when an
		// object of that name is a StepCost; otherwise the tab found by code is kept.
		if(StringUtil.sameStr(costTabType, "CS")) {
			// 措施项
			IScript object = specListing.getObjectByName(costTabType);
			if(object instanceof StepCost) {
				costTab = ((StepCost)object).getCostTab();
			}
		}
		if(!CostItemUtil.isUnitCost(specListing) 
				&& StringUtil.sameStr(checkZBFeeData.getName(), "暂列金额")) {
			UnitProject unitProject = (UnitProject) specListing.getOwnerByClass(UnitProject.class);
			return Tuple.of(null,FuncMath.roundFloatTo(ValueSetUtil.getValue("ZLJE", unitProject.getResultValueSet()),-2));
		}
		String name = checkZBFeeData.getName();
		CalcCostItem item = costTab.getItemByName(name);
		if(item == null) {
			return null;
		}
		return Tuple.of(item.getRate(),item.getTotal());
	}


	/**
	 * Runs the listing and quota passes and then the material passes. With no XML materials it
	 * returns early, so the material node stays empty.
	 */
	public List<TreeNode> checkZBData(
			List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups,
			boolean isbid, List<Material> mates,
			List<CheckZBMateData> checkMates) {
		
		MaterialList materialList = project.getMaterialList();
		this.materials = materialList.getChildrenByClass(Material.class);
		
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		
		TreeNode listingNode = new TreeNode(LISTING_GROUP);
		checkResult.add(listingNode);
		
		// 清单定额
		TreeNode quotaNode = new TreeNode(QUOTA_GROUP);
		checkResult.add(quotaNode);
		
		TreeNode mateNode = new TreeNode(MATE_GROUP);
		checkResult.add(mateNode);
		
		checkListingByXML(listingNode, quotaNode, projectGroups, xmlGroups, isbid);
		checkListingByProject(listingNode, quotaNode, projectGroups, xmlGroups);
		
		if(CollectionUtil.isEmpty(checkMates)){
			return checkResult;
		}
		// Must run before checkMateByXML, which reads the relation map that this call builds.
		buildRelation(checkMates);
		checkMateByXML(mateNode, mates, checkMates);
		// Runs after the XML pass because that pass sets the node's children while this one
		// appends to them.
		checkMateByProject(mateNode, mates, checkMates);
		
		return checkResult;
	}
	
	/**
	 * 招标书和投标书比较过程
	 * @param projectGroups
	 * @param xmlGroups
	 */
	public TreeNode checkBidData(List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups) {
		// Builds only the listing part of the comparison. It passes isBid as true into the content
		// check, so features are joined with FEATURE_BID_SEP, and it adds no quota or material
		// results.
		TreeNode listingNode = new TreeNode(LISTING_GROUP);
		checkBidByXML(listingNode, projectGroups, xmlGroups);
		checkBidByProject(listingNode, projectGroups, xmlGroups);
		
		return listingNode;
	}
	
	/**
	 * Skipped unless SPARE_VALUE is enabled in listingOptions. Project listings in groups that are
	 * absent or empty in the XML, and listings positioned past the XML group's size, go under one
	 * SPARE_VALUE holder node.
	 */
	private void checkBidByProject(TreeNode listingNode,
			List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups) {
		if(!getSelection(listingOptions, SPARE_VALUE)){
			return;
		}
		TreeNode checkResult = new TreeNode();
		CheckZBDataModel model = new CheckZBDataModel();
		model.setResult(SPARE_VALUE);
		checkResult.setData(model);
		
		for (CheckDataGroup<Listing> projectGroup : projectGroups) {
			String idPath = projectGroup.getIndexPath();
			CheckDataGroup<CheckZBListingData> xmlGroup = getGroupById(xmlGroups, idPath);
			if(xmlGroup == null || xmlGroup.isEmpty()){
				markXmlPart2Listing(checkResult, projectGroup, idPath);
				continue;
			}
			List<Listing> listings = projectGroup.getItems();
			for(int index=0;index<listings.size();index++){
				Listing listing = listings.get(index);
				// Pairing is by position. Example: a project group of 5 listings against 3 XML
				// items marks the listings at indexes 3 and 4 as spare.
				if(index >= xmlGroup.getItemSize()){
					// 多项
					markXml2Listing(checkResult,listing,idPath);
				}
			}
		}
		// The holder is attached only when at least one spare listing was found, so no empty
		// SPARE_VALUE node appears.
		if(checkResult.hasChild()){
			listingNode.addChild(checkResult);
		}
	}
	/**
	 * 招标书和投标书比较
	 * @param listingNode
	 * @param projectGroups
	 * @param xmlGroups
	 */
	private void checkBidByXML(TreeNode listingNode,
			List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups) {
		// XML listings are paired by position with project listings in the same index path group.
		// Missing items are recorded here without checking MISSING_VALUE, but buildListingTreeNode
		// still drops that group unless the option is enabled.
		List<CheckListingModel> lstModel = new ArrayList<CheckListingModel>();
		for (CheckDataGroup<CheckZBListingData> xmlGroup : xmlGroups) {
			String idPath = xmlGroup.getIndexPath();
			CheckDataGroup<Listing> projectGroup = getGroupById(projectGroups, idPath);
			if(projectGroup == null || projectGroup.isEmpty()){
				markPart2Listing(lstModel,xmlGroup,idPath);
				continue;
			}
			List<CheckZBListingData> checkDataList = xmlGroup.getItems();
			// 比较
			for(int index=0;index<checkDataList.size();index++){
				CheckZBListingData checkdata = checkDataList.get(index);
				if(index < projectGroup.getItemSize()){
					Listing listing = projectGroup.getItems().get(index);
					checkListingContent(lstModel,checkdata,listing,idPath,true);
				} else {
					// 缺项
					mark2Listing(lstModel,checkdata,idPath);
				}
			}
		}
		List<TreeNode> listingNodes = buildListingTreeNode(lstModel);
		if(!CollectionUtil.isEmpty(listingNodes)){
			listingNode.setChildren(listingNodes);
		}
	}

	/**
	 * XML listings and their XML quotas are paired by position with the project group's listings.
	 * A missing group, or XML items positioned past the project's count, record both the listing
	 * and all of its quotas as missing, but only when MISSING_VALUE is on. isbid selects the
	 * feature separator used in the name comparison.
	 */
	private void checkListingByXML(TreeNode listingNode, TreeNode quotaNode,
			List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups,
			boolean isbid) {
		List<CheckListingModel> lstModel = new ArrayList<CheckListingModel>();
		List<CheckQuotaModel> lstQuotaModel = new ArrayList<CheckQuotaModel>();
		for (CheckDataGroup<CheckZBListingData> xmlGroup : xmlGroups) {
			String idPath = xmlGroup.getIndexPath();
			CheckDataGroup<Listing> projectGroup = getGroupById(projectGroups, idPath);
			if(projectGroup == null || projectGroup.isEmpty()){
				if(getSelection(listingOptions, MISSING_VALUE)){
					markPart2Listing(lstModel,xmlGroup,idPath);
					markPart2Quota(lstQuotaModel, xmlGroup, idPath);
				}
				continue;
			}
			List<CheckZBListingData> checkDataList = xmlGroup.getItems();
			// 比较
			for(int index=0;index<checkDataList.size();index++){
				CheckZBListingData checkdata = checkDataList.get(index);
				// Example: 4 XML items against 2 project listings compare indexes 0 and 1, and
				// mark items 2 and 3 as missing together with their quota data.
				if(index < projectGroup.getItemSize()){
					Listing listing = projectGroup.getItems().get(index);
					checkListingContent(lstModel,checkdata,listing,idPath,isbid);
					checkQuotaContent(lstQuotaModel, checkdata, listing, idPath);
				} else {
					// 缺项
					if(getSelection(listingOptions,MISSING_VALUE)){
						mark2Listing(lstModel,checkdata,idPath);
						markListing2Quota(lstQuotaModel, checkdata, idPath);
					}
				}
			}
		}
		// Both lists are grouped only after every group has been walked, so one parent per key
		// collects rows from all index paths.
		List<TreeNode> listingNodes = buildListingTreeNode(lstModel);
		if(!CollectionUtil.isEmpty(listingNodes)){
			listingNode.setChildren(listingNodes);
		}
		
		List<TreeNode> quotaNodes = buildQuotaTreeNode(lstQuotaModel);
		if(!CollectionUtil.isEmpty(quotaNodes)){
			quotaNode.setChildren(quotaNodes);
		}
	}
	/**
	 * 材料缺项、非主要材料及市场价低限校验
	 * @param mateNode
	 * @param mates
	 * @param checkMates
	 */
	private void checkMateByXML(TreeNode mateNode,
			List<Material> mates, 
			List<CheckZBMateData> checkMates) {
		// For each XML material, the relation map supplies the matching project materials. An
		// empty match is reported as missing with lost set to true. Each matched material that is
		// not main is also recorded under MISSING_VALUE, with lost left false, and without
		// checking the option at this point. A matched main material has its market price checked
		// against the XML price's low limit.
		List<CheckMateModel> lstModel = new ArrayList<CheckMateModel>();
		for (CheckZBMateData checkMate : checkMates) {
			List<Material> mateList = map.get(checkMate);
			// With an empty match list the loop below does nothing, so a missing material produces
			// at most the one missing row.
			if(CollectionUtil.isEmpty(mateList)){
				if(getSelection(mateOptions,MISSING_VALUE)){
					projectMissMate(lstModel,checkMate,MISSING_VALUE);
				}
			} 
			for (Material material : mateList) {
				if(!material.isMainMate()) {
					projectMissMain(lstModel,checkMate,material,MISSING_VALUE);
				} else {
					// Chooses which pair of prices to compare. When project.is17JYJSCostQuota() is
					// false, the material's bT market price is compared with the XML before price;
					// when it is true, the aT market price is compared with the XML after price.
					if(!project.is17JYJSCostQuota()) {
						// 比较市场价
						double marketPrice  = FuncMath.roundCellingTo(material.getbTMarketPrice(), 5);
						double beforePrice = FuncMath.roundCellingTo(checkMate.getBeforePrice(),5);
						// Each value is passed through FuncMath.roundCellingTo with 5 before the
						// comparison. Ignoring that rounding: an XML price of 100 gives a limit of
						// 85, so a market price of 84 is flagged and setRate stores -16.
						if(marketPrice < FuncMath.roundCellingTo(beforePrice*MIN_PRICE_GANGE,5)){
							if(getSelection(mateOptions,PRICE_SAME)){
								setRate(checkMate, marketPrice, beforePrice);
								mark2MatePrice(lstModel,checkMate,material,PRICE_SAME);
							}
						}
					} else {
						// 比较市场价
						double marketPrice  = FuncMath.roundCellingTo(material.getaTMarketPrice(), 5);
						double afterPrice = FuncMath.roundCellingTo(checkMate.getAfterPrice(),5);
						if(marketPrice < FuncMath.roundCellingTo(afterPrice*MIN_PRICE_GANGE,5)){
							if(getSelection(mateOptions,PRICE_SAME)){
								setRate(checkMate, marketPrice, afterPrice);
								mark2MatePrice(lstModel,checkMate,material,PRICE_SAME);
							}
						}
					}
				}
			}
		}
		List<TreeNode> ctrlNodes = buildMateTreeNode(lstModel);
		if(!CollectionUtil.isEmpty(ctrlNodes)){
			mateNode.setChildren(ctrlNodes);
		}
	}

	/**
	 * Stores the percentage change of the market price from the XML price, rounded with
	 * FuncMath.roundFloatTo to 2. Example: 84 against 100 gives 84/100*100-100 = -16. A zero XML
	 * price has no ratio, so the rate is set to 100 instead.
	 */
	private void setRate(CheckZBMateData checkMate, double marketPrice,double afterPrice) {
		// 计算幅度
		double rate = 100;
		if(afterPrice != 0) {
			rate = marketPrice/afterPrice*100 - 100;
		} 
		checkMate.setFloatRate(FuncMath.roundFloatTo(rate,2));
	}

	/**
	 * Collects spare listings and spare quotas under two separate SPARE_VALUE holder nodes. A
	 * project group that is absent or empty in the XML, or listings positioned past the XML count,
	 * make the listing and all of its quotas spare when listing SPARE_VALUE is on. For
	 * positionally paired listings, quotas beyond the XML quota count are spare when quota
	 * SPARE_VALUE is on.
	 */
	private void checkListingByProject(TreeNode listingNode,TreeNode quotaNode,
			List<CheckDataGroup<Listing>> projectGroups,
			List<CheckDataGroup<CheckZBListingData>> xmlGroups) {
		TreeNode checkResult = new TreeNode();
		CheckZBDataModel model = new CheckZBDataModel();
		model.setResult(SPARE_VALUE);
		checkResult.setData(model);
		
		TreeNode checkQuotaResult = new TreeNode();
		CheckZBDataModel quotaModel = new CheckZBDataModel();
		quotaModel.setResult(SPARE_VALUE);
		checkQuotaResult.setData(quotaModel);
		
		for (CheckDataGroup<Listing> projectGroup : projectGroups) {
			String idPath = projectGroup.getIndexPath();
			CheckDataGroup<CheckZBListingData> xmlGroup = getGroupById(xmlGroups, idPath);
			if(xmlGroup == null || xmlGroup.isEmpty()){
				if(getSelection(listingOptions, SPARE_VALUE)){
					markXmlPart2Listing(checkResult, projectGroup, idPath);
					// markXmlPart2Quota checks quota SPARE_VALUE itself, so the quotas appear only
					// when both the listing and the quota options are on.
					markXmlPart2Quota(checkQuotaResult, projectGroup, idPath);
				}
				continue;
			}
			List<Listing> listings = projectGroup.getItems();
			for(int index=0;index<listings.size();index++){
				Listing listing = listings.get(index);
				if(index < xmlGroup.getItemSize()){
					CheckZBListingData checkdata = xmlGroup.getItems().get(index);
					// 比较
					if(getSelection(quotaOptions, SPARE_VALUE)){
						checkQuotaXMLMissing(checkQuotaResult, checkdata, listing, idPath);
					}
				} else {
					// 多项
					if(getSelection(listingOptions, SPARE_VALUE)){
						markXml2Listing(checkResult,listing,idPath);
						markXmlListing2Quota(checkQuotaResult, listing, idPath);
					}
				}
			}
		}
		// Each holder is appended only when it has children, and it sits after the groups that the
		// XML pass set.
		if(checkResult.hasChild()){
			listingNode.addChild(checkResult);
		}
		if(checkQuotaResult.hasChild()){
			quotaNode.addChild(checkQuotaResult);
		}
	}
	
	/**
	 * A project material that matches no XML material on name, spec and unit together is recorded
	 * as spare. Unlike buildRelation, this test does not look at quantity.
	 */
	private void checkMateByProject(TreeNode mateNode,
			List<Material> mates, 
			List<CheckZBMateData> checkMates){
		List<CheckMateModel> lstModel = new ArrayList<CheckMateModel>();
		for (Material mate : mates) {
			boolean isHave = false;
			for (CheckZBMateData  checkMate : checkMates) {
				if(StringUtil.sameStr(checkMate.getName(), mate.getName()) &&
						StringUtil.sameStr(checkMate.getSpec(), mate.getMspec()) &&
						StringUtil.sameStr(checkMate.getUnit(), mate.getCalcUnit())){
					isHave = true;
					break;
				}
			}
			if(!isHave){
				if(getSelection(mateOptions,SPARE_VALUE)){
					mark2MatePart(lstModel,mate,SPARE_VALUE);
				}
			}
		}
		List<TreeNode> mateNodes = buildMateTreeNode(lstModel);
		// Every model built here has the SPARE_VALUE result, and SPARE_VALUE comes first in
		// buildMateTreeNode's order, so the first entry is the spare group; addChild keeps the
		// groups set by the XML pass.
		if(!CollectionUtil.isEmpty(mateNodes) && mateNodes.get(0) != null){
			mateNode.addChild(mateNodes.get(0));
		}
	}
	
	/**
	 * Works like the listing XML pass, pairing items by position. Missing equipment is recorded
	 * whatever the MISSING_VALUE option says, and buildEquipmentTreeNode later filters the groups
	 * by equipmentOptions.
	 */
	private void checkEquipmentByXML(TreeNode equipmentNode,
			List<CheckDataGroup<Equipment>> projectEquipGroups,
			List<CheckDataGroup<CheckZBData>> xmlEquipGroups) {
		List<CheckEquipmentModel> lstModel = new ArrayList<CheckEquipmentModel>();
		for (CheckDataGroup<CheckZBData> xmlGroup : xmlEquipGroups) {
			String idPath = xmlGroup.getIndexPath();
			CheckDataGroup<Equipment> projectGroup = getGroupById(projectEquipGroups, idPath);
			if(projectGroup == null || projectGroup.isEmpty()){
				markUnit2Equipment(lstModel,xmlGroup,idPath);
				continue;
			}
			List<CheckZBData> checkDataList = xmlGroup.getItems();
			// 比较
			for(int index=0;index<checkDataList.size();index++){
				CheckZBData checkdata = checkDataList.get(index);
				if(index < projectGroup.getItemSize()){
					Equipment equipment = projectGroup.getItems().get(index);
					checkEquipmentContent(lstModel,checkdata,equipment,idPath);
				} else {
					// 缺项
					mark2Equipment(lstModel,checkdata,idPath);
				}
			}
		}
		List<TreeNode> equipmentNodes = buildEquipmentTreeNode(lstModel);
		if(CollectionUtil.isEmpty(equipmentNodes)){
			return;
		}
		equipmentNode.setChildren(equipmentNodes);
	}
	
	/**
	 * Skipped unless equipment SPARE_VALUE is on. Equipment in groups absent from the XML, or
	 * positioned past the XML count, is marked as spare under one holder node.
	 */
	private void checkEquipmentByProject(TreeNode equipmentNode,
			List<CheckDataGroup<Equipment>> projectEquipGroups,
			List<CheckDataGroup<CheckZBData>> xmlEquipGroups) {
		if(!getSelection(equipmentOptions, SPARE_VALUE)){
			return;
		}
		TreeNode checkResult = new TreeNode();
		CheckZBDataModel model = new CheckZBDataModel();
		model.setResult(SPARE_VALUE);
		checkResult.setData(model);
		
		for (CheckDataGroup<Equipment> projectGroup : projectEquipGroups) {
			String idPath = projectGroup.getIndexPath();
			CheckDataGroup<CheckZBData> xmlGroup = getGroupById(xmlEquipGroups, idPath);
			if(xmlGroup == null || xmlGroup.isEmpty()){
				markXmlUnit2Equipment(checkResult,projectGroup,idPath);
				continue;
			}
			List<Equipment> equipments = projectGroup.getItems();
			for(int index=0;index<equipments.size();index++){
				Equipment equipment = equipments.get(index);
				if(index >= xmlGroup.getItemSize()){
					// 多项
					markXml2Equipment(checkResult,equipment,idPath);
				}
			}
		}
		if(checkResult.hasChild()){
			equipmentNode.addChild(checkResult);
		}
	}

	/**
	 * Marks every equipment item of a project group that is absent from the XML as spare; an empty
	 * item list adds nothing.
	 */
	private void markXmlUnit2Equipment(TreeNode checkResult,
			CheckDataGroup<Equipment> projectGroup, String idPath) {
		List<Equipment> items=projectGroup.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for (Equipment equipment : items) {
			markXml2Equipment(checkResult, equipment, idPath);
		}
	}

	/**
	 * The dummy CheckZBData named MISSING_TAG stands for the absent XML side of the row.
	 */
	private void markXml2Equipment(TreeNode checkResult, Equipment equipment, String idPath) {
		CheckZBData checkdata = new CheckZBData();
		checkdata.setName(MISSING_TAG);
		TreeNode node = new TreeNode(genEquipmentModel(SPARE_VALUE, checkdata, equipment, idPath));
		checkResult.addChild(node);
		
	}
	private void markUnit2Equipment(List<CheckEquipmentModel> lstModel,
			CheckDataGroup<CheckZBData> xmlGroup, String idPath) {
		List<CheckZBData> items = xmlGroup.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for (CheckZBData checkZBData : items) {
			mark2Equipment(lstModel, checkZBData, idPath);
		}
	}
	/**
	 * The dummy UserEquipment named MISSING_TAG stands for the absent project side of the row.
	 */
	private void mark2Equipment(List<CheckEquipmentModel> lstModel, CheckZBData checkdata, String idPath) {
		UserEquipment equipment = new UserEquipment();
		equipment.setName(MISSING_TAG);
		lstModel.add(genEquipmentModel(MISSING_VALUE, checkdata, equipment, idPath));
	}
	/**
	 * Adds one model per difference, so equipment that differs in both name and unit appears in
	 * two groups.
	 */
	private void checkEquipmentContent(List<CheckEquipmentModel> lstModel,CheckZBData checkdata, Equipment equipment, String idPath) {
		List<String> results = compareEquipment(equipment, checkdata,idPath);
		if(CollectionUtil.isEmpty(results)){
			return;
		}
		for (String result : results) {
			lstModel.add(genEquipmentModel(result, checkdata, equipment, idPath));
		}
	}
	
	private CheckEquipmentModel genEquipmentModel(String result, CheckZBData checkdata, Equipment equipment, String idPath) {
		CheckEquipmentModel model = new CheckEquipmentModel();
		model.setIdPath(idPath);
		model.setResult(result);
		model.setEquipment(equipment);
		model.setEquipmentData(checkdata);
		return model;
	}
	
	/**
	 * Marks every quota of every listing in the group as spare; markXmlListing2Quota applies the
	 * quota option for each listing.
	 */
	private void markXmlPart2Quota(TreeNode checkResult,
			CheckDataGroup<Listing> projectGroup, String idPath) {
		List<Listing> items = projectGroup.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for(Listing listing : items){
			markXmlListing2Quota(checkResult,listing,idPath);
		}
	}
	/**
	 * Checks quota SPARE_VALUE itself, so every caller is gated by that option even when the
	 * caller does not check it.
	 */
	private void markXmlListing2Quota(TreeNode checkResult, Listing listing,
			String idPath) {
		if(!getSelection(quotaOptions, SPARE_VALUE)) {
			return;
		}
		// Only children that TypeCastUtil keeps as Quota take part, so other child types do not
		// count in positional pairing.
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildItemByClass(Quota.class),Quota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return;
		}
		for(Quota quota : quotas){
			markXml2Quota(checkResult,quota,idPath);
		}
	}
	/**
	 * Project quotas positioned past the XML quota count are marked as spare. Example: 3 project
	 * quotas against 1 XML quota marks the quotas at indexes 1 and 2; with no XML quotas, all 3
	 * are marked.
	 */
	private void checkQuotaXMLMissing(TreeNode checkResult,CheckZBListingData checkdata, Listing listing,String idPath) {
		List<CheckZBData> quotaDatas = checkdata.getQuotaDatas();
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildItemByClass(Quota.class),Quota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return;
		}
		for(int i = 0;i<quotas.size();i++){
			if(CollectionUtil.isEmpty(quotaDatas) || i>= quotaDatas.size()) {
				Quota quota = quotas.get(i);
				markXml2Quota(checkResult,quota,idPath);
			}
		}
	}
	
	private void markXml2Quota(TreeNode checkResult, Quota quota,String idPath) {
		CheckZBData checkZBData = new CheckZBData();
		checkZBData.setName(MISSING_TAG);
		TreeNode node = new TreeNode(genQuotaModel(SPARE_VALUE, quota, checkZBData, idPath));
		checkResult.addChild(node);
	}
	/**
	 * Marks the quotas of every XML listing in a group as missing; this is used when the project
	 * has no such group.
	 */
	private void markPart2Quota(List<CheckQuotaModel> lstModel,
			CheckDataGroup<CheckZBListingData> xmlGroup, String idPath) {
		List<CheckZBListingData> checkDataList = xmlGroup.getItems();
		if(CollectionUtil.isEmpty(checkDataList)){
			return;
		}
		for (CheckZBListingData checkZBListingData : checkDataList) {
			markListing2Quota(lstModel, checkZBListingData,idPath);
		}
		
	}
	private void markListing2Quota(List<CheckQuotaModel> lstModel, CheckZBListingData checkdata, String idPath) {
		List<CheckZBData> quotaDatas = checkdata.getQuotaDatas();
		if(CollectionUtil.isEmpty(quotaDatas)){
			return;
		}
		for (CheckZBData checkZBData : quotaDatas) {
			mark2Quota(lstModel,checkZBData,idPath);
		}
		
	}
	/**
	 * Pairs XML quotas by position with the listing's Quota children. Compared pairs add a row per
	 * difference, and XML quotas positioned past the project count become missing rows. An XML
	 * listing with no quota data adds nothing, even when the project listing has quotas.
	 */
	private void checkQuotaContent(
			List<CheckQuotaModel> lstModel,CheckZBListingData checkdata, Listing listing,
			String idPath) {
		List<CheckZBData> quotaDatas = checkdata.getQuotaDatas();
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildItemByClass(Quota.class),Quota.class);
		if(CollectionUtil.isEmpty(quotaDatas)){
			return;
		}
		for(int i = 0;i<quotaDatas.size();i++){
			CheckZBData checkZBData = quotaDatas.get(i);
			if(CollectionUtil.isEmpty(quotas) || i>= quotas.size()) {
				mark2Quota(lstModel,checkZBData,idPath);
			} else {
				checkQuotaContent(lstModel,checkZBData,quotas.get(i),idPath);
			}
		}
	}
	/**
	 * The dummy Quota named MISSING_TAG stands for the absent project side of the row.
	 */
	private void mark2Quota(List<CheckQuotaModel> lstModel, CheckZBData checkZBData,String idPath) {
		Quota quota = new Quota();
		quota.setName(MISSING_TAG);
		lstModel.add(genQuotaModel(MISSING_VALUE, quota, checkZBData, idPath));
	}
	private CheckQuotaModel genQuotaModel(String result, Quota quota, CheckZBData checkZBData, String idPath) {
		CheckQuotaModel model = new CheckQuotaModel();
		model.setIdPath(idPath);
		model.setResult(result);
		model.setQuota(quota);
		model.setQuotaData(checkZBData);
		return model;
	}
	/**
	 * Adds one model per difference found by compareQuota, so a quota can appear in several
	 * groups.
	 */
	private void checkQuotaContent(List<CheckQuotaModel> lstModel,
			CheckZBData checkZBData, Quota quota, String idPath) {
		List<String> results = compareQuota(quota, checkZBData);
		if(CollectionUtil.isEmpty(results)){
			return;
		}
		for (String result : results) {
			lstModel.add(genQuotaModel(result, quota, checkZBData, idPath));
		}
	}
	/**
	 * Marks every project listing in the group as spare.
	 */
	private void markXmlPart2Listing(TreeNode checkResult,
			CheckDataGroup<Listing> projectGroup, String idPath) {
		List<Listing> items = projectGroup.getItems();
		for(Listing listing : items){
			markXml2Listing(checkResult,listing,idPath);
		}
	}
	
	/**
	 * The dummy CheckZBListingData with code MISSING_TAG stands for the absent XML side; its
	 * SPARE_VALUE result never reaches the checked-state rules in genListingModel.
	 */
	private void markXml2Listing(TreeNode checkResult, Listing listing, String idPath) {
		CheckZBListingData checkdata = new CheckZBListingData();
		checkdata.setCode(MISSING_TAG);
		TreeNode node = new TreeNode(genListingModel(SPARE_VALUE, listing, checkdata, idPath));
		checkResult.addChild(node);
	}
	
	/**
	 * 构建清单树,没有校验结果时返回null
	 * @param lstModel
	 * @return
	 */
	private List<TreeNode> buildListingTreeNode(List<CheckListingModel> lstModel) {
		if(CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		// Groups are emitted in the order given here, and each group is shown only if its key is
		// enabled in listingOptions. Models whose result is not in this list are not shown.
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		String[] groups = new String[]{CODE_VALUE,
				NAME_FEATURE_VALUE,
				UNIT_VALUE,
				QTY_VALUE,
				PRICE_VALUE,
				MISSING_VALUE,
				MAIN_LISTING, 
				MAIN_LISTING_MINIMUM};
		Map<String,List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
		for (CheckListingModel checkZBListingModel : lstModel) {
			String result = checkZBListingModel.getResult();
			List<TreeNode> list = map.get(result);
			if(list == null){
				list = new ArrayList<TreeNode>();
				map.put(result, list);
			}
			list.add(new TreeNode(checkZBListingModel));
		}
		for(String group : groups){
			if(!getSelection(listingOptions,group)){
				continue;
			}
			List<TreeNode> children = map.get(group);
			if(!CollectionUtil.isEmpty(children)){
				TreeNode node = new TreeNode();
				CheckZBDataModel model = new CheckZBDataModel();
				// MAIN_LISTING_MINIMUM has the same text as PRICE_SAME, so that group gets
				// MINMUN_DIFMSG as its title.
				if(PRICE_SAME.equalsIgnoreCase(group)) {
					model.setResult(MINMUN_DIFMSG);
				} else {
					model.setResult(addDiffTag(group));
				}
				node.setData(model);
				for (TreeNode treeNode : children) {
					treeNode.setParent(node);
				}
				node.setChildren(children);
				checkResult.add(node);
			}
		}
		return checkResult;
	}
	
	/**
	 * Same grouping as for listings, but with quota keys and quotaOptions, and every title goes
	 * through addDiffTag.
	 */
	private List<TreeNode> buildQuotaTreeNode(
			List<CheckQuotaModel> lstModel) {
		if(CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		String[] groups = new String[]{ 
				NAME_VALUE,
				UNIT_VALUE,
				QTY_VALUE,
				PRICE_VALUE,
				MISSING_VALUE};
		Map<String,List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
		for (CheckQuotaModel checkQuotaModel : lstModel) {
			String result = checkQuotaModel.getResult();
			List<TreeNode> list = map.get(result);
			if(list == null){
				list = new ArrayList<TreeNode>();
				map.put(result, list);
			}
			list.add(new TreeNode(checkQuotaModel));
		}
		for(String group : groups){
			if(!getSelection(quotaOptions,group)){
				continue;
			}
			List<TreeNode> children = map.get(group);
			if(!CollectionUtil.isEmpty(children)){
				TreeNode node = new TreeNode();
				CheckZBDataModel model = new CheckZBDataModel();
				model.setResult(addDiffTag(group));
				node.setData(model);
				for (TreeNode treeNode : children) {
					treeNode.setParent(node);
				}
				node.setChildren(children);
				checkResult.add(node);
			}
		}
		return checkResult;
	}
	/**
	 * Returns null for no models; group order is SPARE_VALUE, PRICE_SAME, MISSING_VALUE. Unlike
	 * the other builders, the titles are the bare keys, without addDiffTag, and the parent models
	 * are created unchecked.
	 */
	private List<TreeNode> buildMateTreeNode(List<CheckMateModel> lstModel) {
		if(CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		String[] groups = new String[]{
				SPARE_VALUE,
				PRICE_SAME,
				MISSING_VALUE
				};
		Map<String,List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
		for (CheckMateModel checkMateModel : lstModel) {
			String result = checkMateModel.getResult();
			List<TreeNode> list = map.get(result);
			if(list == null){
				list = new ArrayList<TreeNode>();
				map.put(result, list);
			}
			list.add(new TreeNode(checkMateModel));
		}
		for(String group : groups){
			if(!getSelection(mateOptions,group)){
				continue;
			}
			List<TreeNode> children = map.get(group);
			if(!CollectionUtil.isEmpty(children)){
				TreeNode node = new TreeNode();
				CheckZBDataModel model = new CheckZBDataModel();
				model.setChecked(false);
				model.setResult(group);
				node.setData(model);
				for (TreeNode treeNode : children) {
					treeNode.setParent(node);
				}
				node.setChildren(children);
				checkResult.add(node);
			}
		}
		return checkResult;
	}
	/**
	 * Same grouping as for quotas, but without a price group, using equipmentOptions.
	 */
	private List<TreeNode> buildEquipmentTreeNode(
			List<CheckEquipmentModel> lstModel) {
		if(CollectionUtil.isEmpty(lstModel)){
			return null;
		}
		List<TreeNode> checkResult = new ArrayList<TreeNode>();
		String[] groups = new String[]{ NAME_VALUE,UNIT_VALUE,QTY_VALUE,MISSING_VALUE};
		Map<String,List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
		for (CheckEquipmentModel checkEquipmentModel : lstModel) {
			String result = checkEquipmentModel.getResult();
			List<TreeNode> list = map.get(result);
			if(list == null){
				list = new ArrayList<TreeNode>();
				map.put(result, list);
			}
			list.add(new TreeNode(checkEquipmentModel));
		}
		for(String group : groups){
			if(!getSelection(equipmentOptions,group)){
				continue;
			}
			List<TreeNode> children = map.get(group);
			if(!CollectionUtil.isEmpty(children)){
				TreeNode node = new TreeNode();
				CheckZBDataModel model = new CheckZBDataModel();
				model.setResult(addDiffTag(group));
				node.setData(model);
				for (TreeNode treeNode : children) {
					treeNode.setParent(node);
				}
				node.setChildren(children);
				checkResult.add(node);
			}
		}
		return checkResult;
	}

	/**
	 * Turns a group key into its parent title. PRICE_SAME and its equal MAIN_LISTING_MINIMUM
	 * become MINMUN_DIFMSG; MISSING_VALUE, SPARE_VALUE and PRICE_VALUE stay as they are; any other
	 * key gets DIFFERENT_TAG appended. Example: UNIT_VALUE becomes UNIT_VALUE + DIFFERENT_TAG.
	 */
	private String addDiffTag(String group) {
		if(StringUtil.sameStr(group, PRICE_SAME)){
			return MINMUN_DIFMSG;
		}
		if(StringUtil.sameStr(group, MISSING_VALUE) || 
				StringUtil.sameStr(group, SPARE_VALUE) || 
				StringUtil.sameStr(group, PRICE_VALUE)){
			return group;
		}
		return group + DIFFERENT_TAG;
	}

	/**
	 * 缺项处理,组内所有清单都标记为缺项
	 * @param lstModel
	 * @param xmlGroup
	 * @param idPath
	 */
	private void markPart2Listing(List<CheckListingModel> lstModel,
			CheckDataGroup<CheckZBListingData> xmlGroup, String idPath) {
		List<CheckZBListingData> checkDataList = xmlGroup.getItems();
		if(CollectionUtil.isEmpty(checkDataList)){
			return;
		}
		for (CheckZBListingData checkZBListingData : checkDataList) {
			mark2Listing(lstModel, checkZBListingData,idPath);
		}
	}

	/**
	 * Records a matched project material that is not main; lost stays false, which sets it apart
	 * from a material that is absent altogether.
	 */
	private void projectMissMain(List<CheckMateModel> Model, CheckZBMateData checkMate, 
			Material material, String result) {
		CheckMateModel model = new CheckMateModel();
		model.setLost(false);
		model.setChecked(false);
		model.setMate(material);
		model.setCheckMate(checkMate);
		model.setResult(result);
		Model.add(model);
	}
	/**
	 * The dummy Material named MISSING_TAG stands for the absent project side, and lost is set to
	 * true.
	 */
	private void projectMissMate(List<CheckMateModel> Model, CheckZBMateData checkMate, String result) {
		Material mate = new Material();
		mate.setName(MISSING_TAG);
		
		CheckMateModel model = new CheckMateModel();
		model.setLost(true);
		model.setChecked(false);
		model.setMate(mate);
		model.setCheckMate(checkMate);
		model.setResult(result);
		Model.add(model);
	}
	/**
	 * Records a main material that is below the price low limit; the float rate was already
	 * written into checkMate by setRate.
	 */
	private void mark2MatePrice(
			List<CheckMateModel> Model, CheckZBMateData checkMate, Material mate, String result) {
		CheckMateModel model = new CheckMateModel();
		model.setMate(mate);
		model.setChecked(false);
		model.setCheckMate(checkMate);
		model.setResult(result);
		Model.add(model);
	}
	/**
	 * The dummy CheckZBMateData named MISSING_TAG stands for the absent XML side of a spare
	 * material.
	 */
	private void mark2MatePart(List<CheckMateModel> Model, Material mate, String result){
		CheckZBMateData zbMate = new CheckZBMateData();
		zbMate.setName(MISSING_TAG);
		
		CheckMateModel model = new CheckMateModel();
		model.setChecked(false);
		model.setMate(mate);
		model.setCheckMate(zbMate);
		model.setResult(result);
		Model.add(model);
	}
	/**
	 * The dummy Listing with code MISSING_TAG stands for the absent project side of a missing
	 * listing.
	 */
	private void mark2Listing(List<CheckListingModel> lstModel,
			CheckZBListingData checkdata,String idPath) {
		Listing listing = new Listing();
		listing.setCode(MISSING_TAG);
		lstModel.add(genListingModel(MISSING_VALUE, listing, checkdata, idPath));
	}
	private void checkListingContent(List<CheckListingModel> lstModel,
			CheckZBListingData checkdata, Listing listing, 
			String idPath,
			boolean isBid) {
		// Adds one model per difference, so a single listing can appear under several groups.
		List<String> results = compareListing(listing, checkdata,isBid);
		if(CollectionUtil.isEmpty(results)){
			return;
		}
		for (String result : results) {
			lstModel.add(genListingModel(result, listing, checkdata, idPath));
		}
	}

	private CheckListingModel genListingModel(String result, Listing listing,
			CheckZBListingData checkdata,
			String idPath) {
		CheckListingModel model = new CheckListingModel();
		model.setIdPath(idPath);
		model.setListing(listing);
		model.setListingData(checkdata);
		model.setResult(result);
		// Code and name results are marked unchecked when the quantity or unit differs, or when
		// the XML name does not start with the project name. Otherwise the model keeps its default
		// checked state. A non-numeric XML quantity counts as 0 here.
		if(CODE_VALUE.equals(result)) {
			if(!NumberUtil.sameDouble(listing.getQty(), getQty(checkdata.getQty())) ||
					!StringUtil.sameStr(listing.getCalcUnit(),checkdata.getUnit()) ||
					!checkdata.getName().startsWith(listing.getName())){
				model.setChecked(false);
			}
		} else if(NAME_FEATURE_VALUE.equals(result)) {
			if(!NumberUtil.sameDouble(listing.getQty(), getQty(checkdata.getQty())) ||
					!StringUtil.sameStr(listing.getCalcUnit(),checkdata.getUnit()) ||
					!checkdata.getName().startsWith(listing.getName())){
				model.setChecked(false);
			}
		}
		return model;
	}
	
	/**
	 * Runs each enabled check and adds its key to the list. A null project value counts as equal
	 * to a null or empty XML value. The name check joins the display name with the features from
	 * getListingFeature. Example: name "A" and features [x, y] with isBid give "Ax//y", which
	 * matches an XML name "A" with feature "x//y".
	 */
	public List<String> compareListing(Listing listing, CheckZBListingData checkdata, 
			boolean isBid) {
		List<String> results = new ArrayList<String>();
		if(getSelection(listingOptions, CODE_VALUE)){
			if(listing.getDispCode() == null){
				if(!(checkdata.getCode() == null || checkdata.getCode().equals(""))){
					results.add(CODE_VALUE);
				}
			} else if(!listing.getDispCode().equals(checkdata.getCode())){
				results.add(CODE_VALUE);
			}
		}
		String listingfeature = StringUtil.getStringWhetherNull(listing.getDispName()) +
				getListingFeature(listing,isBid);
		String xmlfeature = StringUtil.getStringWhetherNull(checkdata.getName()) + 
				StringUtil.getStringWhetherNull(checkdata.getFeature());
		if(getSelection(listingOptions, NAME_FEATURE_VALUE)){
			if(StringUtil.isStringEmptyOrNull(listingfeature)){
				if(!(xmlfeature == null || xmlfeature.equals(""))){
					results.add(NAME_FEATURE_VALUE);
				}
			}else if(!listingfeature.equals(xmlfeature)){
				results.add(NAME_FEATURE_VALUE);
			}
		}
		if(getSelection(listingOptions, UNIT_VALUE)){
			if(listing.getCalcUnit() == null){
				if(!(checkdata.getUnit() == null || checkdata.getUnit().equals(""))){
					results.add(UNIT_VALUE);
				}
			} else if(!listing.getCalcUnit().equals(checkdata.getUnit())){
				results.add(UNIT_VALUE);
			}
		}
		if(getSelection(listingOptions, QTY_VALUE)){
			// The project quantity is compared only when its formatted text is numeric. An XML
			// quantity that is not numeric counts as 0, so a project quantity of "12.5" against
			// XML "abc" is flagged.
			Double qty = getQty(checkdata.getQty());
			String strLstQty = listing.getFormatQty();
			if(NumberUtil.isDouble(strLstQty) && !(NumberUtil.sameDouble(Double.valueOf(strLstQty), qty))){
				results.add(QTY_VALUE);
			}
		}
		
		if(getSelection(listingOptions, PRICE_VALUE)){
			if(NumberUtil.doubleIsZero(listing.getPrice())){
				results.add(PRICE_VALUE);
			}
		}
		if(getSelection(listingOptions, MAIN_LISTING)){
			// Flagged whenever the XML main flag and the project main-control flag differ, in
			// either direction.
			if(checkdata.isMain() != listing.isMainCtrlItem()) {
				results.add(MAIN_LISTING);
			}
		}
		
		if(getSelection(listingOptions, MAIN_LISTING_MINIMUM)){
			// Applies only to XML main listings whose control price and control total are both
			// numeric and whose control price is not zero.
			if(checkdata.isMain() && NumberUtil.isDouble(checkdata.getCtrlPrice()) &&
					NumberUtil.isDouble(checkdata.getCtrlTotal())) {
				BigDecimal ctrlPrice = new BigDecimal(checkdata.getCtrlPrice());
				if(!ctrlPrice.equals(BigDecimal.ZERO)) {
					// 清单则比较控制单价
					if(listing.getOwner() instanceof GrpListing) {
						double priceMin = ctrlPrice.multiply(new BigDecimal("0.85")).doubleValue();
						if(listing.getPrice() < priceMin) {
							results.add(MAIN_LISTING_MINIMUM);
						}
					} else {
						//合价比较控制合价
						double totalMin = new BigDecimal(checkdata.getCtrlTotal()).multiply(new BigDecimal("0.85")).doubleValue();
						if(listing.getTotal() < totalMin) {
							results.add(MAIN_LISTING_MINIMUM);
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Joins the features with the chosen separator and returns "" when there are none. Example:
	 * [x, y] with FEATURE_TB_SEP gives "x\ny".
	 */
	private String getListingFeature(Listing listing,boolean isBid) {
		List<String> featureList = listing.getFeatures();
		if(CollectionUtil.isEmpty(featureList)){
			return "";
		}
		String sep = isBid?FEATURE_BID_SEP:FEATURE_TB_SEP;
		StringBuilder result = new StringBuilder();
		for (String feature : featureList) {
			result.append(feature).append(sep);
		}
		// Removes the separator appended after the last feature, so the text has only separators
		// between features.
		result.delete(result.length()-sep.length(), result.length());
		return result.toString();
	}

	/**
	 * Uses the same null-equals-empty rule as compareListing for name and unit, and the same
	 * numeric-only rule for quantity.
	 */
	private List<String> compareQuota(Quota quota, CheckZBData checkdata) {
		List<String> results = new ArrayList<String>();
		if(getSelection(quotaOptions, NAME_VALUE)){
			if(quota.getDispName() == null){
				if(!(checkdata.getName() == null || checkdata.getName().equals(""))){
					results.add(NAME_VALUE);
				}
			} else if(!quota.getDispName().equals(checkdata.getName())){
				results.add(NAME_VALUE);
			}
		}
		if(getSelection(quotaOptions, UNIT_VALUE)){
			if(quota.getCalcUnit() == null){
				if(!(checkdata.getUnit() == null || checkdata.getUnit().equals(""))){
					results.add(UNIT_VALUE);
				}
			} else if(!quota.getCalcUnit().equals(checkdata.getUnit())){
				results.add(UNIT_VALUE);
			}
		}
		if(getSelection(quotaOptions, QTY_VALUE)){
			Double qty =  getQty(checkdata.getQty());
			String strQQty = quota.getFormatQty();
			if(NumberUtil.isDouble(strQQty) && !(NumberUtil.sameDouble(Double.valueOf(strQQty), qty))){
				results.add(QTY_VALUE);
			}
		}
		if(getSelection(quotaOptions, PRICE_VALUE)){
			if(NumberUtil.doubleIsZero(quota.getPrice())){
				results.add(PRICE_VALUE);
			}
		}
		return results;
	}
	/**
	 * Anything NumberUtil.isDouble rejects becomes 0.0, so an unreadable XML quantity compares as
	 * zero.
	 */
	private Double getQty(String str) {
		if(!NumberUtil.isDouble(str)){
			return 0.0;
		}
		return Double.valueOf(str);
	}
	/**
	 * The equipment quantity is looked up per cost item: the group's index path is resolved to a
	 * project item, and that item's id selects the quantity. Unlike the listing check, the
	 * quantity is compared on every run of an enabled check.
	 */
	private List<String> compareEquipment(Equipment equipment,
			CheckZBData checkdata, String idPath) {
		List<String> results = new ArrayList<String>();
		if(getSelection(equipmentOptions, NAME_VALUE)){
			if(equipment.getName() == null){
				if(!(checkdata.getName() == null || checkdata.getName().equals(""))){
					results.add(NAME_VALUE);
				}
			} else if(!equipment.getName().equals(checkdata.getName())){
				results.add(NAME_VALUE);
			}
		}
		if(getSelection(equipmentOptions, UNIT_VALUE)){
			if(equipment.getUnit() == null){
				if(!(checkdata.getUnit() == null || checkdata.getUnit().equals(""))){
					results.add(UNIT_VALUE);
				}
			} else if(!equipment.getUnit().equals(checkdata.getUnit())){
				results.add(UNIT_VALUE);
			}
		}
		if(getSelection(equipmentOptions, QTY_VALUE)){
			Double qty =  getQty(checkdata.getQty());
			CostItem item = CostUtil.getItemByRelativePath(project, idPath);
			double eqptQty = equipment.getQty(item.getId());
			if(!(NumberUtil.sameDouble(eqptQty, qty))){
				results.add(QTY_VALUE);
			}
		}
		return results;
	}
	
	/**
	 * 获取特定idpath的组
	 */
	private static <T> CheckDataGroup<T> getGroupById(
			List<CheckDataGroup<T>> groups, String id) {
		if(groups == null || groups.isEmpty() || "".equals(id)){
			return null;
		}
		for(int i = 0;i<groups.size();i++){
			if(id.equals(groups.get(i).getIndexPath())){
				return groups.get(i);
			}
		}
		return null;
	}
	/**
	 * An absent key counts as false, so a check runs only when its key was put into the map with
	 * true.
	 */
	private boolean getSelection(Map<String, Boolean> map, String text) {
		Boolean flag = map.get(text);
		return flag == null ? false : flag;
	}

	/**
	 * Returns the live map, not a copy of it, so callers enable checks by putting keys into it
	 * before a run.
	 */
	public Map<String, Boolean> getListingOptions() {
		return listingOptions;
	}
	
	public Map<String, Boolean> getQuotaOptions() {
		return quotaOptions;
	}
	public Map<String, Boolean> getMateOptions() {
		return mateOptions;
	}
	public Map<String, Boolean> getEquipmentOptions() {
		return equipmentOptions;
	}
	public Map<String, Boolean> getFeeOptions() {
		return feeOptions;
	}
	
	public Map<String, Boolean> getSmzOptions() {
		return smzOptions;
	}
	
	/**
	 * Writes the static field, so the value is shared by every instance.
	 */
	public void setLow(double low){
		LOW_LIMIT = low;
	}
	
	public static double getLow(){
		return LOW_LIMIT;
	}
	
	/**
	 * Rebuilds the relation map from the materials field. For each XML material, it keeps project
	 * materials that have the same name, spec and unit and whose getAllQty(0L) or getSptQty(0L) is
	 * positive. Materials with zero quantity therefore count as absent in checkMateByXML, even
	 * though checkMateByProject still treats them as matched.
	 */
	private void buildRelation(List<CheckZBMateData> checkMates) {
		map=new HashMap<>();
		for(CheckZBMateData check:checkMates) {
			List<Material> list = new ArrayList<>();
			for(Material material:materials) {
				//材料筛出,相同的材料信息
				if(StringUtil.sameStr(check.getName(),material.getName()) && 
						StringUtil.sameStr(check.getSpec(),material.getMspec()) && 
						StringUtil.sameStr(check.getUnit(),material.getCalcUnit())) {
					double qty = material.getAllQty(0L);
					double sptQty = material.getSptQty(0L);
					if(qty>0 || sptQty>0) {
						list.add(material);
					}
				}
			}
			map.put(check, list);
		}
	}
}
