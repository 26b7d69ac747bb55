/*
 * Holds the working state of one EQD import. This covers the current position in the project tree
 * from project down to material, the code transformer and its result, and import settings. It also
 * keeps collections that are filled as items are read. The add methods drop null or empty input,
 * and the getters hand back the live collections. Fall-effect quotas gathered during the import
 * are checked afterwards: their quantities are recalculated, and those with zero quantity and no
 * fall-effect link are either listed or deleted from their listing.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.FallEffectLink;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EQDHolder {
	/**
	 * Stays empty until setCosttabPath gets a path longer than two characters, and then holds its
	 * first two characters.
	 */
	private String costQuotaArea="";//表达式所在地区前缀
	/**
	 * Default used until setEquipPricePrecision is called.
	 */
	private int equipPricePrecision = -2;//设备价格精度
	private Project project;
	private SubProject subProject;
	private UnitProject unitProject;
	private SpecListing speclisting;
	private StepCost stepCost;
	private GrpListing grplisting;
	private Listing listing;
	private Quota quota;
	private Content content;
	private Material material;
	private TransformResult transformResult;
	private CodeTransformer codeTransformer;
	private String totalPriceBeforeImport;//导入前的工程总价
	private boolean specQuotaCostTab=false;//获得补充定额中的造价汇总文件路径
	private String rateType;//获得补充定额中费率
	private String exever;
	private String filever;
	private List<Quota> fallEffectQuotas = new ArrayList<Quota>();
	private List<Quota> fallEffectOptionsQuotas = new ArrayList<Quota>();
	/**
	 * The first model registered for a code is kept, because addSysEquipment ignores later ones.
	 */
	private Map<String, SysEquipmentInfo> sysEquipmentMap= CollectionUtil.createMap();//设备系数库 key是编码
	private Tuples<Quota, String> fallLinks = Tuples.create();
	private Map<String,Listing> uniqListMap = new HashMap<>();
	/**
	 * Each price is stored as its own Double at add time, so later changes to the material's
	 * market price do not show here.
	 */
	private Tuples<Material, Double> rgPriceTuples = Tuples.create();  //记录导入的人工材料价格数据
	private String buildDuration;
	private boolean applyDefPolicy; // 是否应用默认组合政策 true-应用 false-不应用 默认值false 
	/**
	 * Starts true, unlike applyDefPolicy, which starts false.
	 */
	private boolean forceAppPolicy=true;//强制加载组合政策文件
	private String costtabPath;//获得造价汇总文件名
	private boolean totalIncludeJG; //是否考虑甲供设备费
	private List<String> lstcontPolicy=new ArrayList<String>();
	private Map<String,Boolean> lockCulumnMap = new HashMap<String, Boolean>();//用于锁定数据页面列
	private boolean isImportDataAsAudit = false; //用于标识导入数据需要进行审计生成审计日志

	/**
	 * Recalculates each quantity as a side effect, then returns the zero-quantity quotas that have
	 * no fall-effect link; nothing is deleted, and a new list is built on each call.
	 */
	public List<Quota> getFallQuotasCanDel() {
		List<Quota> canDeleQuotas = new ArrayList<>();
		for(Quota quota:this.fallEffectQuotas){
			quota.recalcQty();
			FallEffectLink fallEffectLink = quota.getFallEffectLink();
			if(NumberUtil.doubleIsZero(quota.getQty( ))&& fallEffectLink==null){
				canDeleQuotas.add(quota);
			}
		}
		return canDeleQuotas;
	}

	/**
	 * 描述： 清洗掉数量为零、且未绑定连带的定额
	 */
	public void cleanQtyIsZeroQuots() {
		for(Quota quota:this.fallEffectQuotas) {
			quota.recalcQty();//重新计算工程量
			FallEffectLink fallEffectLink = quota.getFallEffectLink();
			if(NumberUtil.doubleIsZero(quota.getQty())&& fallEffectLink==null) {
				// The owner must be a Listing or the cast fails; the quota is removed from its
				// listing, and this method does not remove it from fallEffectQuotas.
				Listing listing = (Listing)quota.getOwner();
				listing.delete(quota);
			}
		}
	}
	public void addFallEffectQuota(Quota quota) {
		this.fallEffectQuotas.add(quota);
	}
	public void addFallEffectOptionsQuota(Quota quota) {
		this.fallEffectOptionsQuotas.add(quota);
	}
	/**
	 * Returns the live list, so callers' changes reach the holder.
	 */
	public List<Quota> getFallEffectOptionsQuotas() {
		return this.fallEffectOptionsQuotas;
	}
	public String getRateType() {
		return rateType;
	}
	public void setRateType(String rateType) {
		this.rateType = rateType;
	}
	public TransformResult getTransformResult() {
		return transformResult;
	}
	public String getExever() {
		return exever;
	}

	public void setExever(String exever) {
		this.exever = exever;
	}

	public String getFilever() {
		return filever;
	}

	public void setFilever(String filever) {
		this.filever = filever;
	}

	public void setTransformResult(TransformResult transformResult) {
		this.transformResult = transformResult;
	}

	public CodeTransformer getCodeTransformer() {
		return codeTransformer;
	}

	public void setCodeTransformer(CodeTransformer codeTransformer) {
		this.codeTransformer = codeTransformer;
	}

	public SubProject getSubProject() {
		return subProject;
	}

	public void setSubProject(SubProject subProject) {
		this.subProject = subProject;
	}

	public UnitProject getUnitProject() {
		return unitProject;
	}

	public void setUnitProject(UnitProject unitProject) {
		this.unitProject = unitProject;
	}

	public SpecListing getSpeclisting() {
		return speclisting;
	}

	public void setSpeclisting(SpecListing speclisting) {
		this.speclisting = speclisting;
	}

	public StepCost getStepCost() {
		return stepCost;
	}

	public void setStepCost(StepCost stepCost) {
		this.stepCost = stepCost;
	}

	public GrpListing getGrplisting() {
		return grplisting;
	}

	public void setGrplisting(GrpListing grplisting) {
		this.grplisting = grplisting;
	}

	public Listing getListing() {
		return listing;
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
	
	/**
	 * 描述： 缓存导入前的工程总价
	 */
	public void setTotalPriceBeforeImport(String totalPriceBeforeImport) {
		this.totalPriceBeforeImport = totalPriceBeforeImport;
	}

	public String getTotalPriceBeforeImport() {
		return totalPriceBeforeImport;
	}

	public void addSysEquipment(String code, SysEquipmentInfo model) {
		if(this.sysEquipmentMap.containsKey(code)){
			return;
		}
		this.sysEquipmentMap.put(code, model);
	}
	
	public Map<String, SysEquipmentInfo> getSysEquipmentMap() {
		return this.sysEquipmentMap;
	}
	
	public int getEquipPricePrecision() {
		return this.equipPricePrecision;
	}
	
	public void setEquipPricePrecision(int precision) {
		this.equipPricePrecision = precision;
	}
	
	/**
	 * 描述： 当前EQD版本是否厦门版
	 */
	public boolean isXMVer() {
		// filever must be set first or this throws NullPointerException; for example '1.02.1'
		// gives true and '1.01' gives false.
		return this.filever.startsWith("1.02");
	}
	
	/**
	 * 描述： 判断厦门是否是定额
	 */
	public boolean isXMCostQuota() {
		String str = "";
		// A null costtabPath gives false instead of an exception.
		if(this.costtabPath != null) {
			str = this.costtabPath;
		}
		return str.contains("厦门");
	}
	
	public void addFallLink(Quota quota, String fallLink) {
		if(fallLink == null) {
			return;
		}
		// Null links are skipped, so every stored pair carries a link string.
		this.fallLinks.add(quota, fallLink);
	}

	public Tuples<Quota, String> getFallLinks() {
		return this.fallLinks;
	}
	
	public void addUniqListing(String number, Listing listing) {
		if(StringUtil.isStringEmptyOrNull(number)||listing==null) {
			return;
		}
		// A later listing with the same number replaces the earlier one.
		this.uniqListMap.put(number, listing);
	}
	
	public Listing getUniqListing(String number) {
		return this.uniqListMap.get(number);
	}
	
	public void addRGMaterial(Material material) {
		// Only materials whose RCJ type is exactly 'R' are recorded; null materials and other
		// types are ignored.
		if(material == null || !"R".equals(material.getRCJType())) {
			return;
		}
		this.rgPriceTuples.add(material, material.getMarketPrice());
	}
	
	public Tuples<Material, Double> getRgPriceTuples() {
		return this.rgPriceTuples;
	}

	public void setBuildDuration(String buildDuration) {
		this.buildDuration = buildDuration;
	}
	
	public String getBuildDuration() {
		return this.buildDuration;
	}

	public boolean isApplyDefPolicy() {
		return applyDefPolicy;
	}

	public void setApplyDefPolicy(boolean applyDefPolicy) {
		this.applyDefPolicy = applyDefPolicy;
	}
	
	public String getCosttabPath() {
		return this.costtabPath;
	}

	public void setCosttabPath(String costtabPath) {
		// The path is trimmed first. For example, 'AB-cost.xml' has more than two characters, so
		// costQuotaArea becomes 'AB'. A path of two characters or fewer leaves the previous
		// costQuotaArea in place.
		this.costtabPath = StringUtil.getStringWetherNull(costtabPath).trim();
		if(this.costtabPath.length()>2)
			this.costQuotaArea = this.costtabPath.substring(0,2);                          //获得表达式所在地区前缀
	}

	public boolean isTotalIncludeJG() {
		return totalIncludeJG;
	}

	public void setTotalIncludeJG(boolean totalIncludeJG) {
		this.totalIncludeJG = totalIncludeJG;
	}

	public List<String> getLstcontPolicy() {
		return lstcontPolicy;
	}

	public void setLstcontPolicy(List<String> lstcontPolicy) {
		// Replaces the list reference itself, so later getLstcontPolicy calls return the caller's
		// list.
		this.lstcontPolicy = lstcontPolicy;
	}

	public void addLockCulumnItem(String method, Boolean value) {
		if(StringUtil.isStringEmptyOrNull(method)||value==null) {
			return;
		}
		// Empty keys and null values are ignored; a later value for the same key overwrites the
		// earlier one.
		this.lockCulumnMap.put(method, value);
	}
	
	public Map<String,Boolean> getLockCulumnMap(){
		return this.lockCulumnMap;
	}

	public boolean isSpecQuotaCostTab() {
		return specQuotaCostTab;
	}

	public void setSpecQuotaCostTab(boolean specQuotaCostTab) {
		this.specQuotaCostTab = specQuotaCostTab;
	}

	public String getCostQuotaArea() {
		return costQuotaArea;
	}

	public boolean isImportDataAsAudit() {
		return isImportDataAsAudit;
	}

	public void setImportDataAsAudit(boolean isImportDataAsAudit) {
		this.isImportDataAsAudit = isImportDataAsAudit;
	}

	/** 
	 * 描述： 创建审计对象
	 */
	public IAudit createAudit(Class<? extends BaseItem> clazz) {
		// Delegates to the CostAuditManager singleton; the holder keeps no reference to the
		// created audit.
		return CostAuditManager.getInstance().createAudit(clazz);
	}

	public boolean isForceAppPolicy() {
		return forceAppPolicy;
	} 

	public void setForceAppPolicy(boolean forceAppPolicy) {
		this.forceAppPolicy = forceAppPolicy;
	}
	
}
