/*
 * Converts one bid-file XML element into a project Quota while XStream unmarshals, and the marshal
 * side writes nothing. unmarshal reads the name, code, unit and quantity attributes and uses
 * getFilterCode to split the raw code into a specialty short name and a bare quota code.
 * readQuotaContents then looks up the quota definition, converts the DEXHL child contents and
 * collects the ZHDJZC rates. It assembles the cost table and applies those rates through
 * readQuotaRate. The static BidProjectHelper.bidprojectCtrl is used both to create the quota and
 * to read the project's is17CostQuota flag.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BidQuotaConverterEx17 extends BidAbstractConverter implements Converter {
    /**
     * Runs parallel to SPECNAMES: the prefix at index i maps to the short name at index i.
     * getFilterCode takes the first prefix in array order that matches, so longer prefixes such as
     * "2002101" are tried before the bare "2002".
     */
    protected static String[] IMPORT_SPEC_CODES = {"2017101", "2017102", "2017103", "20173", "201740", "2017501", "2005101", "2002101",
            "2005201", "2002201", "2002301", "200540", "200140", "2005501", "2002501", "2007601", "2002", "20123", "GJ07", "2016203"
    };
    protected static String[] SPECNAMES = {"TJ17", "GZ17", "ZP17", "AZ17", "SZ17", "YL17", "TJ05", "TJ02",
            "ZS05", "ZS02", "AZ02", "SZ05", "SZ01", "YL05", "YL02", "WH07", "XS02", "AZ12", "GJ07", "GJ16"};

    /**
     * 正常格式的02专业编号
     */
    protected static final String QUOTA_02_SPEC_PATTERN = "\\d+-.+";

    protected static final String SEPARATE_STRING = "//";
    //数据长度调整字串
    protected static final String[] QUOTA_ADJUST_CODE = {"换", "T"};

    /**
     * Maps a seven-character code prefix to a replacement that is tested against
     * IMPORT_SPEC_CODES. For example, a code starting "2010301" is tested as "2012301", which
     * matches "20123" at index 17 and yields AZ12.
     */
    private Map<String, String> incorrectSpecMap = new HashMap<>();

    public BidQuotaConverterEx17() {
        incorrectSpecMap.put("2010301", "2012301");
    }

    protected String[] getProperties() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
     * com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     * com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("XMMC"); //项目名称
        String bh = reader.getAttribute("DEBH"); // 定额编号
        // The element is skipped with a null result only when both XMMC and DEBH are empty; either
        // one alone is enough to create a quota.
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bh)) {
            return null;
        }
        // The quota is created before any contents are read, and readQuotaContents later casts
        // quota.getRoot() to Project.
        Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
        // This stays null when DEBH is empty; getQuotaDataModel treats a null list as having no
        // code and returns an empty model.
        String[] codelist = null;
        if (!StringUtil.isStringEmptyOrNull(bh)) {
            codelist = getFilterCode(bh);
            // The code is set only when filtering leaves something. For example, "T1-1" is cut to
            // "" at the T marker, so no code is set from it.
            if (codelist[1] != null && !"".equals(codelist[1])) {
                quota.setCode(codelist[1]);
            }
        } else {
            quota.setCode("");
        }

        quota.setCalcUnit(reader.getAttribute("JLDW")); //项目单位
        quota.getFormula().setRatio(1.0);
        quota.setQtyExpr(reader.getAttribute("GCSL")); //工程数量

        readQuotaContents(codelist, quota, reader, context);
        quota.setName(name);
        return quota;
    }

    /**
     * 过滤定额编号<br/>
     * 结果放在String[2]的字符串数组中: <br/>
     * 其中0：专业名称 如：TJ02<br/>
     * 1：定额编号 如：1-1-3<br/>
     *
     * @param code 定额编号
     * @return
     */
    protected String[] getFilterCode(String code) {
        //对有特殊标识的数据进行处理，截去标识及其后的部分
        if (!StringUtil.isStringEmptyOrNull(code)) {

            // After the loop, index holds the position of the first marker found in array order,
            // or -1 when no marker appears. For example, "1-1-3换" becomes "1-1-3".
            int index = 0;
            for (String value : QUOTA_ADJUST_CODE) {
                index = code.indexOf(value);
                if (index > -1) {
                    break;
                }
            }

            if (index > -1) {
                code = code.substring(0, index);
            }
        }

        // Slot 0 receives the specialty short name and stays null when none is recognised; slot 1
        // receives the remaining code. The later steps run only while slot 0 is still null.
        String[] codelist = new String[2];

        //从定额编号中解析专业（8位）
        if (code.length() == 8) {
            String quotaCode = code.substring(0, 8);
            if (quotaCode.matches("\\d{8}")) {
                // An eight-digit code is kept whole in slot 1. guessSpecByCode receives the
                // negation of the project's is17CostQuota flag, and an empty result leaves slot 0
                // null.
                String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.bidprojectCtrl.getProject().is17CostQuota());
                if (!StringUtil.isStringEmptyOrNull(spec)) {
                    codelist[0] = spec;
                }
            }
        }

        //xs02在导入时没有前缀
        if (code.matches("^(2002|GJ07)\\d{1,2}-\\d+") && codelist[0] == null) {
            String prefix = code.substring(0, 4);
            if ("2002".equals(prefix)) {
                codelist[0] = "XS02";
                code = code.substring(4);
            } else if ("GJ07".equalsIgnoreCase(prefix)) {
                codelist[0] = "GJ07";
                code = code.substring(4);
            }
        }

        // 定额编号，如果前七位和7位以上定额编号重复，则截取字符串，去掉前面部分，剩下为真正的编号
        if (code.length() > 7 && codelist[0] == null) {
            int index = 0;
            for (String value : IMPORT_SPEC_CODES) {
                String specCode = incorrectSpecMap.get(code.substring(0, 7));
                if (specCode == null) {
                    specCode = code;
                }

                if (specCode.startsWith(value)) {
                    codelist[0] = SPECNAMES[index];
                    code = code.substring(7);
                    break;
                }

                index++;
            }
        }
        codelist[1] = code;
        return codelist;
    }

    /**
     * Each moveDown is paired with a moveUp, so child nodes other than DEXHL and ZHDJZC are
     * stepped over. The cost table is assembled only after all children are read, and the
     * collected rates are applied last because readQuotaRate works on that assembled table.
     */
    private void readQuotaContents(String[] codelist, Quota quota, HierarchicalStreamReader reader,
                                   UnmarshallingContext context) {
        QuotaDataModel qdm = getQuotaDataModel(codelist);
        // The definition and work code are copied only from a model that has a number.
        if (qdm != null && !StringUtil.isStringEmptyOrNull(qdm.getNumber())) {
            quota.setQuotaDef(qdm.getSpec());
            quota.setWorkCode(qdm.getWorkCode());
        }

        // Keyed by each rate item's XMMC name; when a name repeats, the last rate read wins.
        Map<String, Double> qTabRateMap = new HashMap<>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // 内容
            String nodeName = reader.getNodeName();
            if ("DEXHL".equals(nodeName)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    context.convertAnother(quota, Content.class);
                    reader.moveUp();
                }
            }
            // 综合单价组成
            else if (StringUtil.sameStr("ZHDJZC", nodeName)) {// 综合单价组成
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String xmmc = readStrValue(reader, "XMMC");
                    String strReadRate = readStrValue(reader, "FL");
                    if (StringUtil.isStringEmptyOrNull(strReadRate) || !NumberUtil.isDouble(strReadRate)) {
                        strReadRate = "0";
                    }
                    // For example, FL "12.345" becomes 12.35 after HALF_UP rounding to two places.
                    // A missing or non-numeric FL counts as 0.
                    BigDecimal rate = new BigDecimal(strReadRate);
                    double tempRate = rate.setScale(2, RoundingMode.HALF_UP).doubleValue();
                    // A zero rate paired with a non-zero JE amount is stored as 100 instead.
                    if (NumberUtil.doubleIsZero(tempRate)) {
                        double readJE = readDecValue(reader, "JE");
                        if (!NumberUtil.doubleIsZero(readJE)) {
                            tempRate = 100;
                        }
                    }
                    qTabRateMap.put(xmmc, tempRate);
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }

        // 定额设置综合单价系数,和父对象的设置相同
        Project project = (Project) quota.getRoot();
        CostQuota costQuota = QuotaContentGenerator.buildQuotaCondSet(quota, project);
        CostTabAssembler.assemble(quota, costQuota, null);
        readQuotaRate(quota, qTabRateMap);
    }

    /**
     * @param quota      定额
     * @param qTabRateMap 综合单价组成
     */
    protected void readQuotaRate(Quota quota, Map<String, Double> qTabRateMap) {
        CostTab qCostTab = quota.getCostTab();
        if (qCostTab == null) {
            return;
        }

        // Rates are changed on a FlatCostTab copy, and the copy replaces the quota's table only if
        // at least one rate differed. Names that are not in the table are ignored.
        CostTab newCostTab = new FlatCostTab();
        newCostTab.assign(qCostTab);
        qCostTab = newCostTab;

        Iterator<String> tabNames = qTabRateMap.keySet().iterator();
        boolean changeRate = false;
        while (tabNames.hasNext()) {
            String itemName = tabNames.next();
            CalcCostItem calcItem = qCostTab.getItemByName(itemName);
            if (calcItem == null) {
                continue;
            }

            double tempRate = qTabRateMap.get(itemName);
            if (!NumberUtil.sameDouble(tempRate, calcItem.getRate())) {
                calcItem.setRate(tempRate);
                changeRate = true;
            }
        }

        if (changeRate) {
            quota.setCostTab(qCostTab);
        }
    }

    /**
     * With a specialty, this asks IQuotaService for the upper-cased code under every spec whose
     * short name matches and returns the first non-null result. The result can therefore be null
     * when the last query returns null. With no specialty, it returns an empty model named as a
     * supplementary quota.
     */
    protected QuotaDataModel getQuotaDataModel(String[] codelist) {
        QuotaDataModel qdm = new QuotaDataModel();
        //定额编号为空时返回空模型，否则进行查询
        if (codelist == null || codelist[1] == null || "".equals(codelist[1])) {
            return qdm;
        } else {
            if (codelist[0] != null) {
                List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
                for (AvailableQuotaSpecialty quotaSpec : quotaSpecs) {
                    if (quotaSpec.getShortName() != null && quotaSpec.getShortName().equals(codelist[0])) {
                        IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
                        String qno = codelist[1].toUpperCase();
                        qdm = quotaService.queryQuotaDetail(codelist[0], qno);
                        if (qdm != null)
                            return qdm;
                    }
                }
            } else {
                // 无专业时作为补充定额
                qdm.setName("补充定额");
            }
        }

        return qdm;
    }


    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // Exact class equality, so subclasses of Quota are not claimed by this converter.
        return Quota.class.equals(type);
    }

}
