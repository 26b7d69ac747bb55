/*
 * Represents one resource entry of a project material list. Its three prices (market, before tax,
 * after tax) are set together by calcMarketPrice, updateMarketPrice_BT_AT and
 * synDefBATMarketPrice, and calcZZSRate derives the VAT rate from them. Quantities live in five
 * MaterialUsage buckets keyed by item id: direct, mix, machine, hand-added and component.
 * addDirectQty feeds the direct bucket, clearQty resets all five, the quantity getters combine and
 * round them, and the total prices multiply one of the prices by getAllQty. Flags, apply ranges
 * and observers are duplicate-free lists created on first use.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;

import java.util.ArrayList;
import java.util.List;

/** A labour, material, machine or equipment entry of a project's material list, with its prices and used quantities. */
public class Material extends CostItem {

	/**
	 * Used in two ways: the quantity getters pass it as it is, while calcMarketPrice passes its
	 * negation, 4.
	 */
	public static final int DISPLAY_DEC = -4;

	/**
	 * The flag whose presence isPriceModified tests.
	 */
	public static final String FLAG_PRICE_MODIFIED = "MPMODIFIED";

	/**
	 * Resource kind; "R" together with the unit "元" marks a labour-money entry in
	 * isQuotaRGFMaterial.
	 */
	private String RCJType;

	private String mateCode;

	private String subCode;

	private String calcUnit;

	private String mspec;

	/**
	 * The price used by getTotalPrice; updateMarketPrice_BT_AT and synDefBATMarketPrice set it
	 * equal to the before-tax price.
	 */
	private double marketPrice;

	/**
	 * Also read and written through getAfterTaxPrice and setAfterTaxPrice; getSHTotalPrice
	 * multiplies by it.
	 */
	private double aTMarketPrice;

	/**
	 * Also read and written as the before-tax price. calcZZSRate divides by it when it is not
	 * zero, and getSQTotalPrice multiplies by it.
	 */
	private double bTMarketPrice;

	/**
	 * VAT rate in percent as calcZZSRate derives it; synDefBATMarketPrice sets it to 0.
	 */
	private double zzsRate;

	private double standardPrice;

	private double ctrlPrice;

	private double fjCtrlPrice;

	private double fxCoef;

	private boolean mainMate;

	/**
	 * Defaults to PARTY_B; setMateProvName may change it.
	 */
	private MateProvider mateProv = MateProvider.PARTY_B;

	/**
	 * The text as given to setMateProvName; while it is null, getMateProvName shows the provider's
	 * own name.
	 */
	private String mateProvName;

	private MateSource mateSrc = MateSource.ProjectMate;

	private String type;

	private String cType;

	private String monCode;

	private String monName;

	private double monPrice;

	private String source;

	private String priceSource;

	private double fixRate;

	private String priceFixType;

	private double jgWasteRate;

	private boolean notCalcJGWaste;

	private boolean zd;

	private String qcl;

	private String supplyTime;

	private String arrivePlace;

	private String mateTag;

	/**
	 * Shared by both the xmCompareType and the compareType accessors.
	 */
	private String xmCompareType;

	private Brand brand;

	private int createIndex;

	/**
	 * Kept free of duplicates by directAddMateFlag, which also recreates it if null.
	 */
	private List<String> mateFlags = new ArrayList<String>();

	private List<String> applyRanges = new ArrayList<String>();

	private double comparePrice;

	private double xmComparePrice;

	private double basePrice;

	private String marketPriceInfo;

	private boolean equipAddTotal = true;

	/**
	 * Getters recreate a null bucket and qtyOf reads a null one as 0, so a bucket set to null
	 * through setJxUsage does not break the sums.
	 */
	private MaterialUsage directUsage = new MaterialUsage();

	private MaterialUsage bcpUsage = new MaterialUsage();

	private MaterialUsage jxUsage = new MaterialUsage();

	private MaterialUsage sptUsage = new MaterialUsage();

	private MaterialUsage gjUsage = new MaterialUsage();

	private List<IMessage> observerList = new ArrayList<IMessage>();

	public String getRCJType() {
		return RCJType;
	}

	public void setRCJType(String rCJType) {
		RCJType = rCJType;
	}

	public String getMateCode() {
		return mateCode;
	}

	public void setMateCode(String mateCode) {
		this.mateCode = mateCode;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}

	public String getMspec() {
		return mspec;
	}

	public void setMspec(String mspec) {
		this.mspec = mspec;
	}

	@Override
	public String getDispCode() {
		String code = getCode();
		// Without a sub-code, or without a code, the code is shown alone. Otherwise code "0401"
		// and sub-code "2" show as "0401_2", the form ContentMemento splits again.
		if (subCode == null || subCode.length() == 0 || code == null) {
			return code;
		}
		return code + "_" + subCode;
	}

	public String getMSpecReportTagName() {
		String name = getName() == null ? "" : getName();
		// A null name counts as empty; the spec follows after one space only when it is present.
		if (mspec == null || mspec.length() == 0) {
			return name;
		}
		return name + " " + mspec;
	}

	public String getReportTagName() {
		String name = getName() == null ? "" : getName();
		// The tag is added in parentheses only when it is not empty.
		if (mateTag == null || mateTag.length() == 0) {
			return name;
		}
		return name + "(" + mateTag + ")";
	}

	public String getTagName() {
		return getName();
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public void setMarketPrice(Double marketPrice) {
		// A null price is stored as 0; the other Double setters below follow the same rule.
		setMarketPrice(marketPrice == null ? 0 : marketPrice.doubleValue());
	}

	public double getaTMarketPrice() {
		return aTMarketPrice;
	}

	public void setaTMarketPrice(double aTMarketPrice) {
		this.aTMarketPrice = aTMarketPrice;
	}

	public void setaTMarketPrice(Double aTMarketPrice) {
		setaTMarketPrice(aTMarketPrice == null ? 0 : aTMarketPrice.doubleValue());
	}

	public double getbTMarketPrice() {
		return bTMarketPrice;
	}

	public void setbTMarketPrice(double bTMarketPrice) {
		this.bTMarketPrice = bTMarketPrice;
	}

	public void setbTMarketPrice(Double bTMarketPrice) {
		setbTMarketPrice(bTMarketPrice == null ? 0 : bTMarketPrice.doubleValue());
	}

	public double getAfterTaxPrice() {
		return aTMarketPrice;
	}

	public void setAfterTaxPrice(double afterTaxPrice) {
		this.aTMarketPrice = afterTaxPrice;
	}

	public double getBeforeTaxPrice() {
		return bTMarketPrice;
	}

	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.bTMarketPrice = beforeTaxPrice;
	}

	public double getZzsRate() {
		return zzsRate;
	}

	public void setZzsRate(double zzsRate) {
		this.zzsRate = zzsRate;
	}

	public void setZzsRate(Double zzsRate) {
		setZzsRate(zzsRate == null ? 0 : zzsRate.doubleValue());
	}

	/** The VAT rate (percent) implied by the after-tax price over the price without tax. */
	public void calcZZSRate() {
		// The before-tax price is the base, falling back to the market price when it is 0; with
		// both at 0 the rate is 0. After-tax 113 over a base of 100 gives (1.13 - 1) × 100 = 13.
		double base = bTMarketPrice != 0 ? bTMarketPrice : marketPrice;
		if (base == 0) {
			zzsRate = 0;
			return;
		}
		zzsRate = FuncMath.roundFloatTo((aTMarketPrice / base - 1) * 100, 2);
	}

	/** A mix (配合比) takes its prices from its parts: the sum of each part's quantity times its prices. */
	public void calcMarketPrice() {
		List<Content> contents = getChildrenByClass(Content.class);
		// Without Content children the prices stay as they are.
		if (contents.isEmpty()) {
			return;
		}
		double price = 0;
		double atPrice = 0;
		double btPrice = 0;
		for (Content content : contents) {
			Material part = content.getMaterial();
			// A content without a material adds nothing.
			if (part == null) {
				continue;
			}
			double qty = content.getQty();
			// 0.5 of a part at 200 plus 1.2 of a part at 50 gives 160. Each of the three prices is
			// summed the same way from the parts' matching prices.
			price += qty * part.getMarketPrice();
			atPrice += qty * part.getaTMarketPrice();
			btPrice += qty * part.getbTMarketPrice();
		}
		// zzsRate is left as it was here; only calcZZSRate recomputes it.
		marketPrice = FuncMath.roundFloatTo(price, -DISPLAY_DEC);
		aTMarketPrice = FuncMath.roundFloatTo(atPrice, -DISPLAY_DEC);
		bTMarketPrice = FuncMath.roundFloatTo(btPrice, -DISPLAY_DEC);
	}

	/** Sets the price without tax (which is the market price) and the price with tax, and the VAT rate between them. */
	public void updateMarketPrice_BT_AT(double btPrice, double atPrice) {
		// The market price follows the before-tax price, so calcZZSRate then uses btPrice as the
		// base unless it is 0.
		marketPrice = btPrice;
		bTMarketPrice = btPrice;
		aTMarketPrice = atPrice;
		calcZZSRate();
	}

	/** Sets the prices with and without tax both to the market price (no VAT). */
	public void synDefBATMarketPrice(double price) {
		marketPrice = price;
		bTMarketPrice = price;
		aTMarketPrice = price;
		zzsRate = 0;
	}

	public double getComparePrice() {
		return comparePrice;
	}

	public void setComparePrice(double comparePrice) {
		this.comparePrice = comparePrice;
	}

	/** The library (base) price. */
	public double getBasePrice() {
		return basePrice;
	}

	public void setBasePrice(double basePrice) {
		this.basePrice = basePrice;
	}

	public String getMarketPriceInfo() {
		return marketPriceInfo;
	}

	public void setMarketPriceInfo(String marketPriceInfo) {
		this.marketPriceInfo = marketPriceInfo;
	}

	/** Whether the material as equipment counts in the totals. */
	public boolean isEquipAddTotal() {
		return equipAddTotal;
	}

	public void setEquipAddTotal(boolean equipAddTotal) {
		this.equipAddTotal = equipAddTotal;
	}

	/** The price-file ranges (unit projects by their price id path) the material's price applies to. */
	public List<String> getApplyRanges() {
		// Created on first use and kept afterwards; addApplyRange relies on this call before
		// adding to the field.
		if (applyRanges == null) {
			applyRanges = new ArrayList<String>();
		}
		return applyRanges;
	}

	public void addApplyRange(String range) {
		// Null ranges and ranges already present are ignored.
		if (range != null && !getApplyRanges().contains(range)) {
			applyRanges.add(range);
		}
	}

	public double getStandardPrice() {
		return standardPrice;
	}

	public void setStandardPrice(double standardPrice) {
		this.standardPrice = standardPrice;
	}

	public void setStandardPrice(Double standardPrice) {
		setStandardPrice(standardPrice == null ? 0 : standardPrice.doubleValue());
	}

	public double getCtrlPrice() {
		return ctrlPrice;
	}

	public void setCtrlPrice(double ctrlPrice) {
		this.ctrlPrice = ctrlPrice;
	}

	public double getFjCtrlPrice() {
		return fjCtrlPrice;
	}

	public void setFjCtrlPrice(double fjCtrlPrice) {
		this.fjCtrlPrice = fjCtrlPrice;
	}

	public void setFjCtrlPrice(Double fjCtrlPrice) {
		setFjCtrlPrice(fjCtrlPrice == null ? 0 : fjCtrlPrice.doubleValue());
	}

	public double getFxCoef() {
		return fxCoef;
	}

	public void setFxCoef(double fxCoef) {
		this.fxCoef = fxCoef;
	}

	public void setFxCoef(Double fxCoef) {
		setFxCoef(fxCoef == null ? 0 : fxCoef.doubleValue());
	}

	public void setFxCoef(String fxCoef) {
		double value = 0;
		if (fxCoef != null) {
			// The plus-minus and percent signs are stripped, so "±5%" gives 5.0. Null, blank or
			// unparseable text gives 0.
			String text = fxCoef.replace("±", "").replace("%", "").trim();
			if (text.length() > 0) {
				try {
					value = Double.parseDouble(text);
				} catch (NumberFormatException e) {
					value = 0;
				}
			}
		}
		setFxCoef(value);
	}

	public boolean isMainMate() {
		return mainMate;
	}

	public void setMainMate(boolean mainMate) {
		this.mainMate = mainMate;
	}

	public void setMainMate(Boolean mainMate) {
		setMainMate(mainMate != null && mainMate.booleanValue());
	}

	public MateProvider getMateProv() {
		return mateProv;
	}

	public void setMateProv(MateProvider mateProv) {
		this.mateProv = mateProv;
	}

	/** Supplied by the owner (甲供). */
	public boolean isJg() {
		return mateProv == MateProvider.PARTY_A;
	}

	public String getMateProvName() {
		if (mateProvName == null && mateProv != null) {
			return mateProv.getName();
		}
		return mateProvName;
	}

	public void setMateProvName(String mateProvName) {
		this.mateProvName = mateProvName;
		// Matches either the full name or the letter. Text that matches no provider keeps the
		// previous provider, while the text itself is still stored and shown by getMateProvName.
		for (MateProvider provider : MateProvider.values()) {
			if (provider.getName().equals(mateProvName) || provider.getSimpleName().equals(mateProvName)) {
				this.mateProv = provider;
			}
		}
	}

	public MateSource getMateSrc() {
		return mateSrc;
	}

	public void setMateSrc(MateSource mateSrc) {
		this.mateSrc = mateSrc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCType() {
		return cType;
	}

	public void setCType(String cType) {
		this.cType = cType;
	}

	public String getMonCode() {
		return monCode;
	}

	public void setMonCode(String monCode) {
		this.monCode = monCode;
	}

	public String getMonName() {
		return monName == null ? "" : monName;
	}

	public void setMonName(String monName) {
		this.monName = monName;
	}

	public double getMonPrice() {
		return monPrice;
	}

	public void setMonPrice(double monPrice) {
		this.monPrice = monPrice;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPriceSource() {
		return priceSource;
	}

	public void setPriceSource(String priceSource) {
		this.priceSource = priceSource;
	}

	public double getFixRate() {
		return fixRate;
	}

	public void setFixRate(double fixRate) {
		this.fixRate = fixRate;
	}

	public String getPriceFixType() {
		return priceFixType;
	}

	public void setPriceFixType(String priceFixType) {
		this.priceFixType = priceFixType;
	}

	/** The price-limit type the material falls under, or its own type when none was chosen. */
	public String getPriceFixByMateType() {
		// An empty priceFixType counts as not chosen, and a null type gives an empty string.
		if (priceFixType != null && priceFixType.length() > 0) {
			return priceFixType;
		}
		return type == null ? "" : type;
	}

	public double getJgWasteRate() {
		return jgWasteRate;
	}

	public void setJgWasteRate(double jgWasteRate) {
		this.jgWasteRate = jgWasteRate;
	}

	public boolean isNotCalcJGWaste() {
		return notCalcJGWaste;
	}

	public void setNotCalcJGWaste(boolean notCalcJGWaste) {
		this.notCalcJGWaste = notCalcJGWaste;
	}

	/** A provisional (暂定) material. */
	public boolean isZDItem() {
		return zd;
	}

	public void setZD(boolean zd) {
		this.zd = zd;
	}

	public String getQcl() {
		return qcl;
	}

	public void setQcl(String qcl) {
		this.qcl = qcl;
	}

	public String getSupplyTime() {
		return supplyTime;
	}

	public void setSupplyTime(String supplyTime) {
		this.supplyTime = supplyTime;
	}

	public String getArrivePlace() {
		return arrivePlace;
	}

	public void setArrivePlace(String arrivePlace) {
		this.arrivePlace = arrivePlace;
	}

	public String getMateTag() {
		return mateTag;
	}

	public void setMateTag(String mateTag) {
		this.mateTag = mateTag;
	}

	public String getXmCompareType() {
		return xmCompareType;
	}

	public void setXmCompareType(String xmCompareType) {
		this.xmCompareType = xmCompareType;
	}

	/** The price-difference category (价差类别) of the material; the same as its compare type. */
	public String getCompareType() {
		return xmCompareType;
	}

	public void setCompareType(String compareType) {
		this.xmCompareType = compareType;
	}

	public double getXmComparePrice() {
		return xmComparePrice;
	}

	public void setXmComparePrice(double xmComparePrice) {
		this.xmComparePrice = xmComparePrice;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public int getCreateIndex() {
		return createIndex;
	}

	public void setCreateIndex(int createIndex) {
		this.createIndex = createIndex;
	}

	public List<String> getMateFlags() {
		return mateFlags;
	}

	/** Adds a flag; the price-modified flag also marks the material as changed by the user. */
	public void addMateFlag(String flag) {
		// Every flag, not only the price-modified one, is followed by setCalced(false);
		// directAddMateFlag adds a flag without that call.
		directAddMateFlag(flag);
		setCalced(false);
	}

	public void directAddMateFlag(String flag) {
		// Adding the same flag twice leaves one copy.
		if (mateFlags == null) {
			mateFlags = new ArrayList<String>();
		}
		if (!mateFlags.contains(flag)) {
			mateFlags.add(flag);
		}
	}

	public void removeMateFlag(String flag) {
		if (mateFlags != null) {
			mateFlags.remove(flag);
		}
	}

	public boolean isMateContainFlag(String flag) {
		return mateFlags != null && mateFlags.contains(flag);
	}

	public boolean isPriceModified() {
		return isMateContainFlag(FLAG_PRICE_MODIFIED);
	}

	/** A labour entry counted in money (人工费, unit 元) rather than in work days. */
	public boolean isQuotaRGFMaterial() {
		// Both checks are exact string matches, so a null type or unit gives false.
		return "R".equals(RCJType) && "元".equals(calcUnit);
	}

	/** What a labour-money entry shows in its price columns: its fixed unit price of 1 元. */
	public String getQuotaRGFMatePriceStr() {
		// Other entries show the market price as Java prints a double, for example "12.5".
		return isQuotaRGFMaterial() ? "1" : String.valueOf(marketPrice);
	}

	public MaterialAudit getMaterialAudit() {
		return getAudit() instanceof MaterialAudit ? (MaterialAudit) getAudit() : null;
	}

	public List<IMessage> getObserverList() {
		if (observerList == null) {
			observerList = new ArrayList<IMessage>();
		}
		return observerList;
	}

	public void addObserver(IMessage observer) {
		// An observer already in the list is not added again, and the list is created on first
		// use.
		if (!getObserverList().contains(observer)) {
			observerList.add(observer);
		}
	}

	public void removeObserver(IMessage observer) {
		getObserverList().remove(observer);
	}

	public void add(Content content) {
		super.add(content);
	}

	public boolean hasContent() {
		return !getChildrenByClass(Content.class).isEmpty();
	}

	public boolean hasQuota() {
		return !getQuotaChildren().isEmpty();
	}

	/** The component quotas (构件) under a component material. */
	public List<BaseItem> getQuotaChildren() {
		List<BaseItem> result = new ArrayList<BaseItem>();
		// Keeps only Quota children, in the order getChildren gives them.
		for (BaseItem item : getChildren()) {
			if (item instanceof Quota) {
				result.add(item);
			}
		}
		return result;
	}

	public MaterialUsage getDirectUsage() {
		if (directUsage == null) {
			directUsage = new MaterialUsage();
		}
		return directUsage;
	}

	public MaterialUsage getBcpUsage() {
		if (bcpUsage == null) {
			bcpUsage = new MaterialUsage();
		}
		return bcpUsage;
	}

	public MaterialUsage getJxUsage() {
		if (jxUsage == null) {
			jxUsage = new MaterialUsage();
		}
		return jxUsage;
	}

	public void setJxUsage(MaterialUsage jxUsage) {
		this.jxUsage = jxUsage;
	}

	public MaterialUsage getSptUsage() {
		if (sptUsage == null) {
			sptUsage = new MaterialUsage();
		}
		return sptUsage;
	}

	public MaterialUsage getGjUsage() {
		if (gjUsage == null) {
			gjUsage = new MaterialUsage();
		}
		return gjUsage;
	}

	public void iniGJUsage() {
		// Same lazy creation as getGjUsage, without returning the bucket.
		if (gjUsage == null) {
			gjUsage = new MaterialUsage();
		}
	}

	public void clearQty() {
		// Each bucket gets a fresh MaterialUsage, so every quantity reads 0 afterwards; prices and
		// flags are untouched.
		directUsage = new MaterialUsage();
		bcpUsage = new MaterialUsage();
		jxUsage = new MaterialUsage();
		sptUsage = new MaterialUsage();
		gjUsage = new MaterialUsage();
	}

	public void addDirectQty(String idPath, double qty) {
		getDirectUsage().addQty(idPath, qty);
	}

	/**
	 * A missing bucket reads as 0, so the sums below never fail on null.
	 */
	private static double qtyOf(MaterialUsage usage, long id) {
		return usage == null ? 0 : usage.getQty(id);
	}

	/** Quantity used directly by quotas at or under the item with this id (0: the whole project). */
	public double getQty(long id) {
		return FuncMath.roundFloatTo(qtyOf(directUsage, id), DISPLAY_DEC);
	}

	public double getQtyNoDec(Long id) {
		// The direct quantity without rounding; a null id is read as 0.
		return qtyOf(directUsage, id == null ? 0 : id.longValue());
	}

	/** Quantity used inside semi-finished mixes. */
	public double getBcpQty(long id) {
		return FuncMath.roundFloatTo(qtyOf(bcpUsage, id), DISPLAY_DEC);
	}

	/** Quantity used by machines (fuel, operators). */
	public double getJXQty(long id) {
		return FuncMath.roundFloatTo(qtyOf(jxUsage, id), DISPLAY_DEC);
	}

	/** Quantity added by hand on top of the calculated one. */
	public double getSptQty(long id) {
		return FuncMath.roundFloatTo(qtyOf(sptUsage, id), DISPLAY_DEC);
	}

	/** Quantity used by components (构件). */
	public double getGJQty(long id) {
		return FuncMath.roundFloatTo(qtyOf(gjUsage, id), DISPLAY_DEC);
	}

	/** Quantity consumed: direct, in mixes and by machines. */
	public double getSumQty(long id) {
		// Direct 2, mix 0.5 and machine 0.25 give 2.75; hand-added and component quantities are
		// left out.
		return FuncMath.roundFloatTo(qtyOf(directUsage, id) + qtyOf(bcpUsage, id) + qtyOf(jxUsage, id), DISPLAY_DEC);
	}

	/** All quantity of the material: consumed plus used by components. */
	public double getAllQty(long id) {
		// The hand-added bucket is still left out.
		return FuncMath.roundFloatTo(qtyOf(directUsage, id) + qtyOf(bcpUsage, id) + qtyOf(jxUsage, id)
				+ qtyOf(gjUsage, id), DISPLAY_DEC);
	}

	public double getTotalPrice(long id) {
		// A market price of 12.5 times an all-quantity of 3.2 gives 40, rounded by FuncMath with
		// 2.
		return FuncMath.roundFloatTo(marketPrice * getAllQty(id), 2);
	}

	public double getSQTotalPrice(long id) {
		// Same as getTotalPrice but with the before-tax price.
		return FuncMath.roundFloatTo(bTMarketPrice * getAllQty(id), 2);
	}

	public double getSHTotalPrice(long id) {
		// Same as getTotalPrice but with the after-tax price.
		return FuncMath.roundFloatTo(aTMarketPrice * getAllQty(id), 2);
	}
}
