/*
 * Reads a JJZB file through an embedded db4o database held in static state, with one file open at
 * a time. Each query calls openJJZBFile(path) first, which reuses the open file, switches to a new
 * one or opens it. List queries copy stored objects into new model instances holding selected
 * fields; single lookups return the stored object. A missing file, a failed open or an empty
 * result all give null, and closeJJZBFile releases the file.
 */
package com.drametia.mole.commonservice.jjzb;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.CommonConfiguration;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.mole.commonservice.jjzb.model.Group;
import com.drametia.mole.commonservice.jjzb.model.GroupQuota;
import com.drametia.mole.commonservice.jjzb.model.MatGrp;
import com.drametia.mole.commonservice.jjzb.model.MatGrpMat;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.mole.commonservice.jjzb.model.SheetGroup;
import com.drametia.mole.commonservice.jjzb.model.SheetMatGrp;
import com.drametia.mole.commonservice.jjzb.model.SheetProjCha;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JJZBService {

	/**
	 * The single container shared by every caller; null when no file is open or the last open
	 * failed.
	 */
	private static ObjectContainer database;
	/**
	 * Path of the file in database; compared to new paths ignoring case.
	 */
	private static String filePath;
	
	/*
	 * 函数功能说明: 打开JJZB文件(若已打开则直接返回database)
	 * 输入参数:（1）String filePath：JJZB文件路径
	 * 输出参数: ObjectContainer：数据库连接
	 */
	public static ObjectContainer openJJZBFile(String path){
		// The existence check comes first, so a missing path returns null and leaves any open file
		// untouched.
		File jjzbFile = new File(path);
		if (!jjzbFile.exists()) {
			return null;
		}
		if (database == null) {
			filePath = path;
			// The private overload assigns database itself, so its return value is not needed
			// here.
			openJJZBFile();
		} else {
			// Paths differing only in case, such as "A.jjzb" and "a.jjzb", reuse the open file.
			if (!path.equalsIgnoreCase(filePath)) {
				filePath = path;
				// The old file is closed before the new one opens, so only one container is ever
				// held.
				database.close();
				database = null;
				database = openJJZBFile();
			}
		}
		return database;
	}
	
	// 打开JJZB文件
	private static ObjectContainer openJJZBFile() {
		try {
			EmbeddedConfiguration configuration = Db4oEmbedded
					.newConfiguration();
			// With file locking off, opening does not take an exclusive lock on the file.
			configuration.file().lockDatabaseFile(false);// 不锁定数据库文件
			CommonConfiguration common = configuration.common();
			// Each reflectWith call passes the class loader of one model class.
			common.reflectWith(new JdkReflector(Group.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(GroupQuota.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(MatGrp.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(MatGrpMat.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(Sheet.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(SheetMatGrp.class
					.getClassLoader()));
			common.reflectWith(new JdkReflector(SheetProjCha.class
					.getClassLoader()));
			// Any exception is swallowed; database is still null on both paths into this method,
			// so callers get null.
			database = Db4oEmbedded.openFile(configuration, filePath);
		} catch (Exception ex) {
		}
		return database;
	}
	
	// 根据JJZB文件路径查找所有Sheet(按sequence升序)
	public static List<Sheet> querySheets(String costTreePath){
		// 打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query querySheet = db.query();
			querySheet.constrain(Sheet.class);
			// Sheets come back sorted by sequence ascending.
			querySheet.descend("sequence").orderAscending();
			List<Sheet> lstSheet = querySheet.execute();
			if (lstSheet != null && lstSheet.size() > 0) {
				// 屏蔽大字段Content
				List<Sheet> lstReturnSheet = new ArrayList<Sheet>();
				for (Sheet sheet : lstSheet) {
					// Fresh Sheet objects get only id, name and sequence; every other field stays
					// at its default.
					Sheet returnsheet = new Sheet();
					returnsheet.setId(sheet.getId());
					returnsheet.setName(sheet.getName());
					returnsheet.setSequence(sheet.getSequence());
					lstReturnSheet.add(returnsheet);
				}
				return lstReturnSheet;
			} else { // 没有找到Sheet
				// An empty result gives null, not an empty list, so callers must check for null.
				return null;
			}
		} else {
			return null;
		}
	}

	// 根据Sheet的ID查找Sheet下的所有CHA
	public static List<SheetProjCha> queryProjChas(String sheetId, String costTreePath){
		//打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query querySheetProjCha = db.query();
			querySheetProjCha.constrain(SheetProjCha.class);
			querySheetProjCha.descend("sheetId").constrain(sheetId).equal();
			List<SheetProjCha> lstSheetProjCha = querySheetProjCha.execute();
			if (lstSheetProjCha != null && lstSheetProjCha.size() > 0) {
				// 屏蔽大字段Content
				List<SheetProjCha> lstReturnSheetProjCha = new ArrayList<SheetProjCha>();
				for (SheetProjCha sheetProjCha : lstSheetProjCha) {
					SheetProjCha returnSheetProjCha = new SheetProjCha();
					// Content is set to null explicitly; the other three fields are copied.
					returnSheetProjCha.setContent(null);
					returnSheetProjCha.setProjCha(sheetProjCha.getProjCha());
					returnSheetProjCha.setSheetId(sheetProjCha.getSheetId());
					returnSheetProjCha.setSequence(sheetProjCha.getSequence());
					lstReturnSheetProjCha.add(returnSheetProjCha);
				}
				return lstReturnSheetProjCha;
			} else {
				// 未找到相应的Sheet项目特征
				return null;
			}
		} else {
			return null;
		}
	}

	// 根据Group编号查找Group
	public static Group queryGroup(String grpNo, String costTreePath){
		// 打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query queryGroup = db.query();
			queryGroup.constrain(Group.class);
			queryGroup.descend("grpNo").constrain(grpNo).equal();
			List<Group> lstGroup = queryGroup.execute();
			if (lstGroup != null && lstGroup.size() > 0) {
				// Only the first match is returned, and it is the stored object, not a copy as in
				// the list queries.
				return lstGroup.get(0);
			} else {
				// 未找到相应的Group
				return null;
			}
		} else {
			return null;
		}
	}
	
	// 根据配比组代号查找配比组
	public static MatGrp queryMatGrp(String materialGroupId,String costTreePath){
		// 打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db!=null) {
			Query queryMatGrp = db.query();
			queryMatGrp.constrain(MatGrp.class);
			queryMatGrp.descend("code").constrain(materialGroupId).equal();
			List<MatGrp> lstMatGrp = queryMatGrp.execute();
			if (lstMatGrp != null && lstMatGrp.size() > 0) {
				// Same as queryGroup: the first stored match is returned uncopied.
				return lstMatGrp.get(0);
			} else { // 未找到相应的配比组
				return null;
			}
		} else {
			return null;
		}
	}
	
	// 根据Spec编号和Quota编号查找Group Quota信息
	public static List<GroupQuota> queryGrpQuotas(String specNo, String quotaNo, String costTreePath){
		// 打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query queryGrpQuota = db.query();
			queryGrpQuota.constrain(GroupQuota.class);
			// Both constraints must hold, so a row matches only on the same spec and quota number.
			queryGrpQuota.descend("quotaSpec").constrain(specNo).equal();
			queryGrpQuota.descend("qno").constrain(quotaNo).equal();
			List<GroupQuota> lstGrpQuota = queryGrpQuota.execute();
			if (lstGrpQuota != null && lstGrpQuota.size() > 0) {
				List<GroupQuota> lstReturnGrpQuota = new ArrayList<GroupQuota>();
				for (GroupQuota groupQuota : lstGrpQuota) {
					// Six fields are copied into each new GroupQuota: group number, quota number,
					// spec, coefficient, sequence and add-quantity flag.
					GroupQuota returnGroupQuota = new GroupQuota();
					returnGroupQuota.setGrpNo(groupQuota.getGrpNo());
					returnGroupQuota.setQno(groupQuota.getQno());
					returnGroupQuota.setQuotaSpec(groupQuota.getQuotaSpec());
					returnGroupQuota.setQtySumCoef(groupQuota.getQtySumCoef());
					returnGroupQuota.setSequence(groupQuota.getSequence());
					returnGroupQuota.setIfAddQty(groupQuota.isIfAddQty());
					lstReturnGrpQuota.add(returnGroupQuota);
				}
				return lstReturnGrpQuota;
			} else { // 未找到GROUPQUOTA
				return null;
			}
		} else {
			return null;
		}
	}
	
	//根据物料编号查找所有配比组MATGRPMAT列表
	public static List<MatGrpMat> queryMatGrpMats(String materialNo, String costTreePath){
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query queryMatGrpMat = db.query();
			queryMatGrpMat.constrain(MatGrpMat.class);
			queryMatGrpMat.descend("mNo").constrain(materialNo).equal();
			List<MatGrpMat> lstMatGrpMat = queryMatGrpMat.execute();
			if (lstMatGrpMat != null && lstMatGrpMat.size() > 0) {
				// The copy is shared with queryAllAddQtyMatGrpMats.
				return buildReturnMatGrpMat(lstMatGrpMat);
			} else { // 未找到MATGRPMAT
				return null;
			}
		} else {
			return null;
		}
	}
	
	// 根据查询结果构造需要返回的MatGrpMat列表
	private static List<MatGrpMat> buildReturnMatGrpMat(List<MatGrpMat> lstMatGrpMat){
		// Copies add-quantity flag, group number, material number, coefficient and sequence into
		// new objects; input order is kept.
		List<MatGrpMat> lstReturnMatGrpMat = new ArrayList<MatGrpMat>();
		for (MatGrpMat matGrpMat : lstMatGrpMat) {
			MatGrpMat returnMatGrpMat = new MatGrpMat();
			returnMatGrpMat.setIfAddQty(matGrpMat.isIfAddQty());
			returnMatGrpMat.setMatGrpNo(matGrpMat.getMatGrpNo());
			returnMatGrpMat.setmNo(matGrpMat.getmNo());
			returnMatGrpMat.setQtySumCoef(matGrpMat.getQtySumCoef());
			returnMatGrpMat.setSequence(matGrpMat.getSequence());
			lstReturnMatGrpMat.add(returnMatGrpMat);
		}
		return lstReturnMatGrpMat;
	}
	
	// 根据配比组代号和是否附加数量得到所有配比组MATGRPMAT列表
	public static List<MatGrpMat> queryAllAddQtyMatGrpMats(String materialGroupId,
			boolean ifAddQty, String costTreePath) {
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query queryMatGrpIDMats = db.query();
			queryMatGrpIDMats.constrain(MatGrpMat.class);
			queryMatGrpIDMats.descend("matGrpNo").constrain(materialGroupId).equal();
			// Rows must match both the group code and the add-quantity flag.
			queryMatGrpIDMats.descend("ifAddQty").constrain(ifAddQty).equal();
			List<MatGrpMat> lstMatGrpMat = queryMatGrpIDMats.execute();
			if (lstMatGrpMat != null && lstMatGrpMat.size() > 0) {
				return buildReturnMatGrpMat(lstMatGrpMat);
			} else { // 未找到MATGRPMAT
				return null;
			}
		} else {
			return null;
		}
	}
	
	// 根据Sheet的ID查找Sheet下的所有Group列表
	public static List<String> queryGroupIdBySheetId(String sheetId,
			String costTreePath) {
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query querySheetGroup = db.query();
			querySheetGroup.constrain(SheetGroup.class);
			querySheetGroup.descend("sheetId").constrain(sheetId).equal();
			List<SheetGroup> lstSheetGroup = querySheetGroup.execute();
			if (lstSheetGroup != null && lstSheetGroup.size() > 0) {
				// Only group numbers are returned, one per SheetGroup row, duplicates included.
				List<String> lstGrouId = new ArrayList<String>();
				for (SheetGroup sheetGroup : lstSheetGroup) {
					lstGrouId.add(sheetGroup.getGrpNo());
				}
				return lstGrouId;
			} else {
				return null;
			}
		}
		// An unopenable file also ends here with null.
		return null;
	}
	
	//根据Sheet的ID查找Sheet下的所有MaterialGroup列表
	public static List<String> queryMaterialGroupIdBySheetId(String sheetId,String costTreePath){
		//打开JJZB文件
		ObjectContainer db = openJJZBFile(costTreePath);
		if (db != null) {
			Query querySheetMatGrp = db.query();
			querySheetMatGrp.constrain(SheetMatGrp.class);
			querySheetMatGrp.descend("sheetId").constrain(sheetId).equal();
			List<SheetMatGrp> lstSheetMatGrp = querySheetMatGrp.execute();
			if (lstSheetMatGrp != null && lstSheetMatGrp.size() > 0) {
				List<String> lstMaterialGrouId = new ArrayList<String>();
				for (SheetMatGrp sheetMatGrp : lstSheetMatGrp) {
					// Only the material group numbers are returned, one per SheetMatGrp row,
					// duplicates included.
					lstMaterialGrouId.add(sheetMatGrp.getMatGrpNo());
				}
				return lstMaterialGrouId;
			} else {
				// 没有找到Sheet下的Material Group
				return null;
			}
		}else{
			return null;
		}

	}
	
	/**
	 * After this the next query opens its file again; filePath is left as it was but is reset on
	 * that open.
	 */
	public static void closeJJZBFile(){
		if (database!=null) {
			database.close();
			database = null;
		}
	}
}
