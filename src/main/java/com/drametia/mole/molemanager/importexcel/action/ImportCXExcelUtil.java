/*
 * Imports a CX-format worksheet into a project. Header cells are analysed into column descriptors.
 * Rows are grouped under keys of the form "subproject;unit", and each key is mapped to a
 * SubProject and UnitProject, created through DocumentDirector and cached in the context maps when
 * absent. Each group's rows are then fed through scanner/dealer chains rooted at that unit.
 * Grouping first tries a layout where heading rows carry a level type in the column after the last
 * described one, and otherwise falls back to counting consecutive heading rows. Heading names get
 * a "_n" suffix from the static counter maxID so equal names still give distinct keys.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.excel.TupleChainCXFactory;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** CX格式Excel表的导入工具
 *	
 *	@see ImportCXFXBUtil
 *
 *	@ClassName  ImportCXExcelUtil 
 */
public class ImportCXExcelUtil {

    /**
     * Counter behind the "_n" suffixes; genUniqueID pre-increments it, so the first id after
     * initUniqueID is 1, and deductionUniqueID hands the last id back.
     */
    private static long maxID = 0;

    /** 外部直接调用的导入数据的入口
     * @Title  doImport
     * @param context
     */
    public static void doImport(CXExcelContext context) {
        String result = null;
        Sheet sheet   = context.getSheet();
        try {
            List<CellDescriptor> userDefines = getUserDefines(sheet);
            Tuples<String, List<Row>> datas  = genExcelData(userDefines, sheet, context);
            // No grouped rows means nothing to import, and this returns before the failure message
            // below can be added.
            if(datas == null || datas.isEmpty()) {
                return;
            }
            result = importData(datas, context, userDefines);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> errors = context.getErrors();
        // A null or empty summary counts as failure and adds one message naming the sheet.
        if(StringUtil.isEmpty(result)){
            errors.add(String.format("导入%s失败，未能导入数据", sheet.getSheetName()));
        }
    }

    private static String importData(Tuples<String, List<Row>> datas, CXExcelContext context,
            List<CellDescriptor> userDefines) {
        if(datas.isEmpty()) {
            return "";
        }
        Map<String, SubProject> subProjectMap = context.getSubProjectMap();
        Map<String, UnitProject> unitMap      = context.getUnitMap();
        DocumentDirector director             = new DocumentDirector();
        String result                         = "";
        Project project=context.getProject();
        // Unit-type names come from the quota's "单位工程类别" option and classify each unit created
        // below.
        List<String> unitTypes=getUnitTypes(project);
        for (Iterator<Tuple<String, List<Row>>> iterator = datas.iterator(); iterator.hasNext();) {
            Tuple<String, List<Row>> data = iterator.next();
            String key = data.left();
            UnitProject unitProject = unitMap.get(key);
            // A key not yet in unitMap gets a new unit; its first segment, suffix included, keys
            // the subproject cache, so units under one heading share one SubProject. Example:
            // "单项A_1;单位B_2" gives subkey "单项A_1", subproject name "单项A" and unit name "单位B".
            if(unitProject == null) {
                String subkey          = getSubKey(key);
                String subProjectName  = getSubProjectName(key);
                String unitProjectName = getUnitProjectName(key);
                SubProject subProject  = subProjectMap.get(subkey);
                if(subProject == null) {
                    subProject         = director.addSubProject(project, subProjectName, -1);
                    subProjectMap.put(subkey, subProject);
                }
                String type=genUnitType(unitProjectName,unitTypes);
                unitProject            = director.addUnitProjectWithNoSpec(subProject, unitProjectName, type, null, null, -1);
                unitMap.put(key, unitProject);
            }
            // A unit-cost unit gets a spec listing "新增分部工程" added before its group's rows are
            // imported.
            if(CostItemUtil.isUnitCost(unitProject)){
                director.addSpecListingWithNoCaption(unitProject,"新增分部工程",-1);
            }

            // Summaries of all groups are concatenated into one string.
            result += importData(unitProject, context, userDefines, data.right());
        }
        return result;
    }

    /**
     * Returns the first listed name contained in the unit name, falling back to "土建" when none
     * match or the list is empty. For example, the list ["安装","土建"] and the unit "电气安装" give "安装",
     * so list order decides when several names match.
     */
    private static String genUnitType(String unitProjectName, List<String> nameList) {
        if(CollectionUtil.isEmpty(nameList)){
            return "土建";
        }

        for (String name : nameList) {
            if(unitProjectName.contains(name)) {
                return name;
            }
        }
        return "土建";
    }

    private static List<String> getUnitTypes(Project project) {
        // Without that option the list stays empty and every unit becomes "土建".
        Option option=project.getCostQuota().getCondOption("单位工程类别", null);
        List<String> nameList = new ArrayList<String>();
        if(option!=null) {
            option.getNameList(nameList);
        }
        return nameList;
    }

    private static String getUnitProjectName(String key) {
        // Takes the second segment and strips from its last "_": "A_1;B_2" gives "B". "A_1;" gives
        // "" because String.split drops trailing empty strings.
        String[] split= key.split(";");
        if(split.length>1) {
            String name=split[1];
            int lastIndexOf = name.lastIndexOf("_");
            if(lastIndexOf>-1) {
                return name.substring(0,lastIndexOf);
            }else {
                return name;
            }
        }
        return "";
    }

    private static String getSubProjectName(String key) {
        // Same stripping for the first segment, but it still returns "" whenever there is no
        // second segment.
        String[] split= key.split(";");
        if(split.length>1) {
            String name=split[0];
            int lastIndexOf = name.lastIndexOf("_");
            if(lastIndexOf>-1) {
                return name.substring(0,lastIndexOf);
            }else {
                return name;
            }
        }
        return "";
    }

    private static String getSubKey(String key) {
        // Keeps the "_n" suffix, so headings with equal text stay separate subprojects.
        String[] split= key.split(";");
        if(split.length>1) {
            return split[0];
        }
        return "";
    }

    private static Tuples<String, List<Row>> genExcelData(List<CellDescriptor> userDefines, Sheet sheet, CXExcelContext cxExcelCxt) {
        Tuples<String, List<Row>> tuples = Tuples.create();
        SheetContext context = new SheetContext();
        context.initIndexes(userDefines);
        // The new layout wins when procNewCXFormat reports it; otherwise the heading-count scan
        // below fills the same tuples.
        if(procNewCXFormat(sheet, context, tuples)) {
            return tuples;
        }
        String titleName="";
        String dx="";//大项
        String dw="";//单位
        String key="";
        boolean isSpec = false;
        Row headingRow = null;
        int count=0;
        initUniqueID();
        // A non-empty project structure from the context overrides heading-derived keys: each
        // heading row advances i, and the data rows after the i-th heading go under the key on the
        // right side of that structure entry.
        Tuples<String, String> projectStructure = cxExcelCxt.getProjectStructure();
        // i indexes projectStructure and starts before the first entry; j counts iterated rows so
        // the preceding row can be fetched.
        int i=-1;//分开对应项
        int j=-1;
        for(Row row : sheet) {
            j++;
            if(CXExcelIdentify.canDealRow(sheet, row, context)){
                String name = HSSFUtil.getValue(row, context.getNumberIndex());
                isSpec = CXExcelIdentify.isSpeclisting(sheet, row, context);
                if(projectStructure!=null &&!projectStructure.isEmpty()) {
                    if(isSpec){
                        i++;
                        continue;
                    }else if(i<projectStructure.size()){
                        Row preRow = sheet.getRow(j-1);
                        // The preceding row is passed as heading only when it is itself a heading
                        // row, so only the first data row after a heading carries it.
                        boolean isPreSpec = CXExcelIdentify.isSpeclisting(sheet, preRow, context);
                        preRow=isPreSpec?preRow:null;

                        addRow(tuples, row,preRow,projectStructure.get(i).right());
                        continue;
                    }
                }
                if(isSpec){
                    // The number column is preferred; the name column is the fallback for headings
                    // without a number.
                    if(StringUtil.isStringEmptyOrNull(name)) {
                        name = HSSFUtil.getValue(row, context.getNameIndex());
                    }
                    // Consecutive headings accumulate as "name_n;", with count recording how many
                    // were seen.
                    String newName=name+"_"+genUniqueID();
                    titleName = titleName + newName +";";
                    count++;
                    headingRow = row;
                }else {
                    if(!StringUtil.isStringEmptyOrNull(titleName)) {
                        // getTitleName keeps at most the first two headings and hands back the
                        // last heading's id, since that heading never enters a key.
                        titleName=getTitleName(titleName);
                    }

                    // The heading count sets the level: three headings set both subproject (dx)
                    // and unit (dw), two set a new unit under the current dx, and one or none keep
                    // dx;dw. Example: headings 单项A, 单位B, 分部C then a row give "单项A_1;单位B_2"; later
                    // headings 单位E, 分部F give "单项A_1;单位E_3". More than three headings leave key
                    // empty, so addRow drops the row.
                    if(count==3) {
                        key=titleName;
                        dx=titleName.split(";")[0];
                        dw=titleName.split(";")[1];
                    }else if(count==2) {
                        key=dx+";"+titleName;
                        dw=titleName;
                    }else if(count==1||count==0) {
                        key=dx+";"+dw;
                    }

                    // Only the first data row after the headings carries headingRow.
                    count=0;
                    titleName="";
                    addRow(tuples, row , headingRow, key);
                    key="";
                    headingRow = null;
                }
            }
        }

        return tuples;
    }

    private static boolean procNewCXFormat(Sheet sheet, SheetContext context, Tuples<String, List<Row>> tuples) {
        // levelStack holds the subproject heading at index 0 and the unit at index 1; the enter
        // flags record which levels were seen since the last reset.
        Stack<String> levelStack=new Stack<String>();
        boolean newCXFormat=false;
        boolean enterSub=false;
        boolean enterUnit=false;
        boolean enterFb=false;
        boolean isSpec = false;
        initUniqueID();
        for(Row row : sheet) {
            if(CXExcelIdentify.canDealRow(sheet, row, context)){
                String name = HSSFUtil.getValue(row, context.getNumberIndex());
                isSpec = CXExcelIdentify.isSpeclisting(sheet, row, context);
                if(isSpec){
                    int maxColIndex = context.getMaxColIndex();
                    // A heading row with fewer physical cells than maxColIndex ends the scan as
                    // not the new layout.
                    if(row.getPhysicalNumberOfCells()<maxColIndex) {
                        return false;
                    }
                    // The level type sits in the column after the last described one.
                    String prjType = HSSFUtil.getValue(row, maxColIndex+1);
                    // Once one heading has a type, the layout stays new; if the first heading has
                    // none, the scan returns false before any row is grouped.
                    newCXFormat=newCXFormat?newCXFormat:!StringUtil.isStringEmptyOrNull(prjType);
                    if(!newCXFormat) {
                        return false;
                    }

                    if(prjType.contains("单项")) {
                        String newName = name + "_" + genUniqueID();
                        // A subproject or unit left without a "分项" heading is registered with no
                        // rows, so its key still reaches importData.
                        if(enterSub&&(!enterUnit||!enterFb)) {
                            addRow(tuples,null,null,buildKey(levelStack));
                        }
                        // A new subproject clears the unit level.
                        levelStack.clear();
                        levelStack.push(newName);
                        enterSub=true;
                        enterUnit=false;
                        enterFb=false;
                        continue;
                    }else if(prjType.contains("单位")) {
                        String newName = name + "_" + genUniqueID();
                        if(enterUnit&&!enterFb) {
                            addRow(tuples,null,null,buildKey(levelStack));
                        }
                        // A new unit replaces the previous one under the same subproject; with no
                        // subproject before it, the unit sits alone at index 0 and its key becomes
                        // "unit;".
                        if(levelStack.size()==2) {
                            levelStack.pop();
                        }
                        levelStack.push(newName);
                        enterUnit=true;
                        enterFb=false;
                        continue;
                    }else if(prjType.contains("分项")) {
                        // "分项" headings stay as rows of the current group instead of changing the
                        // key.
                        enterFb=true;
                        addRow(tuples,row,null,buildKey(levelStack));
                        continue;
                    }
                }
                // Data rows, and headings whose type matches none of the three, join the current
                // group; rows before the first heading are skipped because the flag is still
                // false.
                if(newCXFormat) {
                    addRow(tuples,row,null,buildKey(levelStack));
                }
            }
        }
        return newCXFormat;
    }

    /**
     * Two levels give "sub;unit", one gives "sub;", and none gives "", which addRow drops.
     */
    private static String buildKey(Stack<String> levelStack) {
        StringBuilder sb=new StringBuilder();
        if(levelStack.size()>1) {
            sb.append(levelStack.get(0)).append(";").append(levelStack.get(1));
        }
        if(levelStack.size()==1) {
            sb.append(levelStack.get(0)).append(";");
        }
        return sb.toString();
    }

    private static void addRow(Tuples<String, List<Row>> tuples, Row row,
            Row headingRow, String key) {
        // An empty key drops the rows. Rows sharing a key append to one list in order, with
        // headingRow first so a heading precedes its data row. When both rows are null, the entry
        // is still created.
        if(StringUtil.isStringEmptyOrNull(key)) {
            return;
        }
        Tuple<String, List<Row>> obj = tuples.findFirstByLeft(key);
        if(obj == null) {
            List<Row> rows = new ArrayList<Row>();
            obj = new Tuple<String, List<Row>>(key, rows);
            tuples.addTuple(obj);
        }
        List<Row> right = obj.right();
        if(headingRow != null) {
            right.add(headingRow);
        }
        if(row != null) {
            right.add(row);
        }
    }

    private static String getTitleName(String titleName) {
        // Drops the trailing ";" and hands back the last id. One heading is kept as is, two give
        // the first, and three or more give the first two: "A_1;B_2;C_3;" gives "A_1;B_2".
        titleName = titleName.substring(0,titleName.length() - 1);
        deductionUniqueID();
        String[] split=titleName.split(";");
        if(split.length>0) {
            if(split.length==1) {
                return titleName;
            }else if(split.length==2) {
                return split[0];
            }else {
                return split[0]+";"+split[1];
            }
        }

        return "";
    }

    /** CostItem数据导入
     *
     * @Title  importData
     * @param root
     * @param cxContext
     * @param descriptors
     * @param rows
     * @return
     */
    public static String importData(CostItem root, CXExcelContext cxContext, List<CellDescriptor> descriptors, List<Row> rows) {
        Sheet sheet                      = cxContext.getSheet();
        // Config is rebuilt for each call, so pricing type and quota name follow the root's
        // project.
        SpecialExcelImportConfig config  = getConfig(root, cxContext.getType());
        if (root != null && sheet != null
                && descriptors != null && config != null){
            // 根节点须位于分部清单下，或本身为单位工程
            if(!(root.getOwner() instanceof SpecListing)&&!(root instanceof UnitProject)){
                return null;
            }

            // A fresh context per call keeps listing and quota counts separate for each group.
            SheetContext context = new SheetContext();
            context.initIndexes(descriptors);
            context.setRoot(root);
            context.setImportPosition(config.getImportPostion());

            // Each row goes to the first chain whose scanner accepts it, so chain order from the
            // factory sets priority; rows no scanner accepts are ignored.
            List<Tuple<IRowScanner, IRowDealer>> chains = TupleChainCXFactory.createTupleChain(context, descriptors, sheet, config);
            rowloop:
                for (Row row : rows) {
                    if(row==null) {
                        continue;
                    }
                    for (Tuple<IRowScanner, IRowDealer> chain : chains) {
                        if (chain.left().canDealRow(row, context)) {
                            chain.right().dealRow(row, context);
                            continue rowloop;
                        }
                    }
                }
            // Each dealer's dealAllDataGot runs once, after all rows have been dealt.
            for (Tuple<IRowScanner, IRowDealer> chain : chains) {
                chain.right().dealAllDataGot(context);
            }
            return getImportResult(config,context);
        }
        // Null is returned when the root, sheet, descriptors or config is missing.
        return null;
    }

    private static String getImportResult(SpecialExcelImportConfig config,
            SheetContext context) {
        // Listing mode reports listing and quota counts, quota mode only quotas; any other type
        // yields "", which doImport treats as failure.
        if(config.getType() == PricingType.LISTING) {
            return String.format("导入完成，共导入%d条清单，%d条定额", context.getListingSize(), context.getQuotaSize());
        }else if(config.getType() == PricingType.QUOTA) {
            return String.format("导入完成，共导入%d条定额", context.getQuotaSize());
        }
        return "";
    }

    /**
     * Import position is GrpListing when the sheet type's position names it, ignoring case, and
     * StepCost otherwise.
     */
    private static SpecialExcelImportConfig getConfig(CostItem costItem, SheetType type) {
        return new SpecialExcelImportConfig()
                .importSpec(true)
                .fixWidth11Listing(true)
                .autoSetSubCode(false)
                .importCtrlPrice(false)
                .importCtrlTotal(false)
                .changeQuotaProp(false)
                .escapeStr("T,H,S,换")
                .applyQuota(true)
                .importFeature(false)
                .specialSpec("TJ02")
                .pricingType(getProjectPricingType(costItem))
                .importPosition(isGrpListing(type) ? GrpListing.class : StepCost.class)
                .scanType(SpecialExcelImportConfig.ScanType.NUMBER)
                .autoCombineSpec(true)
                .costQuotaName(CostQuotaUtil.getCostQuotaName(costItem));
    }

    private static boolean isGrpListing(SheetType type) {
        String position = type.getPosition();
        return StringUtil.sameStrIgnoreCase(position, "GrpListing");
    }

    private static List<CellDescriptor> getUserDefines(Sheet sheet) {
        HeaderAnalyzer analyzer          = new HeaderAnalyzer();

        // Descriptors found in the sheet header get their properties from HSSFUtil.guessProperty
        // before they index columns.
        List<CellDescriptor> cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);
        HSSFUtil.guessProperty(cellDescriptors);
        return cellDescriptors;

    }

    private static PricingType getProjectPricingType(CostItem costItem) {
        PricingType type = null;
        // Reads the survey item "计价方式" of the root project; a non-project root, a missing item or
        // an unmatched name leaves LISTING.
        if(costItem != null && costItem.getRoot() instanceof Project) {
            Project project  = (Project)costItem.getRoot();
            SurveyItem item  = project.getSurvey().getItemByName("计价方式");
            if(item != null) {
                type = PricingType.getTypeFromName(item.getValue());
            }
        }
        if(type == null) {
            type = PricingType.LISTING;
        }
        return type;
    }

    private static synchronized long genUniqueID(){
        return ++maxID;
    }

    private static synchronized long deductionUniqueID(){
        return --maxID;
    }

    /**
     * Both grouping passes call this first, so ids restart at 1 for each pass.
     */
    private static void initUniqueID(){
        maxID=0;
    }

}
