/*
 * Holds the options and per-run state that the conversion code reads while importing or exporting:
 * boolean switches with fixed defaults, text fields, the bid-listing and version types, and lookup
 * tables filled during a run. TbUtil.importTBFile copies the project's cost quota name into it
 * before importing. TBSubProjectConverter reads auditImport for every sub-project it reads. A few
 * setters return the config for chaining and the rest return nothing. setBidListingType also
 * rewrites the export-listing flag, and getFYXMCode advances a counter on every call, so call
 * order matters.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.cost.business.listing.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 转换配置
 */
public class ConvertConfig {

    /**
     * Each constant carries a display name returned by getName.
     */
    public static enum BidListType{
        INVITEBIDLIST_TYPE("招标清单"),
        CTRLLIST_TYPE("招标控制价"),
        BIDLIST_TYPE("投标报价");

        private String name;
        private BidListType(String name){
            this.name = name;
        }
        public String getName() {
            return name;
        }

    };

    /**
     * 版本类型
     */
    public static enum TB_TYPE {
        /**
         * TB_OLD has a null listing rule and version, so callers of getListingRule or getVer must
         * handle null.
         */
        TB_OLD(null, null, "适用08清单规费"),
        TB_V1_0("2013", "1.0", "适用2016年5月版招标范本"),
        TB_V1_1("2013", "1.1", "适用2016年7月版招标范本");

        private String listingRule;
        private String ver;// 版本号
        private String caption;

        TB_TYPE(String listingRule, String ver, String caption) {
            this.listingRule = listingRule;
            this.ver = ver;
            this.caption = caption;
        }


        public String getListingRule() {
            return listingRule;
        }

        public String getVer() {
            return ver;
        }

        public String getCaption() {
            return caption;
        }
        /**
         * Linear search by exact caption match. For example, "适用2016年5月版招标范本" returns TB_V1_0. The
         * caption is the receiver of equals, so a null caption throws NullPointerException instead
         * of reaching the default.
         */
        public static TB_TYPE getTypeByCaption(String caption) {
        	for(TB_TYPE it:TB_TYPE.values()) {
        		if (caption.equals(it.getCaption())) {
            		return it;
            	}
        	}
            //默认为2016年7月版招标范本
            return TB_V1_1;
        }
    }


    /**
     * The boolean fields below have the defaults shown; unset primitives default to false.
     */
    private boolean exportJGEquip = true;

    private boolean autoSetSubCode = true;
    private boolean importCtrlPrice = true;//是否导入控制价

    private boolean autoQuotaApply = true;//是否自动设置定额子目的引用定额
    private boolean exportQuota = true;//是否导出定额

    private boolean auotoConcreteAdj = false;
    private boolean exportCtrlPrice = false;//是否导出控制价
    private boolean haveSetPrjCondSet = false;//是否  项目已设置了条件系数
    private boolean autoSetQuota_17 = false;
    private boolean autoSetQuota = false;
    private boolean autoSetQuota_OLD = false;

    private String specialQDBName = "";//默认为空

    private boolean exportMateNameWithTag = false;

    /**
     * Replaced by the project's cost quota name in TbUtil.importTBFile before each import.
     */
    private String costQuotaName = "";//设置取费方式
    private boolean auotoSave = false;
    private Object externalInfo;//导入文件的外部信息
    private XML_TYPE xmlType; //导入xml文件的类型

    /**
     * No default; it stays null until setTbType is called.
     */
    private TB_TYPE tbType;

    /**
     * Starts as an empty list. setUnitTypes stores the given list reference, so later changes by
     * the caller show through.
     */
    private List<String> unitTypes = new ArrayList<>();
    private boolean exportJGMate;
    /**
     * When true, TBSubProjectConverter adds each imported sub-project's audit values into the
     * project's audit values.
     */
    private boolean auditImport = false;
    private boolean applyQuota = true;
    private boolean readInfoOnly = false; //信息预览读取
    private boolean supportZZXml = false;

    private boolean exportSBF = false;

    private String bzlb;//清单导出类别

    private BidListType bidListingType;


    private String bzr;//编制人
    private String fhr;//复核人

    private String exptZylb;//导出文件，项目的专业类别

    private boolean gdMateProv = false;
    private boolean exportNameWithTag = false;//选择是否导出工料机名称时候带上标签

    private boolean exportStandarFeeName = true;

    private boolean exportUndesignFee =false; //是否导出未设置项目费用描述,缺省不导出

    private boolean exportZYQty = false;

    private boolean exportZYPrice = true;//缺省导出专业单价文件

    private boolean isPrintTB = false;//是否是打印

    private boolean withQuotaCode= true;

    private boolean exportFBJ=false;

    /**
     * Starts true, but setBidListingType overwrites it.
     */
    private boolean isExportListing=true;//是否导出清单文件

    private String lastTZSY="";

    /**
     * Counter behind getFYXMCode. It starts at 0, so the first call returns 1.
     */
    private int FYXMCode;

    private String tz_SoftwareVer;
    private String tz_CurUserID;
    private String tz_ttlInfo;

    /**
     * Only true is ever stored, by readSpecCondSet; an absent key means not yet read.
     */
    private Map<Long, Boolean> readSpecCondSetMap = new HashMap<>();//记录已读取条件系数集的专业

    private String zkzfUnit;

    private boolean isSListingCalcType;


    public String getZkzfUnit() {
        return zkzfUnit;
    }

    public void setZkzfUnit(String zkzfUnit) {
        this.zkzfUnit = zkzfUnit;
    }

    /**
     * Repeat calls for the same id just store true again.
     */
    public void readSpecCondSet(Long specID){
        readSpecCondSetMap.put(specID, true);
    }
    public boolean hasReadSpecCondSet(Long specID){
        // The containsKey check makes unseen ids return false instead of unboxing a null.
        if( ! readSpecCondSetMap.containsKey(specID)) return false;
        return readSpecCondSetMap.get(specID);
    }

    /**
     * A later readContent with the same code replaces the earlier Content.
     */
    private Map<String, Content> code2ContentMap = new HashMap<>();
    public void readContent(String code, Content content){
        code2ContentMap.put(code, content);
    }
    /**
     * Returns null when the code was never recorded.
     */
    public Content getContentByCode(String code){
        if(code2ContentMap.containsKey(code))
            return code2ContentMap.get(code);
        return null;
    }

    public String getTz_SoftwareVer() {
        return tz_SoftwareVer;
    }
    public void setTz_SoftwareVer(String tz_SoftwareVer) {
        this.tz_SoftwareVer = tz_SoftwareVer;
    }
    public String getTz_CurUserID() {
        return tz_CurUserID;
    }
    public void setTz_CurUserID(String tz_CurUserID) {
        this.tz_CurUserID = tz_CurUserID;
    }
    public String getTz_ttlInfo() {
        return tz_ttlInfo;
    }
    public void setTz_ttlInfo(String tz_ttlInfo) {
        this.tz_ttlInfo = tz_ttlInfo;
    }

    public Object getExternalInfo() {
        return externalInfo;
    }
    public void setExternalInfo(Object externalInfo) {
        this.externalInfo = externalInfo;
    }
    public void setAuotoSave(boolean auotoSave) {
        this.auotoSave = auotoSave;
    }

    public XML_TYPE getXmlType() {
        return xmlType;
    }
    public void setXmlType(XML_TYPE xmlType) {
        this.xmlType = xmlType;
    }

    public boolean isAutoSetSubCode() {
        return autoSetSubCode;
    }

    public boolean isImportCtrlPrice() {
        return importCtrlPrice;
    }
    public void setImportCtrlPrice(boolean importCtrlPrice) {
        this.importCtrlPrice = importCtrlPrice;
    }
    public boolean isExportQuota() {
        return exportQuota;
    }
    /**
     * Like setAutoSetSubCode, setExportJGEquip and setExportUndesignFee, this returns the config
     * so calls can be chained.
     */
    public ConvertConfig setExportQuota(boolean exportQuota) {
        this.exportQuota = exportQuota;
        return this;
    }

    public ConvertConfig setAutoSetSubCode(boolean autoSetSubCode) {
        this.autoSetSubCode = autoSetSubCode;
        return this;
    }
    public boolean isAutoQuotaApply() {
        return autoQuotaApply;
    }
    public void setAutoQuotaApply(boolean autoQuotaApply) {
        this.autoQuotaApply = autoQuotaApply;
    }

    public String getSpecialQDBName() {
        return specialQDBName;
    }
    public void setSpecialQDBName(String specialQDBName) {
        this.specialQDBName = specialQDBName;
    }

    public boolean isAuotoConcreteAdj() {
        return auotoConcreteAdj;
    }
    public void setAuotoConcreteAdj(boolean auotoConcreteAdj) {
        this.auotoConcreteAdj = auotoConcreteAdj;
    }

    public boolean isExportJGEquip() {
        return exportJGEquip;
    }

    public ConvertConfig setExportJGEquip(boolean exportJGEquip) {
        this.exportJGEquip = exportJGEquip;
        return this;
    }

    public boolean isExportMateNameWithTag() {
        return exportMateNameWithTag;
    }
    public void setExportMateNameWithTag(boolean exportMateNameWithTag) {
        this.exportMateNameWithTag = exportMateNameWithTag;
    }
    public boolean isExportCtrlPrice() {
        return exportCtrlPrice;
    }
    public void setExportCtrlPrice(boolean exportCtrlPrice) {
        this.exportCtrlPrice = exportCtrlPrice;
    }
    public String getCostQuotaName() {
        return costQuotaName;
    }
    public void setCostQuotaName(String costQuotaName) {
        this.costQuotaName = costQuotaName;
    }

    public List<String> getUnitTypes() {
        return unitTypes;
    }
    public void setUnitTypes(List<String> unitTypes) {
        this.unitTypes = unitTypes;
    }
    public boolean isHaveSetPrjCondSet() {
        return haveSetPrjCondSet;
    }
    public void setHaveSetPrjCondSet(boolean haveSetPrjCondSet) {
        this.haveSetPrjCondSet = haveSetPrjCondSet;
    }

    public void setExportJGMate(boolean exportJGMate) {
        this.exportJGMate = exportJGMate;
    }

    public boolean isExportJGMate() {
        return exportJGMate;
    }

    public boolean isAuditImport() {
        return auditImport;
    }

    public void setAuditImport(boolean auditImport) {
        this.auditImport = auditImport;
    }

    public boolean isApplyQuota() {
        return applyQuota;
    }

    public void setApplyQuota(boolean applyQuota) {
        this.applyQuota = applyQuota;
    }

    public boolean isReadInfoOnly() {
        return readInfoOnly;
    }

    public void setReadInfoOnly(boolean readInfoOnly) { this.readInfoOnly = readInfoOnly;}

    public boolean isSupportZZXml() {
        return supportZZXml;
    }

    public void setSupportZZXml(boolean supportZZXml) {
        this.supportZZXml = supportZZXml;
    }

    public boolean isExportSBF() {
        return exportSBF;
    }

    public void setExportSBF(boolean exportSBF) {
        this.exportSBF = exportSBF;
    }

    public boolean isAutoSetQuota_17() {
        return autoSetQuota_17;
    }

    public void setAutoSetQuota_17(boolean autoSetQuota_17) {
        this.autoSetQuota_17 = autoSetQuota_17;
    }

    public boolean isAutoSetQuota() {
        return autoSetQuota;
    }

    public void setAutoSetQuota(boolean autoSetQuota) {
        this.autoSetQuota = autoSetQuota;
    }

    public boolean isAutoSetQuota_OLD() {
        return autoSetQuota_OLD;
    }

    public void setAutoSetQuota_OLD(boolean autoSetQuota_OLD) {
        this.autoSetQuota_OLD = autoSetQuota_OLD;
    }

    public String getBzr() {
        return bzr;
    }

    public void setBzr(String bzr) {
        this.bzr = bzr;
    }

    public String getFhr() {
        return fhr;
    }

    public void setFhr(String fhr) {
        this.fhr = fhr;
    }

    public String getExptZylb() {
        return exptZylb;
    }

    public void setExptZylb(String exptZylb) {
        this.exptZylb = exptZylb;
    }

    public boolean isGdMateProv() {
        return gdMateProv;
    }

    public void setGdMateProv(boolean gdMateProv) {
        this.gdMateProv = gdMateProv;
    }

    public boolean isExportNameWithTag() {
        return exportNameWithTag;
    }

    public void setExportNameWithTag(boolean exportNameWithTag) {
        this.exportNameWithTag = exportNameWithTag;
    }

    public boolean isExportStandarFeeName() {
        return exportStandarFeeName;
    }

    public void setExportStandarFeeName(boolean exportStandarFeeName) {
        this.exportStandarFeeName = exportStandarFeeName;
    }

    public ConvertConfig setExportUndesignFee(boolean exportUndesignFee) {
        this.exportUndesignFee = exportUndesignFee;
        return this;
    }

    public boolean isExportUndesignFee() {
        return exportUndesignFee;
    }

    public boolean isExportZYQty() {
        return exportZYQty;
    }

    public void setExportZYQty(boolean exportZYQty) {
        this.exportZYQty = exportZYQty;
    }
    public boolean isExportZYPrice() {
        return exportZYPrice;
    }
    public void setExportZYPrice(boolean exportZYPrice) {
        this.exportZYPrice = exportZYPrice;
    }

    public TB_TYPE getTbType() {
        return tbType;
    }

    public void setTbType(TB_TYPE tbType) {
        this.tbType = tbType;
    }

    public boolean isPrintTB() {
        return isPrintTB;
    }

    public void setPrintTB(boolean isPrintTB) {
        this.isPrintTB = isPrintTB;
    }
    public boolean isWithQuotaCode() {
        return withQuotaCode;
    }
    public void setWithQuotaCode(boolean withQuotaCode) {
        this.withQuotaCode = withQuotaCode;
    }

    public boolean isExportFBJ() {
        return exportFBJ;
    }
    public void setExportFBJ(boolean exportFBJ) {
        this.exportFBJ = exportFBJ;
    }

    public void setBzlb(String bzlb) {
        this.bzlb = bzlb;
    }
    /**
     * @return 编制类别
     */
    public String getBzlb() {
        return bzlb;
    }

    public void setBidListingType(BidListType bidListingType) {
        this.bidListingType = bidListingType;
        // Only INVITEBIDLIST_TYPE turns listing export on; BIDLIST_TYPE, CTRLLIST_TYPE or null
        // turn it off. This discards any earlier setExportListing, so set the type first when an
        // explicit value should win.
        this.isExportListing = (this.bidListingType == BidListType.INVITEBIDLIST_TYPE);
    }

    public BidListType getBidListingType() {
        return bidListingType;
    }
    public boolean isExportListing() {
        return isExportListing;
    }

    /**
     * Overrides the value derived by setBidListingType until that setter is called again.
     */
    public void setExportListing(boolean isExportListing) {
        this.isExportListing = isExportListing;
    }

    public String getLastTZSY() {
        return lastTZSY;
    }
    public void setLastTZSY(String lastTZSY) {
        this.lastTZSY = lastTZSY;
    }

    public int getFYXMCode() {
        // Every call advances the counter before returning it, so reads are not repeatable. After
        // setFYXMCode(5), successive calls return 6, then 7.
        FYXMCode++;
        return FYXMCode;
    }
    public void setFYXMCode(int fYXMCode) {
        // The next getFYXMCode call returns this value plus one.
        FYXMCode = fYXMCode;
    }

    public void setExportQFY(boolean exportQFY) {
        this.exportQFY = exportQFY;
    }
    public boolean isExportQFY() {
        return exportQFY;
    }

    /**
     * Defaults to false; the field is declared after its accessors, which Java permits.
     */
    private boolean exportQFY = false;

    private Set<String> zcContentCodes = new HashSet<>();
    public Set<String> getZcContentCodes() {
        // If the field is null, a new empty set is created and kept.
        if(this.zcContentCodes==null){
            this.zcContentCodes = new HashSet<>();
        }
        // Returns the live set, so callers who add to it change this config; duplicate codes
        // collapse.
        return this.zcContentCodes;
    }

    public void addZCContentCode(String code) {
        // Adds to the same set that getZcContentCodes returns.
        this.zcContentCodes.add(code);
    }

    public boolean isSListingCalcType() {
        return isSListingCalcType;
    }

    public void setSListingCalcType(boolean isSListingCalcType) {
        this.isSListingCalcType = isSListingCalcType;
    }

    /**
     * Defaults to false until setImportZBPolicys is called.
     */
    private boolean importZBPolicys = false;

    public boolean isImportZBPolicys() {
        return importZBPolicys;
    }

    public void setImportZBPolicys(boolean importZBPolicys) {
        this.importZBPolicys = importZBPolicys;
    }
}
