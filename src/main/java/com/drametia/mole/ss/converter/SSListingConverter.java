/*
 * Converts cost listings (Listing) and their quota children to and from an XStream node tree, as
 * an XStream converter. marshal writes the listing's fields, its fees scaled to one unit of
 * quantity, and one Quota node per child quota with an empty Adjusts node. unmarshal builds a
 * Listing under the holder's current parent and fills code, features and quantities, using the
 * listing and quota services for database lookups. It then reads each quota, resolves its
 * specialty and code against the quota database, and applies the standard, concrete, automatic and
 * plain-expression adjustments it finds.
 */
package com.drametia.mole.ss.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.constant.ListingExtendUtil;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.util.ISyncQuotaNameProc;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.cost.extend.conversion.ConversionProcessor;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.ss.util.ConvertUtil;
import com.drametia.mole.ss.util.SSInfoHolder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSListingConverter extends AbstractSSConveter {

    /**
     * Matches a bracketed automatic-adjustment target such as "[name_code]"; the greedy first
     * group splits at the last underscore.
     */
    private Pattern autoAdjustPattern;
    /**
     * Matches quota codes that start with T, digits, a hyphen and digits, such as "T12-3";
     * matches() needs the whole code to fit, so "T12-3a" does not match.
     */
    private Pattern tj02Pattern;

    private IListingService listingService;
    private IQuotaService quotaService;
    private ISyncQuotaNameProc syncNameProc;

    /**
     * The sign of decimal is dropped, so marshal's -2 rounds to two places, for example 3.14159
     * gives "3.14".
     */
    private String roundDecimal(double data, int decimal){
        return FormatUtil.roundDecimal(data, Math.abs(decimal));
    }

    /**
     * Both patterns are compiled once here and reused on every quota. The services come from
     * ServiceFactory and are shared by every read.
     */
    public SSListingConverter(SSInfoHolder holder, ISyncQuotaNameProc iSyncNameProc){
        super(holder);
        autoAdjustPattern = Pattern.compile("\\[(.+)_(.+)\\]");
        tj02Pattern = Pattern.compile("^T\\d+-\\d+");
        this.syncNameProc = iSyncNameProc;
        this.listingService = ServiceFactory.createService(IListingService.class);
        this.quotaService = ServiceFactory.createService(IQuotaService.class);
    }

    public void marshal(Object obj, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        Listing lst = (Listing) obj;
        int decimal = -2;
        ConvertUtil.writeString(writer, "bqid", lst.getEqID());
        // The extended property BIMSID is written as sumID, the same value fillListingInfo stores
        // from sumID on BIM files.
        ConvertUtil.writeString(writer, "sumID", ListingExtendUtil.getListingExtendProp(lst, "BIMSID"));
        ConvertUtil.writeString(writer, "code", lst.getCode());
        ConvertUtil.writeString(writer, "sub", lst.getSubCode());
        ConvertUtil.writeString(writer, "name", lst.getName());
        ConvertUtil.writeString(writer, "unit", lst.getCalcUnit());
        String features = StringUtil.join(lst.getFeatures(), ";");
        // Features are held as "name:value" strings; they are joined with ";" and every ":"
        // becomes "=", for example ["Grade:C30","Size:20"] gives "Grade=C30;Size=20", the form
        // fillListingCharacter parses back.
        features = features.replaceAll(":", "=");
        ConvertUtil.writeString(writer, "character", features);
        ConvertUtil.writeString(writer, "qty", lst.getFormatQty());
        ConvertUtil.writeString(writer, "price", roundDecimal(lst.getPrice(), decimal));
        ConvertUtil.writeString(writer, "total", roundDecimal(lst.getTotal(), decimal));

        writeFeeInfo(lst, writer);
        writeQuotasInfo(lst, writer);
    }

    /**
     * Only direct children of class Quota are written; with none, no Quota node is written at all.
     */
    private void writeQuotasInfo(Listing lst, HierarchicalStreamWriter writer) {
        List<Quota> quotas = lst.getChildrenByClass(Quota.class);
        if(CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            writeQuotaInfo(quota, writer);
        }
    }

    private void writeQuotaInfo(Quota quota, HierarchicalStreamWriter writer) {
        writer.startNode("Quota");
        //处理特殊编码
        String dispCode = quota.getDispCode();
        if(dispCode == null) {
            dispCode = "";
        }
        // spec holds the quota's database name, which fillQuotaInfo turns back into a short code
        // through getQuotaDBCode when reading.
        String specvalue = QuotaDefSingleton.getQuotaDBName(quota.getQuotaDef());
        ConvertUtil.writeString(writer, "spec", specvalue);
        ConvertUtil.writeString(writer, "code", quota.getCode());
        ConvertUtil.writeString(writer, "name", quota.getName());
        ConvertUtil.writeString(writer, "unit", quota.getCalcUnit());
        ConvertUtil.writeString(writer, "qty", quota.getFormatQty());
        ConvertUtil.writeDouble(writer, "price", quota.getPrice());
        ConvertUtil.writeDouble(writer, "total", quota.getTotal());
        // Written as an empty string, so a file written here triggers no material or equipment
        // name sync when read back by useToQuotaName.
        ConvertUtil.writeString(writer, "nameToZCSB", "");
        ConvertUtil.writeString(writer, "calcType", quota.getCalcType().getName());
        // Adjustments are not exported; each Quota node gets an empty Adjusts element.
        writeEmptyAjustsNode(writer);
        writer.endNode();
    }

    private void writeEmptyAjustsNode(HierarchicalStreamWriter writer) {
        writer.startNode("Adjusts");
        writer.endNode();
    }

    /**
     * Writes an empty Fees node when there is no result value set, so readers always find the
     * element.
     */
    private void writeFeeInfo(Listing lst, HierarchicalStreamWriter writer) {
        ValueSet valueSet = lst.getResultValueSet();
        if(valueSet == null || valueSet.count() == 0) {
            writer.startNode("Fees");
            writer.endNode();
            return;
        }
        ValueSet tmpValueSet = new ValueSet();
        // Values are scaled to one unit of quantity: with qty 4 each value is multiplied by 0.25.
        // A zero qty uses factor 1, avoiding a division by zero.
        valueSet.addTo(NumberUtil.doubleIsZero(lst.getQty()) ? 1 : 1/lst.getQty(), tmpValueSet, -2);

        ConvertUtil.writeValueNode(writer, "Fees", tmpValueSet.toString());
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Listing lst = new Listing();
        // The listing is attached to the holder's current parent before its fields are read, so
        // lookups made while filling see it in place.
        infoHolder.getFxParent().add(lst);

        fillListingInfo(lst, reader);
        //进入定额层
        readQuotas(lst, reader, context);
        return lst;
    }

    /**
     * Child nodes other than QUOTA are skipped; each child is entered and left so the reader stays
     * at the listing level.
     */
    private void readQuotas(Listing lst, HierarchicalStreamReader reader, UnmarshallingContext context) {
        while (reader.hasMoreChildren()) {
            //读映射节点
            reader.moveDown();
            String nodeName = this.getCurrentNodeName(reader);
            if ("QUOTA".equals(nodeName)) {
                readQuota(lst, reader);
            }
            reader.moveUp();
        }
    }

    private void readQuota(Listing lst, HierarchicalStreamReader reader) {
        Quota quotaInfo = new Quota();
        lst.add(quotaInfo);

        // origCode keeps a trailing L, which doCreteAdjustIfNeed needs; qno without it is the code
        // looked up in the database, for example "1-23L" is looked up as "1-23".
        String origCode = readString(reader, "code");
        String origName = readString(reader, "name");
        String useNameFlag = readString(reader, "nameToZCSB");

        String qno = origCode;
        if(qno.endsWith("L")) {
            qno = qno.substring(0, qno.length()-1);
        }
        fillQuotaInfo(reader, quotaInfo, qno);
        //必需设置原始目标，否则从定额库里取得的名称将覆盖此名称
        quotaInfo.setName(origName);

        readAdjusts(quotaInfo, reader);
        doCreteAdjustIfNeed(quotaInfo, origCode);
        // Runs last, after adjustments, so the name sync works on the quota's final content.
        useToQuotaName(quotaInfo, origName, useNameFlag);
    }

    private void fillQuotaInfo(HierarchicalStreamReader reader, Quota quotaInfo,
                               String qno) {
        String quotaCode = qno;
        // An unknown or empty spec name falls back to guessing the specialty from the quota code;
        // if that also fails spec stays empty and the lookup is made with it.
        String spec = QuotaDefSingleton.getQuotaDBCode(readString(reader, "spec"));
        if(StringUtil.isStringEmptyOrNull(spec)) {
            AvailableQuotaSpecialty quotaSpec = QuotaDefSingleton.guessSpec(quotaCode);
            if(quotaSpec != null) {
                spec = quotaSpec.getShortName();
            }
        }
        //AZ02库中带T特殊头的定额按TJ02库处理
        if("AZ02".equals(spec)
                && tj02Pattern.matcher(quotaCode.toUpperCase()).matches()) {
            spec = "TJ02";
            quotaCode = qno.substring(1);
        }
        QuotaDataModel qdm = queryQuota(spec, quotaCode);
        quotaInfo.setCode(quotaCode);
        quotaInfo.setQuotaDef(qdm.getSpec());
        quotaInfo.setWorkCode(qdm.getWorkCode());
        //当没有这个定额编码的情况下，则按补充定额来生成
        QuotaContentGenerator.generateQuotaContent(quotaInfo, qdm.getNumber() == null);

        String unit = readString(reader, "unit");
        // A unit in the file wins; only an empty one falls back to the database unit.
        if(StringUtil.isStringEmptyOrNull(unit)) {
            unit = qdm.getUnit();
        }
        quotaInfo.setCalcUnit(unit);
        if(infoHolder.isBimFile()) {
            // For BIM files the formula ratio is forced to 1.0 before calcType and the quantity
            // expression are set.
            quotaInfo.getFormula().setRatio(1.0);
        }
        String calcTypeStr = readString(reader, "calcType");
        CalcType type = getCalcType(calcTypeStr);
        quotaInfo.setCalcType(type);
        quotaInfo.setQtyExpr(readString(reader, "qty"));
    }

    /**
     * Only the flags ZC (mapped to type Z) and SB (type SB) lead to a sync; any other or empty
     * flag leaves the quota untouched.
     */
    private void useToQuotaName(Quota quotaInfo, String origName,
                                String useNameFlag) {
        if(StringUtil.isStringEmptyOrNull(useNameFlag)) {
            return;
        }
        String rcjType = null;
        if("ZC".equals(useNameFlag)) {
            rcjType = "Z";
        } else if("SB".equals(useNameFlag)) {
            rcjType = "SB";
        }
        if(rcjType == null) {
            return;
        }
        this.syncNameProc.useQuotaNameToContent(quotaInfo, origName, rcjType);
    }

    /**
     * 当编码末尾带L时，增加一个换算子目
     * @param quota
     * @param origCode 未处理L前的编码
     */
    private void doCreteAdjustIfNeed(Quota quota, String origCode) {
        if(origCode.endsWith("L")) {
            // The adjusted quota code comes first, then "L"; for "1-23L" the conversion receives
            // {"1-23","L"}.
            String[] values = {quota.getCode(), "L"};
            ConversionProcessor.processConversion(quota, values);
        }
    }


    /**
     * Never returns null, so callers may read spec, work code and unit directly; a code not found
     * yields a model with no number.
     */
    private QuotaDataModel queryQuota(String dbShortName, String quotaCode) {
        QuotaDataModel qdm = quotaService.queryQuotaDetail(dbShortName, quotaCode);
        if(qdm == null) {
            qdm = new QuotaDataModel();
            //当编码找不到对应的定额时，以补充定额的方式处理
            qdm.setName("补充定额");
        }
        return qdm;
    }


    /**
     * All ADJUSTS children are collected first, then any pending adjustments are applied in one
     * doAdjust call. A BusinessException is printed and the import goes on with the quota as it
     * stands.
     */
    private void readAdjusts(Quota quotaInfo, HierarchicalStreamReader reader) {
        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = this.getCurrentNodeName(reader);
            if("ADJUSTS".equals(nodeName)) {
               readAdjust(quotaInfo, reader);
            }
            reader.moveUp();
        }
        if(quotaInfo.hasAdjusts()) {
            try {
                quotaInfo.doAdjust();
            } catch (BusinessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches each child by node name to one of four readers; unknown node names are skipped.
     */
    private void readAdjust(Quota quotaInfo, HierarchicalStreamReader reader) {
        while(reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = this.getCurrentNodeName(reader);
            //以下对预设的T3的换算处理
            if("STDADJ".equals(nodeName)) {
                readStdAdjust(quotaInfo, reader);
            } else if("CONCRETEADJ".equals(nodeName)) {
                readConcreteAdjust(quotaInfo, reader);
            }else if("AUTOADJ".equals(nodeName)) {
                readAutoAdjust(quotaInfo, reader);
            } else if("ADJ".equals(nodeName)) {
                readCommonAdjust(quotaInfo, reader);
            }
            reader.moveUp();
        }
    }

    /**
     * 读取通用换算表达式，按逗号拆分后逐条加入换算列表
     * @param quotaInfo
     * @param reader
     */
    private void readCommonAdjust(Quota quotaInfo, HierarchicalStreamReader reader) {
        String exprStr = this.readString(reader, "expr");
        if(StringUtil.isStringEmptyOrNull(exprStr)) {
            return;
        }
        QuotaAdjustList adjustList = quotaInfo.getQuotaAdjustList();

        // Each comma-separated part becomes its own adjustment with no name or display setting,
        // for example "a,b" adds two entries.
        String[] exprs = exprStr.split(",");
        for (String expr : exprs) {
            adjustList.addAdjust(expr, null, null);
        }
    }

    private void readAutoAdjust(Quota quotaInfo, HierarchicalStreamReader reader) {
        AutoAdjustDataModel aadm = createModelFrom(reader);
        if(aadm == null) {
            return;
        }

        QuotaAdjustList qadjs = quotaInfo.getQuotaAdjustList();
        List<QuotaAdjust> list = qadjs.getAdjList();
        // The generated adjustment is appended directly to the quota's adjust list, using the
        // file's input value as the amount entered.
        AdjustGenerator.addAdjustFromAutoAdjust(list, aadm, readDouble(reader, "input"));
    }

    /**
     * 从标准BIMS的T3获得的自动换算内容。
     * @param reader
     * @return
     */
    private AutoAdjustDataModel createModelFrom(HierarchicalStreamReader reader) {
        // A null expression, from a target that is not bracketed or whose specialty is unknown,
        // means no automatic adjustment is created.
        String expr = getAutoAdjustExpr(reader);
        if(expr == null) {
            return null;
        }
        AutoAdjustDataModel adm = new AutoAdjustDataModel();
        //自动换算名称如：路基石方平均运距每增减石方100Cu增减汽车 基价271.31元/台时
        adm.setName(readString(reader, "name"));
        adm.setUnit(readString(reader, "unit"));
        adm.setExpr(expr);

        adm.setIncrement(readDouble(reader, "delta"));
        adm.setAdjustTypeStr(this.readString(reader, "mode"));
        adm.setBaseAmount(readDouble(reader, "base"));
        //含人材机目标
        adm.setQuotaNamePartBefore(readString(reader, "before"));
        adm.setQuotaNamePartAfter(readString(reader, "after"));
        adm.setBelowAdjust(readBoolean(reader, "minus"));
        return adm;
    }

    private String getAutoAdjustExpr(HierarchicalStreamReader reader) {
        String expr = readString(reader, "expr");
        //如：[临时工/厂库_1008130]
        Matcher matcher = autoAdjustPattern.matcher(expr);
        if(matcher.matches()) {
            String specName = matcher.group(1);
            // The specialty name is turned into its short database code; an unknown name yields no
            // expression rather than a reference to the wrong database.
            String spec = QuotaDefSingleton.getQuotaDBCode(specName);
            String qno= matcher.group(2);
            if(StringUtil.isStringEmptyOrNull(spec)) {
                return null;
            }
            // The result has the form "+[C]code": if the name before the underscore maps to code
            // C, "[name_1008130]" gives "+[C]1008130".
            return String.format("+[%s]%s", spec, qno);
        }
        return null;
    }

    private void readConcreteAdjust(Quota quotaInfo, HierarchicalStreamReader reader) {
        String exprStr = this.readString(reader, "expr");
        if(StringUtil.isStringEmptyOrNull(exprStr)) {
            return;
        }
        // Adjustments collected so far are applied before a concrete adjustment is processed,
        // unless the last one is already a concrete adjustment.
        if(quotaInfo.hasAdjusts()) {
            if(lastAdjustIsConcrete(quotaInfo)) {
                //加入概算处理，不能解析
            }else {
                try {
                    quotaInfo.doAdjust();
                } catch (BusinessException e) {
                    e.printStackTrace();
                }
            }
        }

        String[] exprs = exprStr.split(",");
        List<String> list = CollectionUtil.asList(exprs);
        // The quota code is put at the front of the parts, for example code "1-5" and expr "a,b"
        // give {"1-5","a","b"}, the same layout doCreteAdjustIfNeed uses.
        list.add(0, quotaInfo.getCode());
        String[] values = list.toArray(new String[0]);

        ConversionProcessor.processConversion(quotaInfo, values);
    }

    /**
     * 最后一个换算是否是概算换算
     * @param quotaInfo
     * @return
     */
    private boolean lastAdjustIsConcrete(Quota quotaInfo) {
        // Reads the last entry of the adjust list; it is only called after hasAdjusts has returned
        // true.
        QuotaAdjustList qadjs = quotaInfo.getQuotaAdjustList();
        List<QuotaAdjust> list = qadjs.getAdjList();
        return list.get(list.size() - 1).isConcreteAdjust();
    }

    /**
     * 读取T3里的标准T3的换算信息。此部分换算内容需从定额库中取
     * @param reader
     */
    private void readStdAdjust(Quota quotaInfo, HierarchicalStreamReader reader) {
        String stdAdjName = readString(reader, "name");
        // Standard adjustments are taken from the quota database by the quota's definition and
        // code, so fillQuotaInfo must already have set both.
        List<StdAdjustDataModel> list = quotaService.getAdjust(quotaInfo.getQuotaDef(), quotaInfo.getCode());
        if(CollectionUtil.isEmpty(list)) {
            return;
        }
        QuotaAdjustList qadjs = quotaInfo.getQuotaAdjustList();
        for (StdAdjustDataModel adjustDataModel : list) {
            // Only the first adjustment whose name equals the file's name is added; every "/" in
            // its expression becomes ";" first.
            if(stdAdjName.equals(adjustDataModel.getName())) {
                String expr = adjustDataModel.getExpr();
                expr = expr.replace('/', ';');
                qadjs.addAdjust(expr, stdAdjName, adjustDataModel.getDispAtQuota());
                break;
            }
        }
    }

    private void fillListingInfo(Listing lst, HierarchicalStreamReader reader) {
        String year = this.readString(reader, "year");
        // bqid, sub and sumID are only read for BIM files; other files split the display code
        // through setListingCode, which may reset the sub code.
        if(infoHolder.isBimFile()) {
            String bqid = this.readString(reader, "bqid");
            lst.setEqID(bqid);
        }
        String dispCode = this.readString(reader, "code");
        if(infoHolder.isBimFile()) {
            String subCode = this.readString(reader, "sub");
            lst.setCode(dispCode);
            lst.setSubCode(subCode);
            ListingExtendUtil.setListingExtendProp(lst, "BIMSID", readString(reader, "sumID"));
        }else {
            ListingUtil.setListingCode(lst, dispCode, infoHolder.isAutoResetSubCode());
        }
        lst.setName(this.readString(reader, "name"));

        lst.setCalcUnit(this.readString(reader, "unit"));
        String calcTypeStr = readString(reader, "calcType");
        lst.setCalcType(getCalcType(calcTypeStr));
        lst.setQtyExpr(this.readString(reader, "qty"));

        lst.expand(false);
        //对特征处理
        if(infoHolder.isBimFile()) {
            // BIM files pass no year, so readListFromDB picks the listing database from the
            // listing itself instead of from the year.
            fillListingCharacter(lst, null, reader);
        }else {
            fillListingCharacter(lst, year, reader);
        }
    }

    /**
     * 处理清单特征，如需特征拆分，在处理完成后手工完成。
     * @param lst
     * @param reader
     */
    private void fillListingCharacter(Listing lst, String listingYear,  HierarchicalStreamReader reader) {
        String featureStr = this.readString(reader, "character");
        // Also sets the listing's database definition and system unit; the returned code, possibly
        // empty, is used for the character lookup.
        String listDBCode = readListFromDB(lst, listingYear);

        List<CharacterDataModel> charList = listingService.getCharacterData(listDBCode, lst.getCode());
        List<ListingFeature> featureList = new ArrayList<ListingFeature>();
        //先按数据库信息初始化特征信息
        if(!CollectionUtil.isEmpty(charList)) {
            transformFeatures(charList, featureList);
        }
        lst.setFeatureList(featureList);
        // With no feature text, the listing keeps the features built from the database with no
        // values and its feature strings are left as they were.
        if(StringUtil.isStringEmptyOrNull(featureStr)) {
            return;
        }
        Map<String, ListingFeature> featureMap = createFeatureMap(featureList);
        List<String> strList = new ArrayList<String>();
        for (String feature : featureStr.split(";")) {
            strList.add(feature);
            // "Grade = C30" sets the value of the database feature named "Grade" to "C30". Text
            // without "=" is kept as a string but sets no value, and "a=b=c" uses only "b".
            String[] values = feature.split("=");
            if(values.length == 1) {
                //字符写有问题
                continue;
            }
            ListingFeature lf = featureMap.get(values[0].trim());
            if(lf != null) {
                lf.setValue(values[1].trim());
            }
        }

        lst.setFeatureList(featureList);
        fillFeatures(lst, strList);
    }

    private String getListingDBDefByYear(String year) {
        // Only the last two characters count: "2013" gives GBLISTING13, "2017" gives LISTING13,
        // and any other year gives LISTING08. An empty or one-character year is treated as "08".
        if (StringUtil.isStringEmptyOrNull(year) || year.length() < 2) {
            // 默认取2008的清单库
            year = "08";
        }else{
            year = year.substring(year.length() - 2, year.length());
        }
        if ("17".equals(year)) {
            return IListingService.ListingDBDef.LISTING13.getListingDBDef();
        } else if ("13".equals(year)) {
            return IListingService.ListingDBDef.GBLISTING13.getListingDBDef();
        } else {
            return IListingService.ListingDBDef.LISTING08.getListingDBDef();
        }
    }

    /**
     * @param lst
     * @return 返回清单所属的数据库编码，失败时返回空串
     */
    protected String readListFromDB(Listing lst, String listingYear) {
        String listDBCode = "";
        // Years shorter than two characters, including the null passed for BIM files, let
        // ListingDBCodeUtil choose the database from the listing.
        if(StringUtil.isStringEmptyOrNull(listingYear) || listingYear.length() < 2) {
            listDBCode = ListingDBCodeUtil.getListingDBDef(lst).getListingDBDef();
        }else {
            listDBCode = getListingDBDefByYear(listingYear);
        }
        ListingDataModel lstDataModel = listingService.queryListingDetail(listDBCode, lst.getCode());
        String unit = null;
        // A listing not found, or found without a number, clears the database code, so the listing
        // is stored with an empty definition and no system unit.
        if(lstDataModel == null || StringUtil.isStringEmptyOrNull(lstDataModel.getNumber())) {
            listDBCode = "";
        }else {
            // A system unit is only set for multi-unit listings; every other case leaves it null.
            if(ListingUtil.isMultiUnit(lstDataModel)) {
                unit = lstDataModel.getUnit();
            }
        }
        lst.setListingDef(listDBCode);
        //多单位时设定系统单位
        lst.setSysUnit(unit);
        return listDBCode;
    }

    /**
     * Keyed by feature name; if two features share a name, the later one wins and receives the
     * file's value.
     */
    private Map<String, ListingFeature> createFeatureMap(List<ListingFeature> featureList) {
        Map<String, ListingFeature> map = new HashMap<String, ListingFeature>();
        for (ListingFeature listingFeature : featureList) {
            map.put(listingFeature.getName(), listingFeature);
        }
        return map;
    }

    /**
     * Database characters give only code and name; values are filled afterwards from the file's
     * feature text.
     */
    private void transformFeatures(List<CharacterDataModel> charList,
                                   List<ListingFeature> featureList) {
        for (CharacterDataModel charDM : charList) {
            ListingFeature lf = new ListingFeature();
            lf.setCode(charDM.getCode());
            lf.setName(charDM.getName());
            featureList.add(lf);
        }
    }

    private static final String CONSULTED_PRICE_TAG = "议价";
    private static final String UNIT_PRICE_TAG = "单价";
    private void fillFeatures(Listing lst, List<String> strList) {
        List<String> features = new ArrayList<String>();
        for (String str : strList) {
            // Only the first "=" becomes ":", so "a=b=c" is stored as "a:b=c".
            features.add(str.replaceFirst("=", ":"));
        }
        lst.setFeatures(features);
    }

    /**
     * Maps the file's calcType text: 议价 gives CONSULTED_PRICE, 单价 gives UNIT_PRICE, and anything
     * else, including null or empty, gives TOTAL_PRICE.
     */
    private CalcType getCalcType(String calcTypeStr) {
        if(CONSULTED_PRICE_TAG .equals(calcTypeStr)){
            return CalcType.CONSULTED_PRICE;
        }
        if(UNIT_PRICE_TAG.equals(calcTypeStr)) {
            return CalcType.UNIT_PRICE;
        }
        return CalcType.TOTAL_PRICE;
    }

    /**
     * Compares the class exactly, so subclasses of Listing are not handled by this converter.
     */
    public boolean canConvert(Class type) {
        return Listing.class.equals(type);
    }
}
