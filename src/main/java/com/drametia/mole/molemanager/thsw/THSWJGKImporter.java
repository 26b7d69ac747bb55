/*
 * Imports a cost project from a database file into an in-memory Project. doImport opens a JDBC
 * connection and copies project-info rows into the project's survey. It then creates a sub project
 * (when none is passed), a unit project and a division, and fills that division by one of two
 * paths chosen by the project's pricing type. The quota path puts every quota row under one
 * existing listing. The listing path creates listings first and then attaches quota rows to them
 * through the shared listingPool. Failures are collected in errInfo rather than thrown, and
 * doImport closes the connection in its finally block.
 */
package com.drametia.mole.molemanager.thsw;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.quota.util.QuotaAssistant;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * THSW 结构库(Access 数据库)导入
 */
public class THSWJGKImporter {
    private String filePath;
    private Project project;
    private Connection dbConnect;
    /**
     * Most failures are inserted at index 0, so the latest one comes first; only a close failure
     * in finalize is appended at the end.
     */
    private List<String> errInfo = new ArrayList<String>();
    private DocumentDirector docDir;
    // 定额规格映射
    private static Map<String, String> quotaSpecMap = new HashMap<String, String>();
    // 措施清单编码映射
    private static Map<String, String> csListingMap;
    private QuotaAssistant quotaAssistant;
    private IListingService listingService;
    // 工程量清单池
    private Map<String, Listing> listingPool;
    // 建筑面积
    private String jzmj;

    static {
        quotaSpecMap.put("34010101", "TJ02");
        quotaSpecMap.put("34010102", "TJ05");

        quotaSpecMap.put("34010031", "ZS02");
        quotaSpecMap.put("34010301", "ZS05");

        csListingMap = new HashMap<String, String>();
        csListingMap.put("1.1", "0102");
        csListingMap.put("1.2", "0103");
        csListingMap.put("1.3", "0104");

        csListingMap.put("2.1", "0202");
        csListingMap.put("2.2", "0203");
        csListingMap.put("2.3", "0206");
    }

    /**
     * 构造
     *
     * @param filePath
     *            文件路径
     * @param project
     *            工程
     */
    public THSWJGKImporter(String filePath, Project project) {
        this.filePath = filePath;
        this.project = project;
        docDir = new DocumentDirector();
        quotaAssistant = new QuotaAssistant(true, null);
        listingService = ServiceFactory.createService(IListingService.class);
    }

    /**
     * Closes the connection only if doImport's finally block has not already closed it and set it
     * to null; a close failure is appended to errInfo.
     */
    @Override
    public void finalize() {
        docDir = null;
        quotaAssistant = null;
        listingService = null;
        listingPool = null;
        if (dbConnect != null) {
            try {
                dbConnect.close();
            } catch (SQLException e) {
                errInfo.add(e.getMessage());
            }
        }
    }

    /**
     * On either failure dbConnect stays null and the message goes to the front of errInfo, which
     * makes doImport return right after this call.
     */
    private void buildConnection() {
        File mdbFile = new File(filePath);
        try {
            dbConnect = AccessConnectUtil.getAccessConnection(AccessConnectUtil.getConnectURLWithoutEncrypt(mdbFile));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            errInfo.add(0, e.getMessage());
        } catch (SQLException e) {
            e.printStackTrace();
            errInfo.add(0, e.getMessage());
        }
    }

    /**
     * Joins the messages with no separator and returns an empty string when there are none.
     */
    public String getErrInfo() {
        StringBuilder sb = new StringBuilder();
        if (!errInfo.isEmpty()) {
            for (String str : errInfo)
                sb.append(str);
        }
        return sb.toString();
    }

    public boolean hasError() {
        return !errInfo.isEmpty();
    }

    /**
     * Does nothing when the survey has no item with this name. An expression item stores the text
     * and recalculates it. Any other item parses the value, and a parse failure is only printed,
     * so it records nothing in errInfo.
     */
    private void setSurveyVal(Survey survey, String name, String val) {
        SurveyItem si = survey.getItemByName(name);
        if (si != null) {
            if (si.getClassType() == SurveyItem.ClassType.EXPRESSION) {
                si.setEditValue(val);
                si.calcExpr();
            } else {
                try {
                    si.setValue(val);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 读取工程信息
    private void readProjectInfo() {
        // Each row is a code/value pair. PN and OM are matched ignoring case, while JZMJ and STC
        // must match exactly. For OM, "0" selects 清单计价, and any other value, null included,
        // selects 定额计价.
        String sql = "select * from ProjectInfo";
        try {
            Statement stat = dbConnect.createStatement();
            ResultSet rs = stat.executeQuery(sql);
            while (rs.next()) {
                String code = rs.getString("ProjInfoCode");
                String val = rs.getString("projInfoVal");
                if ("PN".equalsIgnoreCase(code)) {
                    project.setName(val);
                    setSurveyVal(project.getSurvey(), "工程名称", val);
                } else if ("OM".equalsIgnoreCase(code)) {
                    if ("0".equalsIgnoreCase(val))
                        setSurveyVal(project.getSurvey(), "计价方式", "清单计价");
                    else
                        setSurveyVal(project.getSurvey(), "计价方式", "定额计价");
                } else if ("JZMJ".equals(code)) {
                    jzmj = val;
                } else if ("STC".equals(code)) {
                    setSurveyVal(project.getSurvey(), "结构质式", val);
                }
            }
            rs.close();
            stat.close();
        } catch (SQLException e) {
            e.printStackTrace();
            // Because this goes into errInfo, doImport stops before building any structure.
            errInfo.add(0, "工程格式有误");
        }
    }

    private void readQuotaType(SpecListing specListing) {
        try {
            // For a unit-cost division the target listing is the first related child of the first
            // Caption in the FX group; otherwise it is the FX group's first item. Every
            // RationCollect_Cost row becomes a quota under that single listing.
            GrpListing grpListing = (GrpListing) specListing.getObjectByName("FX");
            Listing gListing = null;
            if (CostItemUtil.isUnitCost(specListing)) {
                Caption caption = (Caption) grpListing.getItem(0);
                gListing = (Listing) caption.getRelatedChildren().get(0);
            } else
                gListing = (Listing) grpListing.getItem(0);
            String sql = "select * from RationCollect_Cost";
            Statement stat = dbConnect.createStatement();
            ResultSet rs = stat.executeQuery(sql);
            while (rs.next()) {
                String code = rs.getString("DEBH");
                String spec = rs.getString("DEKBH");
                String name = rs.getString("xmmc");
                String unit = rs.getString("dw");
                double qty = FuncMath.roundFloatTo(rs.getDouble("degcl"), 5);
                Quota quota = new Quota();
                // The quota is added and given its code and definition before applyQuota runs. The
                // row's name, unit and quantity are set afterwards, so they are the values that
                // remain.
                gListing.add(quota);
                quota.setCode(code);
                quota.setQuotaDef(decideQuotaSpec(code, spec));
                quotaAssistant.applyQuota(project, quota, true);
                quota.setName(name);
                quota.setCalcUnit(unit);
                quota.setQtyExpr(StringUtil.formatDecimalByDef(qty));
            }
            rs.close();
            stat.close();
        } catch (Exception e) {
            e.printStackTrace();
            errInfo.add(0, "工程格式有误");
        }
    }

    /**
     * The quota pass must run after the listing pass, because it finds its listings only through
     * the pool the first pass fills.
     */
    private void readListingType(SpecListing specListing) {
        try {
            listingPool = new HashMap<String, Listing>();
            // 工程量清单
            readLTListingData(specListing);
            // 工程量清单定额
            readLTQuotaData();
            // 释放
            listingPool.clear();
        } catch (Exception e) {
            e.printStackTrace();
            errInfo.add(0, "工程格式有误");
        }
    }

    private void readLTListingData(SpecListing specListing) throws SQLException {
        GrpListing grpListing = (GrpListing) specListing.getObjectByName("FX");
        StepCost stepCost = (StepCost) specListing.getObjectByName("CS");

        // Automatic listing codes are switched off while rows are read and switched back on in the
        // finally block, even when the read fails.
        CostItemUtil.setAutoListingCode(false);
        try {

        String sql = "select * from billCollect_Cost ";
        Statement stat = dbConnect.createStatement();
        ResultSet rs = stat.executeQuery(sql);
        while (rs.next()) {
            String code = rs.getString("XMBM");
            String name = rs.getString("XMMC");
            String unit = rs.getString("dw");
            String xmtz = rs.getString("xmtz");// 项目特征
            double qty = FuncMath.roundFloatTo(rs.getDouble("gcl"), 5);
            // Rows with a null code or one shorter than three characters are skipped. Only the
            // first row for a pooled code creates a listing; later duplicates are ignored.
            if (code != null && code.length() >= 3) {
                if (listingPool.containsKey(code))
                    continue;

                String listingCode = csListingMap.get(code);
                String subCode = null;// 子节编号

                // With no mapping, the last three characters become the sub code, so
                // "010101001001" gives listing code "010101001" and sub code "001". A mapped code
                // such as "1.1" becomes "0102" with no sub code.
                if (listingCode == null) {
                    listingCode = code.substring(0, code.length() - 3);
                    subCode = code.substring(code.length() - 3);
                }

                IListingService.ListingDBDef listingDBType = ListingDBCodeUtil.getListingDBDef(project);
                ListingDataModel model = listingService.queryListingDetail(listingDBType.getListingDBDef(), listingCode);
                // Rows whose code has no library entry, or whose entry has an empty number, are
                // skipped and not pooled, so a later row with the same code is looked up again.
                if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber()))
                    continue;

                String chapter = model.getSectionCode();
                Listing listing = new Listing();
                // 清单库类型
                listing.setListingDef(listingDBType.getListingDBDef());
                String multiUnit = null;
                if (ListingUtil.isMultiUnit(model))
                    multiUnit = model.getUnit();
                listing.setSysUnit(multiUnit);

                // A library section code starting with CS, in any case, sends the listing to the
                // CS step cost; every other listing goes to the FX group.
                if (chapter != null && chapter.toUpperCase().startsWith("CS"))
                    stepCost.add(listing);
                else
                    grpListing.add(listing);

                if (model.getNumber() == null) {
                    listing.setCode(listingCode);
                    if (subCode != null) {
                        // 回收默认的子节编号
                        listing.recyleListingSubCode();
                        listing.setSubCode(subCode);
                        // 注册子节编号
                        project.getListingSubCodeCreator().registerNumber(code, subCode);
                    }
                } else {
                    // 库中有
                    ListingInsertAndReplaceUtil.updateListing(listing, model, project);
                    // A split sub code is registered under the library code so that later sub
                    // codes do not reuse it; without one, the project's creator supplies the sub
                    // code.
                    if (subCode != null) {
                        listing.setSubCode(subCode);
                        project.getListingSubCodeCreator().registerNumber(listingCode, subCode);
                    } else {
                        listing.setSubCode(project.getListingSubCodeCreator().getListingSubCode(listingCode));
                    }

                }
                listing.setName(name);
                listing.setCalcUnit(unit);
                // The quantity is written with String.valueOf here, while quotas go through
                // formatDecimalByDef.
                listing.setQtyExpr(String.valueOf(qty));
                // 设置特征
                if (!StringUtil.isStringEmptyOrNull(xmtz)) {
                    // Newlines are removed first, then the text is split on tabs, one feature per
                    // piece, so "a\tb\n" gives features "a" and "b". The pieces are copied into a
                    // new list built by CollectionUtil.
                    xmtz = xmtz.replaceAll("\\n", "");
                    String[] split = xmtz.split("\t");
                    List<String> asList = Arrays.asList(split);
                    List<String> features = CollectionUtil.createList(new String[]{});
                    features.addAll(asList);
                    listing.setFeatures(features);
                }
                listingPool.put(code, listing);// 映射到工程量清单池中
            }
        }

            rs.close();
            stat.close();
        } finally {
            CostItemUtil.setAutoListingCode(true);
        }
    }

    private void readLTQuotaData() throws SQLException {
        String sql = "select * from BillRationCollcet_Cost ";
        Statement stat = dbConnect.createStatement();
        ResultSet rs = stat.executeQuery(sql);
        while (rs.next()) {
            String code = rs.getString("DEBH");
            String listingCode = rs.getString("xmbm");
            // The join is on xmbm against the pool keys. Rows for listings that were skipped or
            // never created are dropped.
            Listing listing = listingPool.get(listingCode);
            if (listing == null)
                continue;

            String spec = rs.getString("DEKBH");
            String name = rs.getString("xmmc");
            String unit = rs.getString("dw");
            double qty = FuncMath.roundFloatTo(rs.getDouble("gcl"), 5);
            Quota quota = new Quota();
            listing.add(quota);
            quota.setCode(code);
            quota.setQuotaDef(decideQuotaSpec(code, spec));
            quotaAssistant.applyQuota(project, quota, true);
            quota.setName(name);
            quota.setCalcUnit(unit);
            quota.setQtyExpr(StringUtil.formatDecimalByDef(qty));
        }
        rs.close();
        stat.close();
    }

    // 决定定额规格
    private String decideQuotaSpec(String code, String dekbh) {
        // Starts from the DEKBH mapping, which is null when unmapped. Codes starting with 101 or
        // 201 force TJ05 or ZS05 whatever DEKBH says. For other codes, a '-' switches TJ05 to TJ02
        // and ZS05 to ZS02, so code "3-12" with DEKBH "34010301" gives ZS02. A null code returns
        // the mapped value unchanged.
        String spec = quotaSpecMap.get(dekbh);
        if (code != null) {
            if (code.startsWith("101"))
                spec = "TJ05";
            else if (code.startsWith("201"))
                spec = "ZS05";
            else {
                if (code.indexOf('-') >= 0) {
                    if ("TJ05".equals(spec))
                        spec = "TJ02";
                    else if ("ZS05".equals(spec))
                        spec = "ZS02";
                }
            }
        }
        return spec;
    }

    /**
     * Only connection and project-info failures, plus failures to create the structure, end the
     * import early. Failures while reading quota or listing rows are just recorded, and the partly
     * filled division remains.
     */
    public void doImport(SubProject subProject, String unitProjectType) {
        try {
        buildConnection();
        if (hasError())
            return;
        readProjectInfo();
        if (hasError())
            return;
        if (subProject == null) {
            // A null sub project passed in is replaced by a newly created one named 单项工程.
            subProject = docDir.addSubProject(project, "单项工程", -1);
            if (subProject == null) {
                errInfo.add(0, "无法创建单项工程");
                return;
            }
        }

        // 土建单位工程
        UnitProject unitProject = docDir.addUnitProjectWithNoSpec(subProject, "土建单位工程", unitProjectType, null, null, -1);
        if (unitProject == null) {
            errInfo.add(0, "无法创建单位工程");
            return;
        }

        // 分部工程
        SpecListing spec = docDir.addSpecListing(unitProject, "新增分部工程", -1);
        if (spec == null) {
            errInfo.add(0, "无法创建分部工程");
            return;
        }
        // 建筑面积
        if (jzmj != null)
            setSurveyVal(spec.getSurvey(), "建筑面积", jzmj);
        // 计价方式
        if (project.isQuotaPricingType()) {
            readQuotaType(spec);
        } else
            readListingType(spec);
        } finally {
            // The connection is set to null after closing, so finalize does not close it a second
            // time. A failure here is printed but not recorded in errInfo.
            if (dbConnect != null) {
                try {
                    dbConnect.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                dbConnect = null;
            }
        }
    }
}
