/*
 * Looks up the newCode mapped to an oldCode in db4o database files under the system data path,
 * keeping one open ObjectContainer per file name in a static map. queryMapCode opens or reuses a
 * container through openCodeMap and then queries it. closeCodeMap and closeAll close containers
 * and drop them from the map, so a later query reopens the file.
 */
package com.drametia.mole.commonservice.matecode;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 查旧码新码信息
 */
public class MaterialCodeMapService {

	
	/**
	 * Keyed by the file name passed in, not by the full path built from it.
	 */
	private static Map<String, ObjectContainer> connectPool =  new HashMap<String, ObjectContainer>(); 
	
	public static String queryMapCode(String oldCode,String dbName){
		if(oldCode==null || "".equals(oldCode.trim())){
			return null;
		}
		ObjectContainer db = openCodeMap(dbName);
		if(db==null){
			return null;
		}
		Query query = db.query();
		query.constrain(MaterialCodeMap.class);
		// Matches MaterialCodeMap objects whose oldCode field equals the argument; if several
		// match, only the first returned is used.
		query.descend("oldCode").constrain(oldCode).equal();
		ObjectSet<MaterialCodeMap> result = query.execute();
		if(result!=null&&result.size()>0){
			return result.get(0).getNewCode();
		}
		return null;
	}
	
	public static ObjectContainer openCodeMap(String fileName){
		ObjectContainer db = connectPool.get(fileName);
		if(db==null){
			try {
				String dbFileName = SystemPathInfo.getSystemDataFilePath()+fileName;
				File file = new File(dbFileName);
				// Checked first so that a missing file gives null instead of openFile creating a
				// new empty database.
				if(!file.exists()){
					return null;
				}
				file = null;
				EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration(); 
				configuration.common().reflectWith(new JdkReflector(MaterialCodeMap.class.getClassLoader()));  
				db = Db4oEmbedded.openFile(configuration,dbFileName); 
				connectPool.put(fileName, db);
			} catch (Exception e) {
				// 打开失败时返回当前已有的连接（可能为空）
			}
		}
		return db;
	}
	
	public static void closeCodeMap(String fileName){
		ObjectContainer db = connectPool.get(fileName);
		if(db!=null){
			 db.close();
			 connectPool.remove(fileName);
		}
	}
	
	public static void closeAll(){
		if(!connectPool.isEmpty()){
			Iterator<Entry<String, ObjectContainer>> it = connectPool.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, ObjectContainer> entry = it.next();
				if(entry.getValue()!=null){
					entry.getValue().close();
				}
			}
			connectPool.clear();
		}
	}
}
