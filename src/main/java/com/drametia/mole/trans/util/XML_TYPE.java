/*
 * Enumerates the supported data exchange guideline versions, each with a display name, title,
 * version, inner version, remark and feature file name. The lookup methods match constants by
 * name, or by title and version, in declaration order, and fall back to XML2017 or -1 on a miss.
 * getDefXMLType picks the default type for new work. Declaration order matters, since the first
 * match wins and getXMLTypeIndex returns ordinal positions.
 */
package com.drametia.mole.trans.util;

import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.StringUtil;

/**
 * <pre>
 * <b>电子数据交换导则类型</b>
 * <b>Title</b>: XML_TYPE.java
 * </pre>
 */
public enum XML_TYPE {
    XML2008("2008导则", "《福建省建设工程造价电子数据交换导则》2008", "1.0", null, "", null), 
    XML2011("2011导则", "《福建省建设工程造价电子数据交换导则》2011", "1.0", null, "执行闽建价[2011]1号文。", null),
    XML2011_v1_2("2011导则(闽建价[2016]4号)", "《福建省建设工程造价电子数据交换导则》2011", "1.2", null, "执行闽建价[2016]4号文。", null), 
    XML2016("2016导则", "福建省建设工程造价电子数据交换导则2016", "1.0", null, "执行闽建价[2016]11号文。", null),
    XML2016_v1_1("2016导则(营改增)", "福建省建设工程造价电子数据交换导则2016", "1.1", null, "执行闽建价[2016]22号文。", null),
    XML2017("2017导则", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "1.0", null, "执行闽建筑[2017]21号文，自2017年7月1日正式执行。", "备案特征17_v1_0.xml"),
    XML2017_v1_1("2017导则1.1版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "1.1", null, "执行闽建筑[2017]64号文，自2018年1月1日正式执行。", "备案特征17_v1_1.xml"), 
    XML2017_v1_2("2017导则1.2版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "1.2", null, "执行闽建价[2018]20号文，自2018年7月1日正式执行。响应闽建筑函[2018]58号文记录软硬件信息。",
            "备案特征17_v2_0.xml"),
    XML2017_v2_0("2017导则2.0版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "2.0", null, "执行闽建价[2018]23号文，自2018年7月1日正式执行。包含1.2导则内容并增加省站业绩备案的指标数据。",
            "备案特征17_v2_0.xml"),
    XML2017_v2_1("2017导则2.1版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "2.1", null, "根据闽建筑[2018]41号文，增加主要材料设备占材料费比例相关属性。自发文日正式执行。",
            "备案特征17_v2_0.xml"),
    XML2017_v2_1_1("2017导则2.1版本勘误", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "2.1", "2.1.1", "根据闽建价[2019]8号文，对2.1导则进行勘误。",
            "备案特征17_v2_0.xml", true),
    XML2017_v2_2("2017导则2.2版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "2.2", "2.2",
            "根据闽建筑[2019]16号文《关于计价软件加密锁实施实名制管理的通知》，新增软件锁实名制信息。\n自2019年8月1日起执行。",
            "备案特征17_v2_0.xml"),
    
    XML2017_v3_0("2017导则3.0版本", "福建省房屋建筑与市政基础设施工程造价电子数据交换导则2017", "3.0", "3.0", "该导则暂未执行，不建议使用。",
            "备案特征17_v2_0.xml"),
    
    ;
    
    private String name;

    private String title;

    private String version;
    
    private String innerVersion;

    private String remark;
    
    /**
     * encoding and xmlHeader have no setter and no constructor argument, so they are the same for
     * every constant.
     */
    private String encoding = "UTF-8";
    
    private String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private String zbFeatureName = "备案特征.xml";
    
    private boolean defGuid = false;
    
    /**
     * A null or empty innerVersion copies version, so XML2017 gets 1.0 while XML2017_v2_1_1 keeps
     * 2.1.1. A null or empty zbFeatureName keeps the field's default, as it does for every
     * constant before XML2017.
     */
    private XML_TYPE(String name, String title, String version, String innerVersion, String remark,
            String zbFeatureName) {
        this.name = name;
        this.title = title;
        this.version = version;
        if(StringUtil.isStringEmptyOrNull(innerVersion)) {
            this.innerVersion = this.version;
        } else {
            this.innerVersion = innerVersion;
        }
        this.remark = remark;
        if(!StringUtil.isStringEmptyOrNull(zbFeatureName)) {
            this.zbFeatureName = zbFeatureName;
        }
    }
    
    /**
     * Only XML2017_v2_1_1 uses this form, so it is the only constant whose defGuid is true.
     */
    private XML_TYPE(String name, String title, String version, String innerVersion, String remark,
            String zbFeatureName, boolean defGuid) {
        this(name, title, version, innerVersion, remark, zbFeatureName);
        this.defGuid = defGuid;
    }

    public static XML_TYPE getDefXMLType() {
        // Once DateUtil.afterDate reports the fixed cutoff as passed, XML2017_v2_2 is returned
        // outright. Otherwise the last constant flagged defGuid wins, which here is
        // XML2017_v2_1_1; the last declared constant applies only if none is flagged.
        if(DateUtil.afterDate(2019, 7, 31)) {
            return XML2017_v2_2;
        }
        XML_TYPE[] types = XML_TYPE.values();
        XML_TYPE defType = types[types.length - 1];
        for(XML_TYPE type : types) {
            if(type.isDefGuid() ) {
                defType = type;
            }
        }
        return defType;
    }

    /**
     * 按标题和版本获取导则类型，找不到时返回XML2017
     * @param title
     * @param version
     * @return
     */
    public static XML_TYPE getXMLType(String title, String version) {
        // Title and version together are not unique: XML2017_v2_1 and XML2017_v2_1_1 share both,
        // so that pair resolves to XML2017_v2_1 and the erratum can be reached only by name.
        for(XML_TYPE type : XML_TYPE.values()) {
            if(type.getTitle().equals(title) && type.getVersion().equals(version)) {
                return type;
            }
        }
        return XML_TYPE.XML2017;
    }

    /**
     * A null or unknown name yields XML2017 rather than null, so callers cannot tell a miss from a
     * real XML2017 match.
     */
    public static XML_TYPE getXMLType(String name) {
        for(XML_TYPE type : XML_TYPE.values()) {
            if(type.getName().equals(name)) {
                return type;
            }
        }
        return XML_TYPE.XML2017;
    }
    
    /**
     * Unlike getXMLType, a miss gives -1; the index is the declaration position, so inserting or
     * reordering constants shifts any stored index.
     */
    public static int getXMLTypeIndex(String name) {
        for(XML_TYPE type : XML_TYPE.values()) {
            if(type.getName().equals(name)) {
                return type.ordinal();
            }
        }
        return -1;
    }
    

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the zbFeatureName
     */
    public String getZbFeatureName() {
        return zbFeatureName;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the xmlHeader
     */
    public String getXmlHeader() {
        return xmlHeader;
    }

    /**
     * @return the innerVersion
     */
    public String getInnerVersion() {
        return innerVersion;
    }

    public boolean isDefGuid() {
        return defGuid;
    }
    
    
}
