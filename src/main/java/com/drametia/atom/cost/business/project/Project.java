/*
 * Holds a whole cost project as the root of its item tree. It hands out unique ids to items
 * joining it and stores the project-wide settings, locks, rule lists, price file lists and cost
 * tables, creating many helpers on first use. calc runs the inherited calculation with the
 * project's parameters; summary sums the children and then the project's own cost tables, and
 * afterCalc refreshes the description. Fee lines and cost tables are searched in the project
 * first, then in its unit projects, then in its spec listings.
 */
package com.drametia.atom.cost.business.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/** The root of a cost project: sub projects, unit projects and the project-wide settings, rules and price files. */
public class Project extends SurveyCostItem implements ISurvey, IPriceFileSettingSupport {
	/**
	 * These exact strings are compared with calcType, or with the survey's 计价方式 value, by the
	 * calculation type tests.
	 */
	public static final String CALCTYPE_LISTING = "清单计价";

	public static final String CALCTYPE_QUOTA = "定额计价";

	public static final String CALCTYPE_SLISTING = "模拟清单计价";

	/**
	 * The result name under which calcATJGTotal stores its sum.
	 */
	public static final String ATJGCL = "ATJGCL";

	/**
	 * The material type that discountMatePrice skips unless changeBCPType is true.
	 */
	public static final String BCP_TYPE = "CB";

	/**
	 * Matches {name} with no braces inside, so in {a{b}} only {b} is taken.
	 */
	private static final Pattern DESC_VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

	private String prjUUID;

	/**
	 * The last id handed out; genUniqueID and giveIds keep it at or above every id in the tree.
	 */
	private long uniqueID;

	private String description;

	/**
	 * When set, it takes precedence over the survey's 計价方式 in the calculation type tests.
	 */
	private String calcType;

	private boolean unitCost;

	private boolean printAsLevel;

	private boolean inAuditing;

	private boolean inBiding;

	private boolean inControlling;

	private boolean oldInControling;

	private boolean inModel;

	private boolean controlPriceEditable = true;

	private boolean closed;

	/**
	 * Lock flags, each read and set independently; nothing in this class enforces them.
	 */
	private boolean listingLock;

	private boolean listingCodeLock;

	private boolean listingNameLock;

	private boolean listingFeatureLock;

	private boolean listingUnitLock;

	private boolean listingQtyLock;

	private boolean listingOrderLock;

	private boolean quotaNameLock;

	private boolean quotaUnitLock;

	private boolean quotaQtyLock;

	private boolean quotaOrderLock;

	private boolean aqwmsgfLock;

	private boolean zljnzgjLock;

	private String costQuotaName;

	private CostQuota costQuota;

	private Survey survey;

	private ProjectParam projectParam;

	private MaterialList materialList;

	private EquipmentList equipmentList;

	private PolicyExecutor executor;

	private AuditAnalizer auditAnalizer;

	private RYJInfo ryjInfo;

	private ListingSubCodeCreator listingSubCodeCreator;

	private QuotaHelper quotaHelper;

	/**
	 * Names of the month price files the project uses, by kind; MaterialPriceSrcs.compactMonList
	 * reads them together with the unit projects' lists.
	 */
	private List<String> monList = new ArrayList<String>();

	private List<String> jxtbList = new ArrayList<String>();

	/**
	 * Made on first use as a LinkedHashMap, so rates keep insertion order.
	 */
	private Map<String, String> feeRate;

	private Tuples<String, List<RuleList>> rateRuleTuples;

	private RuleList precisionRules;

	private RuleList unitPrecisionRules;

	private RuleList auditPreRules;

	private PriceFixFile priceFixFile;

	private String adjustRateFileName;

	private SettingPerson person;

	private AccessControl accessControl;

	private LoginInfo loginInfo;

	private BrandTable brandTable;

	private GCTZ gctz;

	private GCTZManager gctzMgr;

	private Map<Long, GCTZ> gctzMap;

	private List<SLKCListing> slkcListingModels;

	/**
	 * Filled by addCachFBUnitProject with unit project ids under a name, in insertion order.
	 */
	private Map<String, List<Long>> cachFBUnitProjects;

	/**
	 * Keeps its last count until summaryQuotaCnt runs again.
	 */
	private int quotaCnt;

	/**
	 * The project's own cost tables, calculated in list order by summary.
	 */
	private List<CostTab> costTabList = new ArrayList<CostTab>();

	private String matePriceFixFileName;

	private ActCodeMgr actCodeMgr;

	private QuotaAdjustNoCreator quotaAdjustNoCreator;

	private MaterialGroupManager materialGroupManager;

	/**
	 * Transient, so these are not saved; the removeAll methods only clear them.
	 */
	private transient List<Object> bidChangeListeners;

	private transient List<Object> totalChangeListeners;

	private transient boolean dirty;

	/**
	 * Transient, so a reloaded project starts at false and genUniqueID scans the tree once more.
	 */
	private transient boolean idsScanned;

	public Project() {
		// Each new project gets a random id, and getPrjUUID makes one as well when a loaded
		// project has none.
		prjUUID = UUID.randomUUID().toString();
	}

	public String getPrjUUID() {
		if (prjUUID == null) {
			prjUUID = UUID.randomUUID().toString();
		}
		return prjUUID;
	}

	public void setPrjUUID(String prjUUID) {
		this.prjUUID = prjUUID;
	}

	/** A new id, larger than every id in the tree (looked over once a session) and every id handed out before. */
	public synchronized long genUniqueID() {
		// Trace: with the counter at 0 and the largest tree id 40, the first call gives 41 and the
		// next gives 42 without scanning; a counter of 50 read in is kept and gives 51.
		if (!idsScanned) {
			long max = getId();
			for (BaseItem item : getChildItemByClass(BaseItem.class)) {
				if (item.getId() > max) {
					max = item.getId();
				}
			}
			if (uniqueID < max) {
				uniqueID = max;
			}
			idsScanned = true;
		}
		uniqueID++;
		return uniqueID;
	}

	/** An item joining the project and its children take new ids where they have none; ids they bring keep the counter above them. */
	@Override
	protected synchronized void giveIds(BaseItem item) {
		// A nested project and everything under it keep their ids as they are.
		if (item instanceof Project) {
			return;
		}
		if (item.getId() == 0) {
			item.setId(genUniqueID());
		} else if (item.getId() > uniqueID) {
			uniqueID = item.getId();
		}
		// Children are visited depth first, so every descendant is numbered or counted.
		for (int i = 0; i < item.subSize(); i++) {
			giveIds(item.getItem(i));
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The description with every {name} replaced by the value of that project description item. */
	public String transDescriptionVariable(String text) {
		if (text == null) {
			// Null text gives an empty string, not null.
			return "";
		}
		Matcher matcher = DESC_VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			SurveyItem item = survey == null ? null : survey.getItemByName(name);
			// Unknown names stay as written, e.g. {foo}; a known item with a null value becomes
			// empty.
			String value = item == null ? matcher.group(0) : (item.getValue() == null ? "" : item.getValue());
			// quoteReplacement keeps $ and \ in values literal instead of letting them be read as
			// group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public String getSurveyJJLX() {
		// Null when there is no survey or no such item.
		SurveyItem item = survey == null ? null : survey.getItemByName("计价方式");
		return item == null ? null : item.getValue();
	}

	private String calcTypeValue() {
		// A null calcType falls back to the survey, which may also give null, and then all three
		// tests are false.
		return calcType != null ? calcType : getSurveyJJLX();
	}

	public boolean isQuotaPricingType() {
		return CALCTYPE_QUOTA.equals(calcTypeValue());
	}

	public boolean isListingCalcType() {
		return CALCTYPE_LISTING.equals(calcTypeValue());
	}

	public boolean isSListingCalcType() {
		return CALCTYPE_SLISTING.equals(calcTypeValue());
	}

	public boolean isUnitCost() {
		return unitCost;
	}

	public void setUnitCost(boolean unitCost) {
		this.unitCost = unitCost;
	}

	public boolean isPrintAsLevel() {
		return printAsLevel;
	}

	public void setPrintAsLevel(boolean printAsLevel) {
		this.printAsLevel = printAsLevel;
	}

	public boolean isInAuditing() {
		return inAuditing;
	}

	public void setInAuditing(boolean inAuditing) {
		this.inAuditing = inAuditing;
	}

	public boolean isInBiding() {
		return inBiding;
	}

	public void setInBiding(boolean inBiding) {
		this.inBiding = inBiding;
	}

	public boolean isInControlling() {
		return inControlling;
	}

	public void setInControlling(boolean inControlling) {
		this.inControlling = inControlling;
	}

	public boolean isOldInControling() {
		return oldInControling;
	}

	public void setOldInControling(boolean oldInControling) {
		this.oldInControling = oldInControling;
	}

	public boolean isInModel() {
		return inModel;
	}

	public void setInModel(boolean inModel) {
		this.inModel = inModel;
	}

	public boolean isControlPriceEditable() {
		return controlPriceEditable;
	}

	public void setControlPriceEditable(boolean controlPriceEditable) {
		this.controlPriceEditable = controlPriceEditable;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isListingLock() {
		return listingLock;
	}

	public void setListingLock(boolean listingLock) {
		this.listingLock = listingLock;
	}

	public boolean isListingCodeLock() {
		return listingCodeLock;
	}

	public void setListingCodeLock(boolean listingCodeLock) {
		this.listingCodeLock = listingCodeLock;
	}

	public boolean isListingNameLock() {
		return listingNameLock;
	}

	public void setListingNameLock(boolean listingNameLock) {
		this.listingNameLock = listingNameLock;
	}

	public boolean isListingFeatureLock() {
		return listingFeatureLock;
	}

	public void setListingFeatureLock(boolean listingFeatureLock) {
		this.listingFeatureLock = listingFeatureLock;
	}

	public boolean isListingUnitLock() {
		return listingUnitLock;
	}

	public void setListingUnitLock(boolean listingUnitLock) {
		this.listingUnitLock = listingUnitLock;
	}

	public boolean isListingQtyLock() {
		return listingQtyLock;
	}

	public void setListingQtyLock(boolean listingQtyLock) {
		this.listingQtyLock = listingQtyLock;
	}

	public boolean isListingOrderLock() {
		return listingOrderLock;
	}

	public void setListingOrderLock(boolean listingOrderLock) {
		this.listingOrderLock = listingOrderLock;
	}

	public boolean isQuotaNameLock() {
		return quotaNameLock;
	}

	public void setQuotaNameLock(boolean quotaNameLock) {
		this.quotaNameLock = quotaNameLock;
	}

	public boolean isQuotaUnitLock() {
		return quotaUnitLock;
	}

	public void setQuotaUnitLock(boolean quotaUnitLock) {
		this.quotaUnitLock = quotaUnitLock;
	}

	public boolean isQuotaQtyLock() {
		return quotaQtyLock;
	}

	public void setQuotaQtyLock(boolean quotaQtyLock) {
		this.quotaQtyLock = quotaQtyLock;
	}

	public boolean isQuotaOrderLock() {
		return quotaOrderLock;
	}

	public void setQuotaOrderLock(boolean quotaOrderLock) {
		this.quotaOrderLock = quotaOrderLock;
	}

	public boolean isAQWMSGFLock() {
		return aqwmsgfLock;
	}

	public void setAQWMSGFLock(boolean aqwmsgfLock) {
		this.aqwmsgfLock = aqwmsgfLock;
	}

	public boolean isZLJNZGJLock() {
		return zljnzgjLock;
	}

	public void setZLJNZGJLock(boolean zljnzgjLock) {
		this.zljnzgjLock = zljnzgjLock;
	}

	public String getCostQuotaName() {
		// The quota object's name wins over the stored name; the stored name serves when no quota
		// or no quota name is set.
		if (costQuota != null && costQuota.getName() != null) {
			return costQuota.getName();
		}
		return costQuotaName;
	}

	public void setCostQuotaName(String costQuotaName) {
		this.costQuotaName = costQuotaName;
	}

	public CostQuota getCostQuota() {
		return costQuota;
	}

	public void setCostQuota(CostQuota costQuota) {
		this.costQuota = costQuota;
		// Keeps costQuotaName in step with the quota; a null quota leaves the old name in place.
		if (costQuota != null && costQuota.getName() != null) {
			this.costQuotaName = costQuota.getName();
		}
	}

	private boolean costQuotaNameContains(String part) {
		String name = getCostQuotaName();
		// Plain substring tests, so "13" matches those digits anywhere in the name; a null name
		// makes every test false.
		return name != null && name.contains(part);
	}

	public boolean is08CostQuota() {
		return costQuotaNameContains("08");
	}

	public boolean is13CostQuota() {
		return costQuotaNameContains("13");
	}

	public boolean is16CostQuota() {
		return costQuotaNameContains("16");
	}

	public boolean is17CostQuota() {
		return costQuotaNameContains("17");
	}

	public boolean is16Or17CostQuota() {
		return is16CostQuota() || is17CostQuota();
	}

	public boolean is17XMCostQuota() {
		// Both parts must be in the name, e.g. a name with both 17 and 厦门.
		return is17CostQuota() && costQuotaNameContains("厦门");
	}

	public boolean is17FJCostQuota() {
		return is17CostQuota() && costQuotaNameContains("福建");
	}

	public boolean is17JYJSCostQuota() {
		return is17CostQuota() && costQuotaNameContains("简易计税");
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
		if (survey != null) {
			survey.setOwner(this);
		}
	}

	public ProjectParam getProjectParam() {
		// Made on first use and tied to this project; setProjectParam ties a given one the same
		// way.
		if (projectParam == null) {
			projectParam = new ProjectParam();
			projectParam.setProject(this);
		}
		return projectParam;
	}

	public void setProjectParam(ProjectParam projectParam) {
		this.projectParam = projectParam;
		if (projectParam != null) {
			projectParam.setProject(this);
		}
	}

	public MaterialList getMaterialList() {
		return materialList;
	}

	public void setMaterialList(MaterialList materialList) {
		this.materialList = materialList;
	}

	public EquipmentList getEquipmentList() {
		return equipmentList;
	}

	public void setEquipmentList(EquipmentList equipmentList) {
		this.equipmentList = equipmentList;
	}

	public EquipmentList createEquipmentList() {
		// Unlike getEquipmentList, this creates the list when none is set.
		if (equipmentList == null) {
			equipmentList = new EquipmentList();
		}
		return equipmentList;
	}

	public PolicyExecutor getExecutor() {
		if (executor == null) {
			executor = new PolicyExecutor();
		}
		return executor;
	}

	public void setExecutor(PolicyExecutor executor) {
		this.executor = executor;
	}

	public AuditAnalizer getAuditAnalizer() {
		// Made once on first use with this project passed in, then reused.
		if (auditAnalizer == null) {
			auditAnalizer = new AuditAnalizer(this);
		}
		return auditAnalizer;
	}

	public RYJInfo getRYJInfo() {
		if (ryjInfo == null) {
			ryjInfo = new RYJInfo();
		}
		return ryjInfo;
	}

	public ListingSubCodeCreator getListingSubCodeCreator() {
		if (listingSubCodeCreator == null) {
			listingSubCodeCreator = new ListingSubCodeCreator();
		}
		return listingSubCodeCreator;
	}

	public QuotaHelper getQuotaHelper() {
		if (quotaHelper == null) {
			quotaHelper = new QuotaHelper(this);
		}
		return quotaHelper;
	}

	public List<String> getMonList() {
		// A null list is replaced by an empty one, so callers can always add to the result.
		if (monList == null) {
			monList = new ArrayList<String>();
		}
		return monList;
	}

	public void setMonList(List<String> monList) {
		this.monList = monList;
	}

	public List<String> getJxtbList() {
		if (jxtbList == null) {
			jxtbList = new ArrayList<String>();
		}
		return jxtbList;
	}

	public void setJxtbList(List<String> jxtbList) {
		this.jxtbList = jxtbList;
	}

	/** True when a unit project uses other price files than the project. */
	public boolean isDifferentPriceFileSetting() {
		// True as soon as one unit project reports a difference; the project's own lists are not
		// compared here.
		for (UnitProject unit : getChildrenByClass(UnitProject.class)) {
			if (unit.isDifferentPriceFileSetting()) {
				return true;
			}
		}
		return false;
	}

	public Map<String, String> getFeeRate() {
		if (feeRate == null) {
			feeRate = new LinkedHashMap<String, String>();
		}
		return feeRate;
	}

	public void setFeeRate(Map<String, String> feeRate) {
		this.feeRate = feeRate;
	}

	public Tuples<String, List<RuleList>> getRateRuleTuples() {
		if (rateRuleTuples == null) {
			rateRuleTuples = new Tuples<String, List<RuleList>>();
		}
		return rateRuleTuples;
	}

	public void setRateRuleTuples(Tuples<String, List<RuleList>> rateRuleTuples) {
		this.rateRuleTuples = rateRuleTuples;
	}

	public List<RuleList> getRateRules(String unitType) {
		// A unit type with no pair gives null.
		Tuple<String, List<RuleList>> tuple = getRateRuleTuples().findFirstByLeft(unitType);
		return tuple == null ? null : tuple.right();
	}

	public void setRateRules(String unitType, List<RuleList> rateRules) {
		Tuple<String, List<RuleList>> tuple = getRateRuleTuples().findFirstByLeft(unitType);
		// A new unit type gets a new pair; an existing pair keeps its place and only its rules
		// change.
		if (tuple == null) {
			getRateRuleTuples().add(unitType, rateRules);
		} else {
			tuple.setRight(rateRules);
		}
	}

	public RuleList getPrecisionRules() {
		return precisionRules;
	}

	public void setPrecisionRules(RuleList precisionRules) {
		this.precisionRules = precisionRules;
	}

	public RuleList getUnitPrecisionRules() {
		return unitPrecisionRules;
	}

	public void setUnitPrecisionRules(RuleList unitPrecisionRules) {
		this.unitPrecisionRules = unitPrecisionRules;
	}

	public RuleList getAuditPreRules() {
		return auditPreRules;
	}

	public void setAuditPreRules(Object auditPreRules) {
		// The argument must be a RuleList or null; any other type throws ClassCastException.
		this.auditPreRules = (RuleList) auditPreRules;
	}

	public PriceFixFile getPriceFixFile() {
		return priceFixFile;
	}

	public void setPriceFixFile(PriceFixFile priceFixFile) {
		this.priceFixFile = priceFixFile;
	}

	/** The fee rate adjustment file: the price fix file's, else the one set on the project. */
	public String getAdjustRateFileName() {
		// The PriceFixFile's name takes precedence; the project's own name serves only when that
		// name is null.
		if (priceFixFile != null && priceFixFile.getAdjustRateFileName() != null) {
			return priceFixFile.getAdjustRateFileName();
		}
		return adjustRateFileName;
	}

	public void setAdjustRateFileName(String adjustRateFileName) {
		this.adjustRateFileName = adjustRateFileName;
	}

	public SettingPerson getPerson() {
		return person;
	}

	public void setPerson(SettingPerson person) {
		this.person = person;
	}

	public AccessControl getAccessControl() {
		return accessControl;
	}

	public void setAccessControl(AccessControl accessControl) {
		this.accessControl = accessControl;
	}

	public LoginInfo getLoginInfo() {
		if (loginInfo == null) {
			loginInfo = new LoginInfo();
		}
		return loginInfo;
	}

	public BrandTable getBrandTable() {
		return brandTable;
	}

	public void setBrandTable(BrandTable brandTable) {
		this.brandTable = brandTable;
	}

	public GCTZ getGctz() {
		return gctz;
	}

	public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}

	public GCTZManager getGctzMgr() {
		return gctzMgr;
	}

	public void setGctzMgr(GCTZManager gctzMgr) {
		this.gctzMgr = gctzMgr;
	}

	public Map<Long, GCTZ> getGctzMap() {
		if (gctzMap == null) {
			gctzMap = new HashMap<Long, GCTZ>();
		}
		return gctzMap;
	}

	public void setGctzMap(Map<Long, GCTZ> gctzMap) {
		this.gctzMap = gctzMap;
	}

	public List<SLKCListing> getSlkcListingModels() {
		if (slkcListingModels == null) {
			slkcListingModels = new ArrayList<SLKCListing>();
		}
		return slkcListingModels;
	}

	public void setSlkcListingModels(List<SLKCListing> slkcListingModels) {
		this.slkcListingModels = slkcListingModels;
	}

	/**
	 * A repeated name replaces its ids but keeps its place.
	 */
	public void addCachFBUnitProject(String fbName, List<Long> unitProjectIds) {
		if (cachFBUnitProjects == null) {
			cachFBUnitProjects = new LinkedHashMap<String, List<Long>>();
		}
		cachFBUnitProjects.put(fbName, unitProjectIds);
	}

	public Map<String, List<Long>> getCachFBUnitProjects() {
		if (cachFBUnitProjects == null) {
			cachFBUnitProjects = new LinkedHashMap<String, List<Long>>();
		}
		return cachFBUnitProjects;
	}

	public int getQuotaCnt() {
		return quotaCnt;
	}

	/** Counts the quotas of the whole project again. */
	public int summaryQuotaCnt() {
		// Caches the count for getQuotaCnt, which otherwise keeps the last value.
		quotaCnt = getChildrenByClass(com.drametia.atom.cost.business.listing.Quota.class).size();
		return quotaCnt;
	}

	/** Calculates the whole project with its own parameters. */
	public void calc() {
		calc(getProjectParam());
	}

	/** Recalculates every quantity formula of the project, then the project. */
	public void reCalcAllQty() {
		// Each formula is recalculated before its value sets the quantity, and the project is
		// calculated once after all of them.
		for (IFormulaProvider provider : getChildrenByClass(IFormulaProvider.class)) {
			MultyFormula formula = provider.getFormula();
			if (formula != null) {
				formula.updateRecalc();
				provider.updateQtyByFormula(formula.getValue());
			}
		}
		calc();
	}

	/** The sub projects' and unit projects' sum, then the project's own cost tables in order. */
	@Override
	protected void summary(IProjectParam projParam) {
		// The inherited summary runs first so the cost tables see the summed children.
		super.summary(projParam);
		calcCostTabs(getCostTabList(), projParam);
	}

	/** After the calculation the description's expression items (总造价 ...) take the new values. */
	@Override
	protected int afterCalc(IProjectParam projParam) {
		// The survey is refreshed after the inherited step, so its items see the final values; the
		// inherited result is passed on unchanged.
		int result = super.afterCalc(projParam);
		if (survey != null) {
			survey.calcSurvey();
		}
		return result;
	}

	public List<CostTab> getCostTabList() {
		if (costTabList == null) {
			costTabList = new ArrayList<CostTab>();
		}
		return costTabList;
	}

	/** Puts the table in place of the table of the same code, or adds it at the end. */
	public void setCostTab(CostTab tab) {
		putCostTab(getCostTabList(), tab);
	}

	/** A cost table of the project, else the first of that code in its unit projects and spec listings. */
	public CostTab getCostTabByCode(String code) {
		// A null code returns null at once; otherwise the first table found ends the search.
		if (code == null) {
			return null;
		}
		CostTab own = findCostTab(getCostTabList(), code);
		if (own != null) {
			return own;
		}
		for (UnitProject unit : getChildrenByClass(UnitProject.class)) {
			CostTab tab = unit.getCostTabByCode(code);
			if (tab != null) {
				return tab;
			}
		}
		for (SpecListing spec : getChildrenByClass(SpecListing.class)) {
			CostTab tab = spec.getCostTabByCode(code);
			if (tab != null) {
				return tab;
			}
		}
		return null;
	}

	/** The first fee line of that code in the cost tables of the project, its unit projects or spec listings. */
	private CalcCostItem findFeeLine(String code) {
		// All tables are gathered into one list in search order, so a project fee line hides lines
		// of the same code further down.
		List<CostTab> tabs = new ArrayList<CostTab>(getCostTabList());
		for (UnitProject unit : getChildrenByClass(UnitProject.class)) {
			tabs.addAll(unit.getCostTabList());
		}
		for (SpecListing spec : getChildrenByClass(SpecListing.class)) {
			tabs.addAll(spec.getCostTabList());
		}
		for (CostTab tab : tabs) {
			CalcCostItem item = tab.getItemByCode(code);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/** The rate (percent) of the fee line of that code. */
	public double getRate(String code) {
		CalcCostItem item = findFeeLine(code);
		// A code with no fee line gives 0.
		return item == null ? 0 : item.getRate();
	}

	/** The tax (税金) rate as written in its fee line: a number or a rate formula. */
	public String getSJ() {
		CalcCostItem item = findFeeLine("SJ");
		if (item == null) {
			return "";
		}
		CostTab tab = item.getOwnerCostTab();
		String expr = tab == null ? null : tab.getRateExprs().get("SJ");
		// A non-empty rate formula wins; otherwise the rate is given as text, e.g. 9.0.
		return expr != null && expr.length() > 0 ? expr : String.valueOf(item.getRate());
	}

	/** The rate of the fee line of that code, its rate formula evaluated over the project. */
	public double getSJRate(String code) {
		CalcCostItem item = findFeeLine(code);
		if (item == null) {
			return 0;
		}
		CostTab tab = item.getOwnerCostTab();
		String expr = tab == null ? null : tab.getRateExprs().get(code);
		// A blank formula falls back to the stored rate; otherwise the formula is evaluated with
		// this project as its context.
		if (expr == null || expr.trim().length() == 0) {
			return item.getRate();
		}
		return new Expression(expr).calc(this);
	}

	/** Whether a spec listing has a table of fees taken by sub items (分部件). */
	public boolean hasFBJ() {
		for (SpecListing spec : getChildrenByClass(SpecListing.class)) {
			if (spec.getFbjCostTab() != null) {
				return true;
			}
		}
		return false;
	}

	/** The employer-supplied material fee of the tender (招标甲供材料费) from the project description. */
	public double getZBJGCLF() {
		SurveyItem item = survey == null ? null : survey.getItemByName("招标甲供材料费");
		// No survey or no such item gives 0.
		return item == null ? 0 : item.getFloatValue();
	}

	/** The item of that id: the project itself or an item of its tree. */
	public BaseItem getItemByID(long id) {
		// A linear scan of the whole tree on each call.
		if (getId() == id) {
			return this;
		}
		for (BaseItem item : getChildItemByClass(BaseItem.class)) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/** A project put under another project (the single node of a view's virtual root) stays a root: its owner is kept. */
	@Override
	public void add(BaseItem item) {
		if (!(item instanceof Project)) {
			super.add(item);
			return;
		}
		// The owner is read before adding and put back after, so whatever super.add sets, the
		// added project keeps its own owner.
		IBaseItem owner = item.getOwner();
		super.add(item);
		item.setOwner(owner);
	}

	/** The item an id path ("1.5.9") leads to from the project. */
	public BaseItem getItemByIDPath(String idPath) {
		if (idPath == null || idPath.length() == 0) {
			return null;
		}
		String[] ids = idPath.split("\\.");
		BaseItem cur = this;
		int start = 0;
		// The leading id may be the project's own or left out: with project id 1, both 1.5.9 and
		// 5.9 lead to child 9 of child 5.
		if (String.valueOf(getId()).equals(ids[0])) {
			start = 1;
		}
		for (int i = start; i < ids.length; i++) {
			BaseItem next = null;
			for (BaseItem child : cur.getChildren()) {
				if (String.valueOf(child.getId()).equals(ids[i])) {
					next = child;
					break;
				}
			}
			// A step with no matching child ends the walk with null rather than a partial result.
			if (next == null) {
				return null;
			}
			cur = next;
		}
		return cur;
	}

	/** Takes over what a report of a virtual project needs from the project: settings, description and totals. */
	public void assignForReport(Project src) {
		setName(src.getName());
		setCode(src.getCode());
		// These fields now refer to the same objects as the source, so a change made through
		// either project shows in both.
		this.survey = src.survey;
		this.projectParam = src.getProjectParam();
		this.costQuota = src.costQuota;
		this.costQuotaName = src.costQuotaName;
		this.calcType = src.calcType;
		this.unitCost = src.unitCost;
		this.printAsLevel = src.printAsLevel;
		this.inAuditing = src.inAuditing;
		this.materialList = src.materialList;
		this.equipmentList = src.equipmentList;
		this.precisionRules = src.precisionRules;
		setTotal(src.getTotal());
		getResultValueSet().assign(src.getResultValueSet());
		setAudit(src.getAudit());
	}

	public String getMatePriceFixFileName() {
		return matePriceFixFileName;
	}

	/** Switches to another material discount file (下浮率文件) with its discount rates. */
	public void changeMatePriceFixFile(String fileName, List<MatePriceFix> matePriceFixs) {
		this.matePriceFixFileName = fileName;
		// When no PriceFixFile is set, one is created first, so the rates are never dropped.
		if (priceFixFile == null) {
			priceFixFile = new PriceFixFile();
		}
		priceFixFile.setMatePriceFixList(matePriceFixs);
	}

	public ActCodeMgr getActCodeMgr() {
		if (actCodeMgr == null) {
			actCodeMgr = new ActCodeMgr();
		}
		return actCodeMgr;
	}

	public QuotaAdjustNoCreator getQuotaAdjustNoCreator() {
		if (quotaAdjustNoCreator == null) {
			quotaAdjustNoCreator = new QuotaAdjustNoCreator();
		}
		return quotaAdjustNoCreator;
	}

	public MaterialGroupManager getMaterialGroupManager() {
		if (materialGroupManager == null) {
			materialGroupManager = new MaterialGroupManager();
		}
		return materialGroupManager;
	}

	public void removeAllBidChangeListener() {
		if (bidChangeListeners != null) {
			bidChangeListeners.clear();
		}
	}

	public void removeAllTotalChangeListener() {
		if (totalChangeListeners != null) {
			totalChangeListeners.clear();
		}
	}

	/** Sums the after-tax value of the employer-supplied materials (甲供材料费) into the result ATJGCL. */
	public double calcATJGTotal() {
		double total = 0;
		if (materialList != null) {
			for (BaseItem item : materialList.getChildren()) {
				if (item instanceof Material) {
					Material material = (Material) item;
					// Only employer-supplied materials count: the after-tax market price times the
					// total quantity.
					if (material.isJg()) {
						total += material.getaTMarketPrice() * material.getAllQty(0);
					}
				}
			}
		}
		// Rounding goes through the decimal text, so 1.005 gives 1.01 rather than the 1.00 that
		// the binary double would round to.
		total = new BigDecimal(String.valueOf(total)).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		getResultValueSet().setValue(ATJGCL, total);
		return total;
	}

	/**
	 * Gives each material the discount rate (下浮率) of its type from the project's discount file, times the
	 * adjustment base; semi-finished mixes (CB) only when asked.
	 */
	public void discountMatePrice(List<Material> materials, boolean changeBCPType, double adjustBase) {
		// Nothing changes without materials or a discount list.
		if (materials == null || priceFixFile == null || priceFixFile.getMatePriceFixList() == null) {
			return;
		}
		for (Material material : materials) {
			if (!changeBCPType && BCP_TYPE.equals(material.getRCJType())) {
				continue;
			}
			String type = material.getPriceFixByMateType();
			for (MatePriceFix fix : priceFixFile.getMatePriceFixList()) {
				// The first MatePriceFix whose name equals the material's type wins, e.g. a rate
				// of 5 with adjustBase 0.8 gives 4; a null type or no match leaves the material
				// unchanged.
				if (type != null && type.equals(fix.getName())) {
					material.setPriceFixType(fix.getName());
					material.setFixRate(fix.getFixRate() * adjustBase);
					break;
				}
			}
		}
	}
}
