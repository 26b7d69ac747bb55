/*
 * Serves material-library lookups and edits against one or more H2 databases reached through
 * CommonOperator wrappers, covering the material table, its bcpcontent composition rows, the
 * materialType chapter tree, quota tables and priced views built from period price files. Reads
 * usually walk the injected operators list and either stop at the first hit or merge hits, while
 * writes and chapter queries always go to operators.get(0). A second set of operators is built on
 * demand from the ConnectionManager for a MateDest, either the requested library alone or its
 * source key plus the user library, to check cross-library duplicates and content links. Price
 * queries load a code-to-PeriodInfo map, re-key it according to the source key, page over it in
 * memory and attach decrypted prices to matching rows. Both setOperators and setConnectionManager
 * must be called before use, since nearly every method dereferences them.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.pojo.Bcpcontent;
import com.drametia.atom.service.pojo.Material;
import com.drametia.atom.service.pojo.MaterialType;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.ExtendMaterialDataModel;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.atom.transfer.listing.model.MaterialCodeMap;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.IllegalBlockSizeException;

/**
 * Holds no per-call state besides the injected operators and connection manager, so each public
 * method builds its SQL and result lists afresh; the MateDest argument is read only where a method
 * needs the source type or source key.
 */
public class MaterialServiceImpl implements IMaterialService{
	
	/** 操作封装类 */
	private List<CommonOperator> operators;
	
    /**
     * 系统材料库
     */
	private final char MATERIAL_SOURCE = 'S';
    
	/**
     * 用户材料库
     */
    private final char USERMATERIAL_SOURCE = 'C';
    
    /**
     * 用户材料库DBKEY
     */
    private final String USERMATERIAL_DB_KEY = "USERMATERIAL";
    
    /**
     * Source key whose price map is re-keyed from Mno to MateMno through doChangePriceMap before
     * priced queries match it against MateMno.
     */
    private final String FJ_DB_KEY = "FJMATERIAL";
    
    /**
     * Source key whose price map keys are shortened by doChangePriceMapHY; any source key other
     * than this one and FJ_DB_KEY makes priced queries match the raw map keys against Mno instead.
     */
    private final String HY_DB_KEY = "MATERIAL";
    
    /** 连接池管理 */
	private ConnectionManager manager; 
	
	/**
	 * Returns null for an empty code, otherwise a list merged over every injected operator. Each
	 * database contributes at most its first row with this Mno, followed by that row's component
	 * materials when it has content; an empty list means no database had the code.
	 */
	@Override
	public List<MaterialDataModel> queryMaterialsByCode(String code,
			MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			return null;
		}
		List<MaterialDataModel> queryResultList = new ArrayList<MaterialDataModel>();
		// Each database is asked in turn, so a code present in two databases contributes two
		// entries plus their components.
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where Mno=?";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql, code);
			// getResult returns null for no match, which the size check below skips.
			list = this.getResult(list,operator,dest);
			if(list!=null&&list.size()>0){
				queryResultList.addAll(list);
			}
		}
		return queryResultList;
	}

	/**
	 * Keeps only the first row of list even if the query matched several. When that row is flagged
	 * hasContent, its bcpcontent rows (keyed by No equal to its Mno) are attached to it and the
	 * component materials they name are appended after it. Returns null for an empty list.
	 */
	private List<MaterialDataModel> getResult(List<MaterialDataModel> list,CommonOperator operator,MateDest dest) {
		if(CollectionUtil.isEmpty(list))
			return null;
		List<MaterialDataModel> result = new ArrayList<>();
		MaterialDataModel model = list.get(0);
		result.add(model);
		if(model.isHasContent()){
			//查询含量表数据
			String sql = "select mno as materialCode, fjmno as mateMaterialCode, "
					+ "RCJTCode as rcjtCode, Qty from bcpcontent where No=?";
			List<ContentDataModel> contentList = operator
					.queryList(ContentDataModel.class, sql, model.getNumber());
			// The model is mutated here, so a caller that ignores the returned list still sees the
			// content rows on the model it passed in.
			model.setContentDataModelList(contentList);
			List<MaterialDataModel> materialList = this.getMaterialList(contentList,dest);
			if(materialList!=null&&materialList.size()>0){
				result.addAll(materialList);
			}
		}
		return result;
	}

	/**
	 * Looks up every content row's Mno in each database from getAllDBList, that is the
	 * destination's source-key database followed by the user library, so a component present in
	 * both appears twice. With two content rows and two databases this runs four queries. Returns
	 * null for no content rows and an empty list when no connection could be opened.
	 */
	private List<MaterialDataModel> getMaterialList(
			List<ContentDataModel> contentList,MateDest dest) {
		if(CollectionUtil.isEmpty(contentList))
			return null;
		List<MaterialDataModel> queryResult = new ArrayList<MaterialDataModel>();
		// These operators are created fresh from the connection manager on each call rather than
		// taken from the injected list.
		List<CommonOperator> allDBList = this.getAllDBList(dest);
		if (CollectionUtil.isEmpty(allDBList)) {
			return queryResult;
		}
		for (CommonOperator operator : allDBList) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where Mno = ?";
			for (ContentDataModel content : contentList) {
				List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql,
						content.getMaterialCode());
				if (!CollectionUtil.isEmpty(list)) {
					queryResult.addAll(list);
				}
			}
		}
		return queryResult;
	}

	/**
	 * Same flow as queryMaterialsByCode but matched on MateMno; getResult still uses each hit's
	 * Mno to find its content rows.
	 */
	@Override
	public List<MaterialDataModel> queryMaterialsByMateCode(String mateCode,
			MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			return null;
		}
		List<MaterialDataModel> queryResultList = new ArrayList<MaterialDataModel>();
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell, "
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where MateMno=?";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql, mateCode);
			list = this.getResult(list,operator,dest);
			if(list!=null&&list.size()>0){
				queryResultList.addAll(list);
			}
		}
		return queryResultList;
	}

	/**
	 * Returns the direct children of chapterCode in the materialType tree, or the top level when
	 * it is empty, always from the first operator. ChapterManager.getNextLengthOfMate gives the
	 * code length of the next level for the source type, and rows are chosen by that exact length
	 * plus the parent prefix, sorted by code.
	 */
	@Override
	public List<Chapter> queryChapters(String chapterCode,MateDest dest) {
		char mateSource = dest.getSourceType();
		List<Chapter> result = new ArrayList<Chapter>();
		ChapterManager chapterManager = ChapterManager.getInstance();
		if (StringUtil.isStringEmptyOrNull(chapterCode)) {
			// For the user library an empty materialType table is seeded with the 'BC' chapter
			// before the top level is read.
			if (dest.getSourceType() == USERMATERIAL_SOURCE) {
				this.addChapterIfEmpty();
			}
			int nextLength = chapterManager.getNextLengthOfMate(0, mateSource);
			String sql = "select code as chapterCode, name as chapterName from materialType "
					+ " where length(code)=? order by code";
			result = operators.get(0).queryList(Chapter.class, sql, nextLength);
		} else {
			int nextLength = chapterManager.getNextLengthOfMate(
					chapterCode.length(), mateSource);
			String sql = "select code as chapterCode, name as chapterName from materialType  where "
					+ "length(code)=? and code like ? order by code";
			// The parent code plus '%' keeps only descendants and the length condition narrows
			// them to one level; for example parent '01' with a next length of 4 matches '0101'
			// but neither '01' nor '010101'.
			result = operators.get(0).queryList(Chapter.class, sql, nextLength,
					chapterCode + "%");
		}
		return result;
	}
	
	/**
	 * Returns null for an empty code or an unknown chapter; otherwise the name from the first
	 * operator's materialType row.
	 */
	@Override
	public String queryChapterName(String chapterCode,MateDest dest) {
		if(StringUtil.isStringEmptyOrNull(chapterCode))
			return null;
		if (dest.getSourceType() == USERMATERIAL_SOURCE) {
			this.addChapterIfEmpty();
		}
		//1、查询已存在的编码
		Chapter result = new Chapter();
		String sql = "select code as chapterCode, name as chapterName from materialType "
				+ " where code=?";
		result = operators.get(0).query(Chapter.class, sql, chapterCode);
		if(result!=null){
			return result.getChapterName();
		}
		return null;
	}

	/**
	 * 如果没有大类数据则添加补充材料大类
	 */
	private void addChapterIfEmpty() {
		// Runs only when materialType holds no rows at all, so an existing tree is never touched
		// and repeated calls insert at most once; a failed insert is printed and ignored.
		String sql = "select count(*) from materialtype";
		int queryNumber = operators.get(0).queryNumber(sql);
		if (queryNumber > 0) {
			return;
		}
		String chapterName = "补充材料";
		String insertSql = "insert into materialtype(code,name) values('BC',?)";
		try {
			operators.get(0).update(insertSql, chapterName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages through visible (needshow=true) materials whose mtcode starts with chapterCode,
	 * ordered by MateMno, using the first operator's page query paired with a count query on the
	 * same filter; returns null for an empty chapter code.
	 */
	@Override
	public IResponseDataNPage queryList(String chapterCode,
			IRequestPage requestPage,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(chapterCode)) {
			return null;
		}
		String searchSql = "select Mno as number,MateMno as mateNumber,"
				+ "MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material where needshow=true and mtcode like ? order by MateMno asc";
		String countSql = "select count(*) from material  where needshow=true and mtcode like ? ";
		String queryValue = chapterCode + "%";
		IResponseDataNPage dataNPage = operators
				.get(0)
				.buildPageQuery(MaterialDataModel.class, searchSql, countSql)
				.query(requestPage, queryValue);
		// Each returned row's type is overwritten with the requested chapter, so a material stored
		// under '0101' and listed from chapter '01' reports type '01'.
		this.fillChapterToDataNPage(chapterCode,dataNPage);
		return dataNPage;
	}

	/**
	 * Does nothing for a null page or when its data is not a List; the unchecked cast relies on
	 * the page query above having produced MaterialDataModel rows.
	 */
	private void fillChapterToDataNPage(String chapterCode, IResponseDataNPage dataNPage) {
		if(dataNPage==null)
			return;
		Object data = dataNPage.getData();
		if(!(data instanceof List))
			return;
		@SuppressWarnings("unchecked")
		List<MaterialDataModel> models = (List<MaterialDataModel>)data;
		fillChapterToModels(chapterCode,models);
	}
	
	private void fillChapterToModels(String chapterCode,List<MaterialDataModel> models){
		if(models==null)
			return;
		for(MaterialDataModel model:models){
			model.setType(chapterCode);
		}
	}

	/**
	 * Loads every valid price from the named period file and returns null when there is none. The
	 * source key then picks the matching strategy: FJ_DB_KEY and HY_DB_KEY re-key the map and
	 * match keys against MateMno with in-memory paging, while any other key matches keys against
	 * Mno over every material in the chapter.
	 */
	@Override
	public IResponseDataNPage queryListPrice(String chapterCode,
			IRequestPage requestPage,String periodFileName,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(chapterCode)) {
			return null;
		}
		// 获取本地所有有效价格 
		Map<String,PeriodInfo> codePriceMap = PeriodInfoServiceImpl.getAllExitCode(null,periodFileName);
		// No prices means no priced listing, whatever the chapter holds.
		if(codePriceMap==null||codePriceMap.isEmpty())
			return null;
		if(FJ_DB_KEY.equals(dest.getSourceKey())){
			codePriceMap = this.doChangePriceMap(codePriceMap);
		}else if(HY_DB_KEY.equals(dest.getSourceKey())){
			codePriceMap = this.doChangePriceMapHY(codePriceMap);
		}else{
			return this.getQueryListPriceByMateChapter(chapterCode,requestPage,codePriceMap);
		}
		return this.getQueryListPrice(chapterCode,requestPage,codePriceMap);
	}
	
	/**
	 * Every key is stored with its last character removed, and keys starting with F or H
	 * additionally keep their full form; for example 'F12' yields both 'F12' and 'F1', while
	 * '3456' yields only '345'. Keys must be at least one character long, and a shortened key
	 * shared by two entries keeps whichever value is put last in iteration order.
	 */
	private Map<String, PeriodInfo> doChangePriceMapHY(
			Map<String, PeriodInfo> codePriceMap) {
		Map<String,PeriodInfo> resultMap = new HashMap<String,PeriodInfo>();
		if(CollectionUtil.isMapEmpty(codePriceMap))
			return resultMap;
		for(Map.Entry<String, PeriodInfo> entry:codePriceMap.entrySet()){
			String mno = entry.getKey();
			if(mno.startsWith("F")||mno.startsWith("H")){
				resultMap.put(mno, entry.getValue());
			}else{
				resultMap.put(mno.substring(0,mno.length()-1), entry.getValue());
			}
			resultMap.put(mno.substring(0,mno.length()-1), entry.getValue());
		}
		return resultMap;
	}

	/**
	 * 数据处理
	 * 			修改材料编码内容变更
	 * @param codePriceMap
	 * @return
	 */
	private Map<String,PeriodInfo> doChangePriceMap(Map<String,PeriodInfo> codePriceMap){
		
		// Builds a map keyed by MateMno: each material whose Mno has a price carries that price
		// over under its MateMno, so a price stored under Mno 'A01' for a row with MateMno 'B07'
		// ends up under 'B07'. Prices whose code is not an Mno in the first operator's material
		// table are dropped.
		Map<String,PeriodInfo> resultMap = new HashMap<String,PeriodInfo>();
		String sql = "select Mno as oldCode,MateMno as newCode from material";
		List<MaterialCodeMap> materialCodeList = operators.get(0).queryList(MaterialCodeMap.class, sql);
		// Scans the full material table, so the cost grows with library size rather than with the
		// number of prices.
		for (MaterialCodeMap materialCodeMap : materialCodeList) {
			String oldCode = materialCodeMap.getOldCode();
			if (codePriceMap.containsKey(oldCode)) {
				resultMap.put(materialCodeMap.getNewCode(), codePriceMap.get(oldCode));
			}
		}
		return resultMap;
	}
	
	/**
	 * Pages over priced codes rather than over materials: the sorted codes under chapterCode are
	 * cut to the requested page, only those codes are looked up by MateMno, and the reported total
	 * is the number of priced codes. A priced code with no material row therefore shortens the
	 * page without lowering the total.
	 */
	private IResponseDataNPage getQueryListPrice(String chapterCode,
			IRequestPage requestPage,Map<String,PeriodInfo> codePriceMap) {
		if(codePriceMap.isEmpty())
			return null;
		// 整理有价格的code
		List<String> searchPriceList = this.collectCodePrice(codePriceMap,chapterCode);
		
		if(CollectionUtil.isEmpty(searchPriceList))
			return null;
		
		List<String> resultPriceList = this.filterSearchPriceList(searchPriceList,requestPage);
		
		if(CollectionUtil.isEmpty(resultPriceList))
			return null;
		
		// 查询材料
		String searchCodes = this.genSearchCodes(resultPriceList);
		// The code list ends with a comma, which substring drops; this point is only reached with
		// a non-empty list, so the substring bound stays valid.
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material "
				+ "where MateMno in("+ searchCodes.substring(0,searchCodes.length()-1)
				+ ")" + " order by MateMno asc";
		List<ExtendMaterialDataModel> materialList = operators
				.get(0)
				.queryList(
						ExtendMaterialDataModel.class, searchSql);
		// 整理材料
		materialList = this.genMaterialList(materialList,codePriceMap);
		
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, materialList, searchPriceList.size());
	}
	
	/**
	 * Loads every material in the chapter regardless of needshow, keeps those whose Mno has a
	 * price, and reports the kept count as the total; the whole kept list is handed to the page
	 * builder.
	 */
	private IResponseDataNPage getQueryListPriceByMateChapter(String chapterCode,
			IRequestPage requestPage,Map<String,PeriodInfo> codePriceMap) {
		if(codePriceMap.isEmpty())
			return null;
		// 查询材料
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material "
				+ "where    mtcode like ?" + " order by MateMno asc";
		List<ExtendMaterialDataModel> materialList = operators
				.get(0)
				.queryList(
						ExtendMaterialDataModel.class, searchSql, chapterCode + "%");
		// 整理材料
		materialList = this.genMaterialListByNo(materialList,codePriceMap);
		
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, materialList, materialList.size());
	}
	
	/**
	 * Matches price entries by the trimmed Mno, decrypts each matched entry and sets market price,
	 * before-tax price and source on the row, returning only matched rows in query order. The
	 * price string must parse as a double or Double.valueOf throws NumberFormatException, while an
	 * unparsable before-tax price becomes 0.
	 */
	private List<ExtendMaterialDataModel> genMaterialListByNo(List<ExtendMaterialDataModel> searchList,
			Map<String, PeriodInfo> codePriceMap) {
		List<ExtendMaterialDataModel> materialList = new ArrayList<ExtendMaterialDataModel>();
		PeriodInfo periodInfo;
		for (ExtendMaterialDataModel extendMaterialDataModel : searchList) {
			String mateNumber = extendMaterialDataModel.getNumber();
			if (extendMaterialDataModel!=null&&!StringUtil
					.isStringEmptyOrNull(mateNumber)
					&& codePriceMap.containsKey(mateNumber.trim())) {
				periodInfo = codePriceMap.get(mateNumber.trim());
				try {
					// If cloning fails the exception is printed and periodInfo keeps the entry as
					// stored in the map.
					periodInfo = PeriodInfoServiceImpl.decryptPrice(periodInfo);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				extendMaterialDataModel
						.setMarketPrice(Double.valueOf(periodInfo
								.getPriceStr()));
				String befPriceStr = periodInfo.getBeforeTaxPrice();
				double befPrice = 0;
				if (NumberUtil.isDouble(befPriceStr)) {
					befPrice = Double.valueOf(befPriceStr);
				}
				extendMaterialDataModel.setBeforeTaxPrice(befPrice);
				extendMaterialDataModel.setSource(periodInfo.getSource());
				materialList.add(extendMaterialDataModel);
			}
		}
		
		return materialList;
	}

	/**
	 * Quotes each code and appends a comma after every one, so the codes A1 and B2 become
	 * 'A1','B2', with a trailing comma that callers strip before placing the text in an IN list;
	 * an empty list gives an empty string.
	 */
	private String genSearchCodes(List<String> resultPriceList) {
		StringBuilder searchCodes = new StringBuilder();
		for (String code : resultPriceList) {
			searchCodes.append("'" + code + "'" + ",");
		}
		return searchCodes.toString();
	}

	/**
	 * Cuts a 1-based page out of the list: page 3 with size 20 gives endIndex 60 and startIndex
	 * 40, so indices 40 to 59 are returned, fewer when the list is shorter and none when
	 * startIndex lies past its end.
	 */
	private List<String> filterSearchPriceList(
			List<String> searchPriceList, IRequestPage requestPage) {
		List<String> result = new ArrayList<String>();
		int currentPage = requestPage.getCurrentPage();
		int pageSize = requestPage.getPageSize();
		int endIndex = currentPage * pageSize;
		int startIndex = endIndex - pageSize;
		for(int index = startIndex;index < endIndex && index < searchPriceList.size();index++){
			result.add(searchPriceList.get(index));
		}
		return result;
	}
	/**
	 * 
	 * 			整理有价格的code
	 * @param codePriceMap
	 * @return
	 */
	private List<String> collectCodePrice(
			Map<String, PeriodInfo> codePriceMap,String chapterCode) {
		// Keeps every key when chapterCode is empty, otherwise only keys starting with it, then
		// sorts them so page cuts are stable between calls; chapter '01' keeps '0103' and '0101'
		// and returns them as '0101', '0103'.
		List<String> result = new ArrayList<String>();
		Set<Map.Entry<String, PeriodInfo>> entrySet = codePriceMap.entrySet();
		for (Map.Entry<String, PeriodInfo> entry : entrySet) {
			String key = entry.getKey();
			if(StringUtil.isStringEmptyOrNull(chapterCode)){
				result.add(key);
			}else{
				if(key.startsWith(chapterCode)){
					result.add(key);
				}
			}
		}
		Collections.sort(result);
		return result;
	}
	/**
	 * 生成材料列表
	 * 			整理材料
	 * @param searchList
	 * @param codePriceMap 
	 * @return
	 */
	private List<ExtendMaterialDataModel> genMaterialList(
			List<ExtendMaterialDataModel> searchList,Map<String,PeriodInfo> codePriceMap) {
		// Same as genMaterialListByNo but matched on the trimmed MateMno, which is what the maps
		// re-keyed by doChangePriceMap and doChangePriceMapHY hold.
		List<ExtendMaterialDataModel> materialList = new ArrayList<ExtendMaterialDataModel>();
		PeriodInfo periodInfo;
		for (ExtendMaterialDataModel extendMaterialDataModel : searchList) {
			String mateNumber = extendMaterialDataModel.getMateNumber();
			if (extendMaterialDataModel!=null&&!StringUtil
					.isStringEmptyOrNull(mateNumber)
					&& codePriceMap.containsKey(mateNumber.trim())) {
				periodInfo = codePriceMap.get(mateNumber.trim());
				try {
					periodInfo = PeriodInfoServiceImpl.decryptPrice(periodInfo);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				extendMaterialDataModel
						.setMarketPrice(Double.valueOf(periodInfo
								.getPriceStr()));
				String befPriceStr = periodInfo.getBeforeTaxPrice();
				double befPrice = 0;
				if (NumberUtil.isDouble(befPriceStr)) {
					befPrice = Double.valueOf(befPriceStr);
				}
				extendMaterialDataModel.setBeforeTaxPrice(befPrice);
				extendMaterialDataModel.setSource(periodInfo.getSource());
				materialList.add(extendMaterialDataModel);
			}
		}
		return materialList;
	}
	/**
	 * Searches visible materials whose MateMno, name, spell or spec contains the escaped key,
	 * trying each operator in turn and returning the first non-null page; the next database is
	 * tried only when a page query returns null.
	 */
	@Override
	public IResponseDataNPage quickQuery(String key, IRequestPage requestPage,
			MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(key)) {
			return null;
		}
		for (CommonOperator operator : operators) {
			String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material "
					+ "where needshow=true and( MateMno like ? or MName like ? or spell like ? or spec like ?) order by MateMno asc";
			String countSql = "select count(*) from material  where needshow=true and( MateMno like ? or MName like ? or spell like ? or spec like ?)";
			// The same pattern fills all four placeholders in both the row query and the count
			// query.
			String queryValue = "%" + Tools.escapeSqlStr(key) + "%";
			IResponseDataNPage dataNPage = operator
					.buildPageQuery(MaterialDataModel.class, searchSql,
							countSql)
					.query(requestPage, queryValue, queryValue, queryValue,
							queryValue);
			if(dataNPage!=null){
				return dataNPage;
			}
		}
		return null;
	}

	/**
	 * Passing a null field name makes decideField search all five columns.
	 */
	@Override
	public IResponseDataNPage queryByAllField(String key, int matchType,IRequestPage requestPage,MateDest dest){
		return queryByField(key,null,matchType,requestPage,dest);
	}
	/**
	 * 生成查询字段
	 * @param filedName
	 * @return
	 */
	private String[] decideField(String filedName) {
		// Maps the Chinese field labels to column names; any other label, including null, falls
		// through to all five searchable columns.
		if("编号".equals(filedName)){
			return new String[]{"MateMno"};
		}else if("名称".equals(filedName)){
			return new String[]{"MName"}; 
		}else if("规格".equals(filedName)){
			return new String[]{"spec"};
		}else if("首字母".equals(filedName)){
			return new String[]{"spell"};
		}else if("单位".equals(filedName)){
			return new String[]{"unit"};
		}
		return new String[]{"MateMno", "MName", "spec", "spell", "unit"};
	}
	/**
	 * Builds one WHERE clause shared by the row and count queries: within a field every key term
	 * must match (joined by and), and fields are alternatives (joined by or, in parentheses when
	 * there are several). Because and binds tighter than or, all five fields with two terms give
	 * MateMno like ? and MateMno like ? or MName like ? and MName like ? and so on, with ten
	 * parameters. Returns the first non-null page across operators.
	 */
	private IResponseDataNPage queryByField(String key,
			String fieldName, int matchType, IRequestPage requestPage,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(key)) {
			return null;
		}

		for (CommonOperator operator : operators) {
			// The key is trimmed before splitting, so in mode 1 a leading space never becomes a
			// leading wildcard.
			String[] splitKeyArr = this.resetKeyArrByMatchType(matchType,
					key.trim());
			String matchName = this.getMatchNameByMatchType(matchType);
			
			StringBuilder startsql = new StringBuilder();
			startsql.append("select Mno as number,MateMno as mateNumber,"
					+ "MName as name,").append("RCJTCode as RCJType,mtcode as type,")
					.append("spec,unit,ctype,hascontent,").append("price,spell,matesrc as matesrcstr,erpCode,erpRemark ,"
					+ "afterTaxPrice, beforeTaxPrice from material");			
			StringBuilder wheresql = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			wheresql.append(" where needshow=true and ");
			String[] fields = decideField(fieldName);
			if(fields.length > 1)	wheresql.append("(");
			for(int i = 0 ; i < fields.length; i++){
				String field = fields[i];
				if(i > 0 )	wheresql.append(" or ");
				for(int j = 0; j < splitKeyArr.length; j++){
					if(j > 0)	wheresql.append(" and ");
					wheresql.append(field)
							.append(' ')
							.append(matchName)
							.append(' ').append('?');
					// Parameters are added in the same order as the placeholders, field by field
					// and term by term.
					params.add(splitKeyArr[j]);
				}
			}
			if(fields.length > 1)	wheresql.append(")");
			startsql.append(wheresql.toString());
			startsql.append(" order by MateMno asc");
			// The count reuses the exact WHERE text, so totals agree with the rows being paged.
			StringBuilder countSql = new StringBuilder("select count(*) from material")
					.append(wheresql.toString());
			IResponseDataNPage dataNPage = operator
					.buildPageQuery(MaterialDataModel.class,
							startsql.toString(), countSql.toString())
					.query(requestPage, params.toArray());
			if (dataNPage != null) {
				return dataNPage;
			}
		}
		return null;
	}
	
	@Override
	public IResponseDataNPage queryBySingleField(String key, String fieldName,
			int matchType, IRequestPage requestPage,MateDest dest) {
		return this.queryByField(key,fieldName,matchType,requestPage,dest);
	}

	/**
	 * Type 2 uses exact equality; every other type uses like, matching the patterns built by
	 * resetKeyArrByMatchType.
	 */
	private String getMatchNameByMatchType(int matchType) {
		return matchType==2 ?"=":"like";
	}

	// 2：精确匹配；1：按顺序模糊匹配；其他：按空格拆分后模糊匹配
	private String[] resetKeyArrByMatchType(int matchType,String key){
		// Type 2 keeps the key as one exact term. Type 1 turns spaces into wildcards and adds a
		// trailing one, so 'steel bar' becomes 'steel%bar%' and must start with 'steel'. Any other
		// type splits on single spaces, drops empty pieces and wraps each in %, so 'steel  bar'
		// becomes '%steel%' and '%bar%'.
		switch (matchType) {
			case 2:{
				return new String[]{key};
			}
			case 1:{
				return new String[]{key.replace(' ', '%') + "%"};
			}
			default:{
				String[] splitArr = key.split(" ");
				List<String> res = new ArrayList<String>();
				for(String split:splitArr){
					String sql = split;
					if(!StringUtil.isStringEmptyOrNull(sql)){
						res.add("%" + sql +"%");
					}
				}
				return res.toArray(new String[0]);
			}
		}
	}

	/**
	 * Like queryListPrice but driven by a search key: returns null when the key or the price map
	 * is empty, re-keys the map and matches on MateMno for the FJ and HY source keys, and
	 * otherwise matches the raw keys on Mno.
	 */
	@Override
	public IResponseDataNPage quickQueryPrice(String key,
			IRequestPage requestPage,String periodFileName,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(key)) {
			return null;
		}
		// 获取本地所有有效价格 
		Map<String,PeriodInfo> codePriceMap = PeriodInfoServiceImpl.getAllExitCode(null,periodFileName);
		if(codePriceMap==null||codePriceMap.isEmpty())
			return null;
		
		if(FJ_DB_KEY.equals(dest.getSourceKey())){
			codePriceMap = this.doChangePriceMap(codePriceMap);
		}else if(HY_DB_KEY.equals(dest.getSourceKey())){
			codePriceMap = this.doChangePriceMapHY(codePriceMap);
		}else{
			return this.getQuickQuery17Price(key,requestPage,codePriceMap);
		}
		
		return this.getQuickQueryPrice(key,requestPage,codePriceMap);
	}

	/**
	 * Unlike quickQuery this search has no needshow filter. The loop returns on its first pass, so
	 * only the first operator is queried; null comes back when none of its matches is priced, and
	 * the total is the number of priced matches.
	 */
	private IResponseDataNPage getQuickQuery17Price(String key,
			IRequestPage requestPage, Map<String, PeriodInfo> codePriceMap) {
		if(codePriceMap.isEmpty())
			return null;
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,"
				+ "RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material "
				+ "where MateMno like ? or MName like ? or spell like ? or spec like ? order by MateMno asc";
		String queryValue = "%" + Tools.escapeSqlStr(key) + "%";
		for (CommonOperator operator : operators) {
			List<ExtendMaterialDataModel> searchList = operator
					.queryList(
							ExtendMaterialDataModel.class, searchSql,
							queryValue, queryValue, queryValue, queryValue);
			List<ExtendMaterialDataModel> materialList = this.genMaterialListByNo(
					searchList, codePriceMap);
			if (CollectionUtil.isEmpty(materialList)) {
				return null;
			}
			return ResponseDataNPageBuilder.buildResponseDataNPage(
					requestPage, materialList, materialList.size());
		}
		return null;
	}

	/**
	 * Searches the first operator, keeps priced rows matched by MateMno and pages them in memory;
	 * the total counts all priced matches, and null is returned when the requested page is empty,
	 * for example page 4 of size 20 with only 50 matches.
	 */
	private IResponseDataNPage getQuickQueryPrice(String key,
			IRequestPage requestPage,Map<String,PeriodInfo> codePriceMap) {
		if(codePriceMap.isEmpty())
			return null;
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,"
				+ "RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material "
				+ "where MateMno like ? or MName like ? or spell like ? or spec like ? order by MateMno asc";
		String queryValue = "%" + Tools.escapeSqlStr(key) + "%";
		for (CommonOperator operator : operators) {
			List<ExtendMaterialDataModel> searchList = operator
					.queryList(
							ExtendMaterialDataModel.class, searchSql,
							queryValue, queryValue, queryValue, queryValue);
			List<ExtendMaterialDataModel> materialList = this.genMaterialList(
					searchList, codePriceMap);
			List<ExtendMaterialDataModel> resultList = this
					.filterMaterialList(materialList, requestPage);
			if (CollectionUtil.isEmpty(resultList)) {
				return null;
			}
			return ResponseDataNPageBuilder.buildResponseDataNPage(
					requestPage, resultList, materialList.size());
		}
		return null;
	}
	
	/**
	 * Same 1-based page arithmetic as filterSearchPriceList, applied to material rows instead of
	 * codes.
	 */
	private List<ExtendMaterialDataModel> filterMaterialList(
			List<ExtendMaterialDataModel> materialList, IRequestPage requestPage) {
		List<ExtendMaterialDataModel> result = new ArrayList<ExtendMaterialDataModel>();
		int currentPage = requestPage.getCurrentPage();
		int pageSize = requestPage.getPageSize();
		int endIndex = currentPage * pageSize;
		int startIndex = endIndex - pageSize;
		for(int index = startIndex;index < endIndex && index < materialList.size();index++){
			result.add(materialList.get(index));
		}
		return result;
	}

	/**
	 * Lists materials whose codes the period file reports as zero-priced, paged over the sorted
	 * codes by genPriceList.
	 */
	@Override
	public IResponseDataNPage queryZeroPrice(IRequestPage requestPage,String periodFileName,MateDest dest) {
		Map<String, PeriodInfo> zeroCodePriceMap = PeriodInfoServiceImpl.getAllZeroCode(periodFileName);
		if(zeroCodePriceMap==null||zeroCodePriceMap.isEmpty())
			return null;
		return this.genPriceList(requestPage,zeroCodePriceMap);
	}
	/**
	 * 
	 * 			生成材料列表
	 * @param requestPage
	 * @param priceCodeMap
	 * @return
	 */
	private IResponseDataNPage genPriceList(IRequestPage requestPage,
			Map<String, PeriodInfo> priceCodeMap) {
		// 整理有价格的code
		List<String> resultPriceList = this.getResultPriceList(priceCodeMap,requestPage);
		// Null when the page holds no codes, such as a page number beyond the map size.
		if(CollectionUtil.isEmpty(resultPriceList))
			return null;
		String priceCodes = genSearchCodes(resultPriceList);
		// Here the page codes are matched against Mno, not MateMno, while the rows come back
		// ordered by MateMno.
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material where Mno in("
				+ priceCodes.substring(0, priceCodes.length() - 1) + ")"
				+ " order by MateMno asc";
		// 查询材料
		List<ExtendMaterialDataModel> materialList = operators
				.get(0)
				.queryList(
						ExtendMaterialDataModel.class, searchSql);
		// Null also when none of this page's codes exists in the material table, even if the map
		// holds codes for other pages.
		if(CollectionUtil.isEmpty(materialList))
			return null;
		// 整理材料
		this.fillMarketPrice(priceCodeMap,materialList);
		
		// The total is the whole map size, so codes without a material row still count toward the
		// number of pages.
		IResponseDataNPage dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(
				requestPage, materialList, priceCodeMap.size());
		return dataNPage;
	}

	/**
	 * Sorts all keys before paging so the same page number always selects the same codes; the
	 * emptiness check after sorting returns null for an empty map.
	 */
	private List<String> getResultPriceList(Map<String, PeriodInfo> priceCodeMap,IRequestPage requestPage) {
		Set<Map.Entry<String, PeriodInfo>> entrySet = priceCodeMap.entrySet();
		List<String> searchPriceList = new ArrayList<String>();
		for (Map.Entry<String, PeriodInfo> entry : entrySet) {
			searchPriceList.add(entry.getKey());
		}
		Collections.sort(searchPriceList);
		
		if(CollectionUtil.isEmpty(searchPriceList))
			return null;
		
		return this.filterSearchPriceList(searchPriceList,requestPage);
	}

	/**
	 * Unlike the genMaterialList variants, no row is filtered out: every row from the IN query
	 * over these keys is priced, which relies on each row's Mno being equal to one of the map
	 * keys.
	 */
	private void fillMarketPrice(
			Map<String, PeriodInfo> priceCodeMap,
			List<ExtendMaterialDataModel> materialList) {
		PeriodInfo periodInfo;
		for (ExtendMaterialDataModel extendMaterialDataModel : materialList) {
			periodInfo = priceCodeMap
					.get(extendMaterialDataModel.getNumber());
			try {
				periodInfo = PeriodInfoServiceImpl.decryptPrice(periodInfo);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			extendMaterialDataModel.setMarketPrice(Double
					.valueOf(periodInfo.getPriceStr()));
			String befPriceStr = periodInfo.getBeforeTaxPrice();
			double befPrice = 0;
			if (NumberUtil.isDouble(befPriceStr)) {
				befPrice = Double.valueOf(befPriceStr);
			}
			extendMaterialDataModel.setBeforeTaxPrice(befPrice);
			extendMaterialDataModel.setSource(periodInfo.getSource());
		}
	}

	/**
	 * Same as queryZeroPrice but over every valid price in the period file, independent of source
	 * key and chapter.
	 */
	@Override
	public IResponseDataNPage queryAllPrice(IRequestPage requestPage,
			String periodFileName,MateDest dest) {
		Map<String, PeriodInfo> codePriceMap = PeriodInfoServiceImpl.getAllExitCode(null,periodFileName);
		
		if(codePriceMap==null||codePriceMap.isEmpty())
			return null;
		
		return this.genPriceList(requestPage,codePriceMap);
	}

	/**
	 * Refuses with a RemoteBusinessException when the code is missing from the first operator's
	 * material table or when any database from getAllDBList still lists it as a component in
	 * bcpcontent. Otherwise the material's own content rows are deleted everywhere before the
	 * material row is deleted from the first operator. An empty code is ignored without error.
	 */
	@Override
	public void removeMaterial(String code,MateDest dest) {
		if(StringUtil.isStringEmptyOrNull(code))
			return;

		String sql = "select Mno as code,MateMno as mateCode,MName as name,RCJTCode as rcjcode, "
				+ "spec, unit, ctype, hascontent, price, spell, mtcode, "
				+ "matesrc as matesrcstr,erpCode,erpRemark,afterTaxPrice,beforeTaxPrice from material where Mno=?";
		List<Material> list = operators.get(0).queryList(Material.class, sql,code);
		if(CollectionUtil.isEmpty(list)){
			throw new RemoteBusinessException("该材料编码的材料已经不存在，请刷新！");
		}
		
		// 验证能否删除
		if(this.materialIsContent(code,dest)){
			throw new RemoteBusinessException("该材料是其他材料的含量，不能删除！");
		}
		//删除含量表
		Material material = list.get(0);
		// Content rows go first; a failure deleting them in one database is only printed, while a
		// failure deleting the material row is rethrown as a business exception.
		this.deleteBCPContents(material,dest);
		//删除材料表
		String deleteSql = "delete from material where Mno = ?";
		try {
			operators.get(0).update(deleteSql, material.getCode());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("删除材料失败！");
		}
	}

	/**
	 * Throws when no database connection could be opened at all; otherwise removes rows whose No
	 * is this material's Mno in each database, printing and ignoring per-database SQL errors.
	 */
	private void deleteBCPContents(Material material,MateDest dest) {
		List<CommonOperator> allDBList = this.getAllDBList(dest);
		if (CollectionUtil.isEmpty(allDBList)) {
			throw new RemoteBusinessException("数据库不存在");
		}
		for (CommonOperator operator : allDBList) {
			String deleteSql = "delete from bcpcontent where No = ? ";
			try {
				operator.update(deleteSql,material.getCode());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True as soon as any database has a bcpcontent row naming this code as its component Mno; the
	 * first hit stops the scan.
	 */
	private boolean materialIsContent(String code,MateDest dest) {
		boolean result = false;
		List<CommonOperator> allDBList = this.getAllDBList(dest);
		if (CollectionUtil.isEmpty(allDBList)) {
			throw new RemoteBusinessException("数据库不存在");
		}
		for (CommonOperator operator : allDBList) {
			String sql = "select No as code, Mno from bcpcontent where Mno=?";
			List<Bcpcontent> list = operator.queryList(Bcpcontent.class, sql,
					code);
			if (!CollectionUtil.isEmpty(list)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Validates number and type, then checks the first operator for rows whose Mno equals the
	 * number or whose MateMno equals the mate number. Editing requires such a row and queues
	 * contents before the update; adding rejects duplicates in this library and in the opposite
	 * one, then queues the insert and its contents. Spell is recomputed from name plus spec in
	 * both paths, and queued statements run only at executor.execute, with SQL failures turned
	 * into a business exception.
	 */
	@Override
	public void saveMaterial(MaterialDataModel materialDataModel,
			boolean isEdit,MateDest dest) {
		String number = materialDataModel.getNumber();
		if (materialDataModel == null || StringUtil.isStringEmptyOrNull(number)
				|| StringUtil.isStringEmptyOrNull(materialDataModel.getType())) {
			throw new RemoteBusinessException("数据有误！");
		}
		// drawDest may return a different dest, so the source type and library name below come
		// from the returned value.
		dest = MateDest.drawDest(dest);
		char mateSource = dest.getSourceType();
		String libraryName = "系统材料库";
		if(mateSource == USERMATERIAL_SOURCE){
			libraryName = "用户材料库";
		}
		// 查询是否有重复的
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice, beforeTaxPrice from material where Mno=? or MateMno=?";

		String mateNumber = materialDataModel.getMateNumber();
		List<MaterialDataModel> list = operators.get(0).queryList(MaterialDataModel.class, searchSql, number,mateNumber);
		CommonOperator.BatchExecutor executor = operators.get(0).batchExecutor();
		if(isEdit){
			if(CollectionUtil.isEmpty(list)){
				throw new RemoteBusinessException("在"+libraryName+"中，该材料编码不存在！");
			}
			// Only the first matching row is compared, which may be a row matched by MateMno
			// rather than by the edited Mno.
			MaterialDataModel materialData = list.get(0);
			// The type is reset against materialType when the stored type is empty or differs from
			// the new one.
			if(!StringUtil.isStringEmptyOrNull(materialData.getType())){
				if(!materialDataModel.getType().equals(materialData.getType())){
					//be resert materialDataModel type
					this.resertMaterialType(materialDataModel);
				}
			}else {
				//resert materialDataModel type
				this.resertMaterialType(materialDataModel);
			}
			// edit material
			materialDataModel.setSpell(PinyinHelper.strToAlpha(materialDataModel
					.getName() + materialDataModel.getSpec()));
			this.buildSaveBatchExecutor(materialDataModel,executor);
		}else{
			if (!CollectionUtil.isEmpty(list)) {
				throw new RemoteBusinessException("在"+libraryName+"中，该材料编码已存在！");
			}
			// isInOtherDB uses the opposite source type with the same source key, so adding to the
			// system library checks the user library and vice versa.
			if(this.isInOtherDB(materialDataModel,dest)){
				throw new RemoteBusinessException("在"+libraryName+"中，该材料编码已存在！");
			}
			//resert materialDataModel type
			this.resertMaterialType(materialDataModel);
			// add material
			materialDataModel.setSpell(PinyinHelper.strToAlpha(materialDataModel
					.getName() + materialDataModel.getSpec()));
			this.buildAddBatchExecutor(materialDataModel,executor);
		}
		try {
			executor.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("保存材料失败！");
		}
	}

	
	/**
	 * Returns the rows that were not queued: invalid rows, whose spell field is overwritten with
	 * the error text, and rows whose MateMno already exists in this library, in the opposite
	 * library or earlier in the same batch. Accepted rows are queued as inserts with their
	 * contents and executed together; a failed execute throws, so the rejected list is not
	 * returned then.
	 */
	@Override
	public List<MaterialDataModel> batchSaveMaterial(
			List<MaterialDataModel> materialDataModels,MateDest dest) {
		if(CollectionUtil.isEmpty(materialDataModels))
			return null;
		dest = MateDest.drawDest(dest);
		// Both sets are preloaded with every existing MateMno; 40000 is only an initial capacity.
		// currentMateSet also grows with each accepted row, so two input rows with MateMno 'X1'
		// insert only the first.
		Set<String> currentMateSet = new HashSet<String>(40000);
		Set<String> otherMateSet = new HashSet<String>(40000);
		
		MateDest otherMateDest;
		// The opposite library is the user library for a system-source dest and the system library
		// for anything else, under the same source key.
		if(dest.getSourceType()==MATERIAL_SOURCE){
			otherMateDest = new MateDest(dest.getSourceKey(), USERMATERIAL_SOURCE);
		}else{
			otherMateDest = new MateDest(dest.getSourceKey(), MATERIAL_SOURCE);
		}
		// 获取其他库已存在的材料编码
		List<CommonOperator> otherOperators = this.getOperators(otherMateDest);
		if(!CollectionUtil.isEmpty(otherOperators)){
			String sql = "select MateMno as mateNumber from material";
			List<MaterialDataModel> list = otherOperators.get(0).queryList(MaterialDataModel.class, sql);
			if (!CollectionUtil.isEmpty(list)) {
				for (MaterialDataModel dataModel : list) {
					otherMateSet.add(dataModel.getMateNumber());
				}
			}
		}
		// 获取当前库已存在的材料编码
		if(!CollectionUtil.isEmpty(operators)){
			String sql = "select MateMno as mateNumber from material";
			List<MaterialDataModel> list = operators.get(0).queryList(MaterialDataModel.class, sql);
			if (!CollectionUtil.isEmpty(list)) {
				for (MaterialDataModel dataModel : list) {
					currentMateSet.add(dataModel.getMateNumber());
				}
			}
		}
		
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		// All inserts share one executor from the first operator.
		CommonOperator.BatchExecutor executor = operators.get(0).batchExecutor();
		for(MaterialDataModel materialDataModel:materialDataModels){
			String number = materialDataModel.getNumber();
			if (materialDataModel == null 
					|| StringUtil.isStringEmptyOrNull(number)
					|| StringUtil.isStringEmptyOrNull(materialDataModel.getType())) {
				materialDataModel.setSpell("数据有误！");
				result.add(materialDataModel);
				continue;
			}
			String mateNumber = materialDataModel.getMateNumber();
			//先判断当前数据内是否重复
			if(currentMateSet.contains(mateNumber)){
				result.add(materialDataModel);
				continue;
			}else if(otherMateSet.contains(mateNumber)){
				//判断另一个库是否存在
				result.add(materialDataModel);
				continue;
			}
			currentMateSet.add(mateNumber);
			// add material
			//resert materialDataModel type
			this.resertMaterialType(materialDataModel);
			materialDataModel.setSpell(PinyinHelper.strToAlpha(materialDataModel.getName() + materialDataModel.getSpec()));
			this.buildAddBatchExecutor(materialDataModel,executor);
		}
		try {
			executor.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("批量保存材料失败！");
		}
		
		return result;
	}

	/**
	 * Looks the type code up in materialType on the first operator and writes back the stored
	 * code; when no row matches, the model keeps the type it came with.
	 */
	private void resertMaterialType(MaterialDataModel materialDataModel) {
		String materialTypeSql = "select code,name from materialType where code=?";
		List<MaterialType> listType = operators.get(0).queryList(MaterialType.class, materialTypeSql, materialDataModel.getType());
		if(!CollectionUtil.isEmpty(listType)){
			materialDataModel.setType(listType.get(0).getCode());
		}
	}

	/**
	 * Queues the material insert with version fixed at 0, followed by the content rewrite when
	 * hasContent is set, so content rows enter the batch after their material.
	 */
	private void buildAddBatchExecutor(MaterialDataModel materialDataModel,CommonOperator.BatchExecutor executor) {
		String insertSql = "insert into material(Mno, MateMno , MName , RCJTCode , "
				+ "mtcode, spec, unit, ctype, hascontent, price, spell, matesrc, version,"
				+ "erpCode,erpRemark, afterTaxPrice, beforeTaxPrice) "
				+ " values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0,?,?,?,?)";
		executor.add(insertSql, materialDataModel.getNumber(), 
				materialDataModel.getMateNumber(), 
				materialDataModel.getName(),
				materialDataModel.getRCJType(), 
				materialDataModel.getType(), 
				materialDataModel.getSpec(),
				materialDataModel.getUnit(), 
				materialDataModel.getCtype(), 
				materialDataModel.isHasContent(),
				materialDataModel.getPrice(), 
				materialDataModel.getSpell(), 
				materialDataModel.getMateSrc(),
				materialDataModel.getErpCode(),materialDataModel.getErpRemark(),
				materialDataModel.getAfterTaxPrice(),materialDataModel.getBeforeTaxPrice());
		// 有含量
		if(materialDataModel.isHasContent()){
			this.resertBCPContent(materialDataModel,executor);
		}
	}

	/**
	 * Queues the content rewrite before the update and only when hasContent is true; with
	 * hasContent false, existing bcpcontent rows for this Mno are left as they are.
	 */
	private void buildSaveBatchExecutor(MaterialDataModel materialDataModel,CommonOperator.BatchExecutor executor) {
		if (materialDataModel.isHasContent()) {
			// has bcpcontent
			this.resertBCPContent(materialDataModel, executor);
		}
		String savaSql = "update material set MateMno = ?, MName = ?, "
				+ "RCJTCode = ?, mtcode = ?, spec=?, unit=?, ctype=?, hascontent=?, "
				+ "price=?, spell=?, matesrc=?,erpCode = ?,erpRemark = ?,"
				+ "afterTaxPrice = ?, beforeTaxPrice = ? where Mno=?";
		executor.add(savaSql, materialDataModel.getMateNumber(), 
				materialDataModel.getName(),
				materialDataModel.getRCJType(), 
				materialDataModel.getType(), 
				materialDataModel.getSpec(),
				materialDataModel.getUnit(), 
				materialDataModel.getCtype(), 
				materialDataModel.isHasContent(),
				materialDataModel.getPrice(), 
				materialDataModel.getSpell(), 
				materialDataModel.getMateSrc(),
				materialDataModel.getErpCode(), 
				materialDataModel.getErpRemark(),
				materialDataModel.getAfterTaxPrice(), 
				materialDataModel.getBeforeTaxPrice(), materialDataModel.getNumber());
	}

	/**
	 * Always queues a delete of every bcpcontent row owned by this Mno, then, when the model
	 * carries content rows, one insert per row; an empty or null list therefore clears the
	 * material's contents. FJNO is filled with the owner's MateMno and Version with 0.
	 */
	private void resertBCPContent(MaterialDataModel materialDataModel,CommonOperator.BatchExecutor executor) {
		List<ContentDataModel> contentDataModelList = materialDataModel.getContentDataModelList();
		String code = materialDataModel.getNumber();
		String deleteSql = "delete from bcpcontent where no = ?";
		executor.add(deleteSql, code);
		if(CollectionUtil.isEmpty(contentDataModelList))
			return;
		String insertSql = "insert into bcpcontent(No, FJNO, Qty, Mno, FJMno, RCJTCode, Version) "
				+ "values(?, ?, ?, ?, ?, ?, 0)";
		String mateCode = materialDataModel.getMateNumber();
		for(ContentDataModel contentDataModel:contentDataModelList){
			executor.add(insertSql, code, mateCode, contentDataModel.getQty(), 
					contentDataModel.getMaterialCode(), 
					contentDataModel.getMateMaterialCode(), 
					contentDataModel.getRcjtCode());
		}
	}
	/**
	 *	查询另一个库中是否存在
	 * @param dest
	 * @return
	 */
	private boolean isInOtherDB(MaterialDataModel materialDataModel,MateDest dest){
		// Picks the opposite library: a system-source dest ('S') checks the user library, anything
		// else checks the system library under the same source key.
		MateDest otherMateDest;
		if(dest.getSourceType()==MATERIAL_SOURCE){
			otherMateDest = new MateDest(dest.getSourceKey(), USERMATERIAL_SOURCE);
		}else{
			otherMateDest = new MateDest(dest.getSourceKey(), MATERIAL_SOURCE);
		}
		List<CommonOperator> otherOperators = this.getOperators(otherMateDest);
		// When the opposite library's connection cannot be opened, the code counts as not
		// duplicated.
		if(CollectionUtil.isEmpty(otherOperators))
			return false;
		String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice, beforeTaxPrice from material where Mno=? or MateMno=?";
		List<MaterialDataModel> list = otherOperators.get(0).queryList(MaterialDataModel.class, sql, materialDataModel.getNumber(),materialDataModel.getMateNumber());
		if (!CollectionUtil.isEmpty(list)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Throws for an empty code, else returns true if any injected operator has a row with this
	 * Mno.
	 */
	@Override
	public boolean checkCode(String code,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			throw new RemoteBusinessException("材料编码不允许为空！");
		}
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where Mno=?";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql, code);
			if (!CollectionUtil.isEmpty(list)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as checkCode but on MateMno, with the side effect of seeding the 'BC' chapter when
	 * checking the user library.
	 */
	@Override
	public boolean checkMateCode(String mateCode,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			throw new RemoteBusinessException("材料编码不允许为空！");
		}
		if (dest.getSourceType() == USERMATERIAL_SOURCE) {
			this.addChapterIfEmpty();
		}
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where MateMno=?";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql, mateCode);
			if (!CollectionUtil.isEmpty(list)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string when the first operator has no row with this Mno; otherwise a
	 * one-line summary of its first row, with null fields shown as empty and every part trimmed.
	 */
	@Override
	public String checkMaterialSameByCode(String code,MateDest dest) {
		String result = "";
		if (StringUtil.isStringEmptyOrNull(code)) {
			throw new RemoteBusinessException("材料编码不允许为空！");
		}
		String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice, beforeTaxPrice from material where Mno=?";
		List<MaterialDataModel> list = operators.get(0).queryList(MaterialDataModel.class, sql, code);
		if(!CollectionUtil.isEmpty(list)){
			MaterialDataModel material = list.get(0);
			result = "编码：" + this.getStringWhetherNull(material.getMateNumber()).trim()
					+ "，名称：" + this.getStringWhetherNull(material.getName()).trim()
					+ "，规格：" + this.getStringWhetherNull(material.getSpec()).trim()
					+ "，单位：" + this.getStringWhetherNull(material.getUnit()).trim();
		}
		return result;
	}
	
	private String getStringWhetherNull(String src){
		return src==null?"":src;
	}

	/**
	 * Builds a page positioned on materialCode: rowCount is the page size, and the page number
	 * comes from how many materials in the chapter sort before materialCode by MateMno. Returns
	 * null on bad arguments or when the first operator finds no chapter rows whose matesrc equals
	 * the dest's source type.
	 */
	@Override
	public IResponseDataNPage queryList4MaterialLocation(String chapterCode,
			String materialCode, int rowCount,MateDest dest) {
		if (StringUtil.isStringEmptyOrNull(chapterCode)
				|| StringUtil.isStringEmptyOrNull(materialCode)
				|| rowCount < 1) {
			return null;
		}
		for (CommonOperator operator : operators) {
			String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where mtcode like ? and matesrc=? order by MateMno asc";
			String queryValue = chapterCode + "%";
			// The row list is filtered by matesrc, but the total and position counts below are
			// not, and an SQL error leaves either count at 0.
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, searchSql, queryValue,dest.getSourceType());
			if(CollectionUtil.isEmpty(list)){
				return null;
			}
			String countSql = "select count(*) from material  where mtcode like ?";
			String value = chapterCode + "%";
			int count = 0;
			try {
				count = operator.count(countSql, value);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			String positionSql = "select count(*) from material where MateMno < ? and  "
					+ "mtcode like ?";
			int positionCount = 0;
			try {
				positionCount = operator.count(positionSql, materialCode, value);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// With 20 rows per page and 39 earlier materials the target is row 40, which is page
			// 2; with 40 earlier materials it is row 41, page 3.
			int postionPageNo = this.getPageNo(rowCount,positionCount);
			IRequestPage requestPage = new RequestPage(rowCount, postionPageNo);
			ResponseDataNPage dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, list, count);
			if(dataNPage!=null){
				return dataNPage;
			}
		}
		return null;
	}

	
	/**
	 * Turns a zero-based position into a 1-based page: count is incremented to the target's
	 * 1-based row number and divided by rowCount rounding up, while -1 maps to page 1. rowCount
	 * must be positive, which the caller checks.
	 */
	private int getPageNo(int rowCount,int count) {
		int pageNo = 0;
		if (count != -1) {
			++count;
			if (count % rowCount == 0) {
				pageNo = count / rowCount;
			} else {
				pageNo = (count / rowCount) + 1;
			}
		} else
			pageNo = 1;
		return pageNo;
	}

	/**
	 * Returns every row with this ctype from the first database that has any, or null when the
	 * ctype is empty or no database matches; results are never merged across databases.
	 */
	@Override
	public List<MaterialDataModel> getMaterialByCType(String ctype,MateDest dest) {
		if(StringUtil.isStringEmptyOrNull(ctype))
			return null;
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice, beforeTaxPrice from material where ctype=?";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql, ctype);
			if (!CollectionUtil.isEmpty(list)) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Injected list consulted by most reads and, through its first element, by every write; it
	 * must hold at least one operator for those get(0) calls.
	 */
	public void setOperators(List<CommonOperator> operators) {
		this.operators = operators;
	}

	/**
	 * Used only by addOperator to open connections for getOperators and getAllDBList.
	 */
	public void setConnectionManager(ConnectionManager manager) {
		this.manager = manager;
	}
	
	/**
	 * Builds a new operator list for dest: the system source opens its own source key, the user
	 * source opens USERMATERIAL, and any other source type opens both through getAllDBList. An
	 * unavailable connection just leaves the list shorter, possibly empty.
	 */
	public List<CommonOperator> getOperators(MateDest dest) {
		List<CommonOperator> operators = new ArrayList<CommonOperator>();
		char sourceType = dest.getSourceType();
		if (sourceType == MATERIAL_SOURCE) {
			this.addOperator(dest.getSourceKey(), operators);
		} else if (sourceType == USERMATERIAL_SOURCE) {
			this.addOperator(USERMATERIAL_DB_KEY, operators);
		}else{
			operators = this.getAllDBList(dest);
		}
		return operators;
	}

	/**
	 * Wraps a connection in a fresh CommonOperator only when the manager returned one, so callers
	 * must treat an empty list as having no database.
	 */
	private void addOperator(String dbKey, List<CommonOperator> operators) {
		Connection connection = manager.getConnection(dbKey);
		if (connection != null) {
			CommonOperator operator = new CommonOperator();
			operator.setConnection(connection);
			operators.add(operator);
		}
	}
	
	/**
	 * 获取所有可使用的DB
	 * @param dest 
	 * @return
	 */
	private List<CommonOperator> getAllDBList(MateDest dest) {
		// The order is fixed, source-key database first and user library second; when the source
		// key is itself USERMATERIAL the same key is opened twice.
		List<CommonOperator> operators = new ArrayList<CommonOperator>();
		this.addOperator(dest.getSourceKey(), operators);
		this.addOperator(USERMATERIAL_DB_KEY, operators);
		return operators;
	}
	
	/**
	 * Returns how many visible materials in the chapter have a MateMno sorting before code, which
	 * is the zero-based position of code in the chapter listing; -1 when either argument is empty
	 * or the count fails.
	 */
	@Override
	public int queryLocation(String chapterCode, String code,MateDest dest) {
		if(StringUtil.hasEmpty(new String[]{chapterCode, code})){
			return -1;
		}
		String countSql = "select count(*) from material "
				+ " where needshow = true and mtcode like ? and matemno < ?";
		int count = -1;
		try {
			count = operators.get(0).count(countSql, chapterCode + "%",code);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    return count;
	}
	
	/**
	 * Counts rows whose Mno starts with the escaped code, on the first operator only; throws for
	 * an empty code.
	 */
	@Override
	public int queryCount(String code,MateDest dest){
		if (StringUtil.isStringEmptyOrNull(code)) {
			throw new RemoteBusinessException("材料编码不允许为空！");
		}
		String countSql = "SELECT COUNT(1) FROM MATERIAL WHERE MNO LIKE ? ";
        String queryValue = Tools.escapeSqlStr(code) + "%";
        return operators.get(0).queryNumber(countSql,queryValue);
	}

	/**
	 * Inserts the chapter only when no materialType row has this code, so repeated calls do
	 * nothing; an empty code is ignored and SQL failures are printed, not thrown.
	 */
	@Override
	public void createChapter(String chapterCode, String chapterName,MateDest dest) {
		if(StringUtil.isStringEmptyOrNull(chapterCode))
			return;
		//1、查询已存在的编码
		String sql = "select Code as chapterCode,Name as chaptername from MaterialType where Code = ?";
		List<Chapter> queryList = operators.get(0).queryList(Chapter.class, sql, chapterCode);
		if(!CollectionUtil.isEmpty(queryList)){
			return;
		}
		//2、插入目录
		String insertSQL = "insert into MaterialType(Code,Name) values(?,?)";
        try {
            operators.get(0).update(insertSQL, chapterCode, chapterName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Skips the insert when this owner already has a row for the same component Mno, so a
	 * component is added at most once per owner. Unlike resertBCPContent, FJNO receives the
	 * component's code here, and failures are printed rather than thrown.
	 */
	@Override
	public void createBcpContent(String code,ContentDataModel model,MateDest dest) {
		//1、查询已存在的编码
		String sql = "select mno as materialCode, fjmno as mateMaterialCode, "
				+ "RCJTCode as rcjtCode, Qty from bcpcontent where No=? and mno = ?";
		List<ContentDataModel> queryList = operators.get(0).queryList(ContentDataModel.class, sql, code, model.getMaterialCode());
		if(!CollectionUtil.isEmpty(queryList)){
			return;
		}
		//2、插入含量表
		String insertSQL = "insert into bcpcontent(No, FJNO, Qty, Mno, "
				+ "FJMno, RCJTCode, Version) values(?, ?, ?, ?, ?, ?, 0)";
        try {
            operators.get(0).update(insertSQL, code,model.getMaterialCode(), model.getQty(), 
            		model.getMaterialCode(), 
            		model.getMateMaterialCode(), 
            		model.getRcjtCode());
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Inserts a single material directly rather than through a batch. It rejects duplicates only
	 * in the first operator's table by Mno or MateMno, does not consult the opposite library, does
	 * not reset the type and writes no content rows, though hasContent is stored as given.
	 */
	@Override
	public void createMaterial(MaterialDataModel materialDataModel,MateDest dest) {
		String number = materialDataModel.getNumber();
		if (materialDataModel == null || StringUtil.isStringEmptyOrNull(number)
				|| StringUtil.isStringEmptyOrNull(materialDataModel.getType())) {
			throw new RemoteBusinessException("数据有误！");
		}
		
		dest = MateDest.drawDest(dest);
		char mateSource = dest.getSourceType();
		String libraryName = "系统材料库";
		if(mateSource == USERMATERIAL_SOURCE){
			libraryName = "用户材料库";
		}
		// 查询是否有重复的
		String searchSql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material where Mno=? or MateMno=?";

		String mateNumber = materialDataModel.getMateNumber();
		List<MaterialDataModel> list = operators.get(0).queryList(MaterialDataModel.class, searchSql, number,mateNumber);
		if (!CollectionUtil.isEmpty(list)) {
			throw new RemoteBusinessException("在"+libraryName+"中，该材料编码已存在！");
		}
		// add material
		materialDataModel.setSpell(PinyinHelper.strToAlpha(materialDataModel.getName() + materialDataModel.getSpec()));
		String insertSql = "insert into material(Mno, MateMno , MName , RCJTCode , "
				+ "mtcode, spec, unit, ctype, hascontent, price, spell, matesrc, version,erpCode,"
				+ "erpRemark,afterTaxPrice,beforeTaxPrice) "
				+ " values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0,?,?,?,?)";
        try {
            operators.get(0).update(insertSql, materialDataModel.getNumber(), 
            		materialDataModel.getMateNumber(), 
            		materialDataModel.getName(),
                    materialDataModel.getRCJType(), 
                    materialDataModel.getType(), 
                    materialDataModel.getSpec(),
                    materialDataModel.getUnit(), 
                    materialDataModel.getCtype(), 
                    materialDataModel.isHasContent(),
                    materialDataModel.getPrice(), 
                    materialDataModel.getSpell(), 
                    materialDataModel.getMateSrc(),
                    materialDataModel.getErpCode(),
                    materialDataModel.getErpRemark(),
                    materialDataModel.getAfterTaxPrice(),
                    materialDataModel.getBeforeTaxPrice()
            		);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("新增材料失败！");
        }
	}

	/**
	 * Collects every material row from each injected operator in turn, in the order the databases
	 * are listed.
	 */
	@Override
	public List<MaterialDataModel> queryAllMaterialOfMateDest(MateDest dest) {
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		for (CommonOperator operator : operators) {
			String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
					+ "spec,unit,ctype,hascontent,price,spell,"
					+ "matesrc as matesrcstr,erpCode,erpRemark,"
					+ "afterTaxPrice,beforeTaxPrice from material";
			List<MaterialDataModel> list = operator.queryList(MaterialDataModel.class, sql);
			if (!CollectionUtil.isEmpty(list)) {
				for (MaterialDataModel materialDataModel : list) {
					// getResult is called for its effect on the model: when hasContent is set it
					// attaches the bcpcontent rows, while the component materials it also fetches
					// are not added to the result.
					this.getResult(CollectionUtil.asList(new MaterialDataModel[]{materialDataModel}),operator,dest);
					result.add(materialDataModel);
				}
			}
		}
		return result;
	}
	

	/**
	 * Same summary as checkMaterialSameByCode, looked up by MateMno instead of Mno.
	 */
	@Override
	public String checkMaterialSameByMateCode(String mateCode,MateDest dest) {
		String result = "";
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			throw new RemoteBusinessException("材料编码不允许为空！");
		}
		String sql = "select Mno as number,MateMno as mateNumber,MName as name,RCJTCode as RCJType,mtcode as type, "
				+ "spec,unit,ctype,hascontent,price,spell,"
				+ "matesrc as matesrcstr,erpCode,erpRemark,"
				+ "afterTaxPrice,beforeTaxPrice from material where MateMno=?";
		List<MaterialDataModel> list = operators.get(0).queryList(MaterialDataModel.class, sql, mateCode);
		if(!CollectionUtil.isEmpty(list)){
			MaterialDataModel material = list.get(0);
			result = "编码：" + this.getStringWhetherNull(material.getMateNumber()).trim()
					+ "，名称：" + this.getStringWhetherNull(material.getName()).trim()
					+ "，规格：" + this.getStringWhetherNull(material.getSpec()).trim()
					+ "，单位：" + this.getStringWhetherNull(material.getUnit()).trim();
		}
		return result;
	}

	/**
	 * Lists quotas linked to a material through GJMATEQUOTA in Sequence order; the left join keeps
	 * links whose quota is missing from gjquota, leaving name and unit null.
	 */
	@Override
	public List<GJQuotaDataModel> queryGJQuotas(String gjmCode,MateDest dest) {
		String sql = "select GJMATEQUOTA.qno as number,"
				+ "gjquota.name as name,"
				+ "gjquota.unit as unit,"
				+ "GJMATEQUOTA.qty as qty,"
				+ "GJMATEQUOTA.ISCALC as calc "
				+ "from GJMATEQUOTA left join gjquota on "
				+ "gjmatequota.qno = gjquota.qno "
				+ "where no=? order by Sequence asc";
		return operators.get(0).queryList(GJQuotaDataModel.class, sql, gjmCode);
	}
	
	/**
	 * Lists every quota from the first operator, sorted by its number.
	 */
	@Override
	public List<GJQuotaDataModel> queryAllGjQuotas(MateDest dest) {
		String sql = "select qno as number,name,unit from gjquota order by qno";
		return operators.get(0).queryList(GJQuotaDataModel.class, sql);
	}
	
	
	/**
	 * Reads the quota's QContent rows in Sequence order and replaces each stored quantity string
	 * with a numeric qty decrypted using the quota code.
	 */
	@Override
	public List<ContentDataModel> queryContents(String quotaCode,MateDest dest) {
		String sql = "select mno as materialCode,qty as strQty,rcjtcode,notcountpercent as nCalcPercent "
				+ "from QContent where No=? order by Sequence asc";
		List<ContentDataModel> result = operators.get(0).queryList(ContentDataModel.class, sql, quotaCode);
		this.decryptContentQty(result,quotaCode);
		return result;
	}
	/**
	 * Each quantity string is decrypted with AESUtils using quotaCode as the key; any exception
	 * keeps the raw string, which then goes through the same parse. Empty strings and strings that
	 * do not parse become 0, so plain numeric values still come through whenever decryption fails.
	 */
	private void decryptContentQty(List<ContentDataModel> contents,String quotaCode) {
		if(CollectionUtil.isEmpty(contents))
			return;
		for(ContentDataModel contentDataModel:contents){
			String encryptQty = contentDataModel.getStrQty();
			if(StringUtil.isStringEmptyOrNull(encryptQty)){
				contentDataModel.setQty(0d);
				continue;
			}
			String tempQty = contentDataModel.getStrQty();
			try {
				encryptQty = AESUtils.decrypt(encryptQty,quotaCode);
			} catch (IllegalBlockSizeException e) {
				encryptQty = tempQty;
			} catch (GeneralSecurityException e) {
				encryptQty = tempQty;
			} catch (Exception e) {
				encryptQty = tempQty;
			}
			Double qyt = 0d;
			try {
				qyt = Double.valueOf(encryptQty);
			} catch (NumberFormatException e) {}
			contentDataModel.setQty(qyt);
		}
	}
	/**
	 * Collects ctype values from every injected operator in MateMno order. DISTINCT applies to the
	 * (ctype, MateMno) pair, so a ctype shared by several materials appears once per material and
	 * the list can hold repeats.
	 */
	@Override
	public List<String> getAllMaterialCTypes(MateDest dest) {
		List<String> result = new ArrayList<String>();
		String sql  = "select distinct ctype,mateMno from material "
				+ "where ctype is not null and length(ctype)>0 order by MateMno";
		for (CommonOperator operator : operators) {
			Tuples<String, String> tuples = operator.queryTuples(sql);
			if(tuples.size()>0){
				for(Iterator<Tuple<String, String>> iterator = tuples.iterator();iterator.hasNext();){
					Tuple<String, String> tuple = iterator.next();
					result.add(tuple.left());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the RCJTCode from the first database that has a non-empty value for this Mno, or
	 * null when none does.
	 */
	@Override
	public String queryRCJType(String code,MateDest dest) {
		String sql = "select RCJTCode from material where Mno=?";
		String result = null;
		for(CommonOperator operator:operators){
			result = operator.queryString(sql, code);
			if(StringUtil.isStringEmptyOrNull(result))
				continue;
			return result;
		}
		return null;
	}

	/**
	 * Returns the ctype from the first database that has a non-empty value for this Mno, or null
	 * when none does.
	 */
	@Override
	public String queryCType(String code,MateDest dest) {
		String sql = "select ctype from material where Mno=?";
		String result = null;
		for(CommonOperator operator:operators){
			result = operator.queryString(sql, code);
			if(StringUtil.isStringEmptyOrNull(result))
				continue;
			return result;
		}
		return null;
	}

	/**
	 * Gathers the Mno of every material whose unit is exactly '%', across all injected operators;
	 * the '%' is bound as a parameter in an equality test, so it is compared literally rather than
	 * as a wildcard.
	 */
	@Override
	public List<String> queryPercentMates(MateDest dest) {
		List<String> result = new ArrayList<String>();
		String sql = "select mno from material where unit=?";
		for(CommonOperator operator:operators){
			List<String> mnoList = operator.querySimpleTypeList(String.class, sql,'%');
			if(!CollectionUtil.isEmpty(mnoList))
				result.addAll(mnoList);
		}
		return result;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Map getPeriodFileNameCacheMap() {
		return null;
	}

}
