/*
 * Finds H2 database files under the system and user data folders and opens cached connections to
 * them over TCP on the local host. Discovery uses a category's dbs.xml when present, or else a
 * .conf file beside each .h2.db file in its subfolders. Each config is recorded both by type and
 * by DB key. getConnection opens a connection on first request for a known key and caches it per
 * key. The read-only or writable URL template is chosen by the current mode, and switching modes
 * closes every cached connection. initialize or searchAndConnect must run first, or getConnection
 * finds no config.
 */
package com.drametia.mole.query.comm;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.query.conf.CommonDBFileConfig;
import com.drametia.mole.query.conf.ListingDBFileConfig;
import com.drametia.mole.query.conf.MaterialDBFileConfig;
import com.drametia.mole.query.conf.QuotaDBFileConfig;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

public class ConnectionManager {

	private static final String DB_LIST_FILE = "dbs.xml";
	private static final String H2_DB_POSTFIX = ".h2.db";
	private ConfigAssistant ca = new ConfigAssistant();
	private Map<String,List<CommonDBFileConfig>> configMaps;
	private Map<String,CommonDBFileConfig> keyConfigMaps;

	/**
	 * The two templates differ only in ACCESS_MODE_DATA, r or rw, and %s takes the database path
	 * without its .h2.db suffix.
	 */
	private final String readOnlyUrlTemplate = "jdbc:h2:tcp://127.0.0.1/%s;FILE_LOCK=No;LOG=0;TRACE_LEVEL_FILE=0;ACCESS_MODE_DATA=r";
	private final String writableUrlTemplate = "jdbc:h2:tcp://127.0.0.1/%s;FILE_LOCK=No;LOG=0;TRACE_LEVEL_FILE=0;ACCESS_MODE_DATA=rw";
	
	private String currentTemplate = readOnlyUrlTemplate;
	
	/**
	 * Maps a DB key or file path to its connection; a failed open in loadConnection or
	 * loadSpecificConnection stores null under that key.
	 */
	private Map<String,Connection> connectionMapping = CollectionUtil.createMap();
	
	public ConnectionManager(){
		configMaps = CollectionUtil.createMap();
		keyConfigMaps = CollectionUtil.createMap();
		initXMLConfig();
	}
	
	private void initXMLConfig(){
		//基本XML文件映射器
		ca.addLoaderByClass(CommonDBFileConfig.class);
		
		//设置自动识别映射类
		ca.autoMark(CommonDBFileConfig.class,ListingDBFileConfig.class,QuotaDBFileConfig.class,MaterialDBFileConfig.class,AvailableQuotaSpecialty.class);
	}
	
	
	/**
	 * A cached key is returned as is, even a null left by a failed open, so no retry happens. Keys
	 * that are neither cached nor configured give null.
	 */
	public Connection getConnection(String key){
		if(!connectionMapping.containsKey(key)){
			CommonDBFileConfig config = keyConfigMaps.get(key);
			if(config != null){
				return getSuitableConnection(config);
			}
		}
		
		return connectionMapping.get(key);
	}
	
	private Connection getSuitableConnection(CommonDBFileConfig config){
		// Keys starting with "USER" always get a writable connection; every other key follows
		// currentTemplate.
		if(config.getDBKey().startsWith("USER"))
			return loadConnection(config,writableUrlTemplate);
		else
			return loadConnection(config);
	}
	
	public void initialize(){
		HyLogUtil.logInfo("connectmanager search h2 db conection");
		searchAndConnect();
	}
	
	private void searchAndConnect(){
		searchAndConnect(SystemPathInfo.getSystemDataFilePath(),"清单库","定额库","材料库");
		
		searchAndConnect(SystemPathInfo.getUserDataFilePath(),"定额库","材料库");
	}
	
	public void searchAndConnect(String rootFolder,String... categories){
		for (String category : categories) {
			File cateFolder = new File(rootFolder,category);
			if(cateFolder.exists()){
				connectDBFileIn(cateFolder);
			}
		}
	}
	
	/**
	 * When dbs.xml exists, only it is read. Otherwise only files one subfolder deep are tried, and
	 * files lying directly in the category folder are ignored.
	 */
	private void connectDBFileIn(File cateFolder){
		File cDBFile = new File(cateFolder,DB_LIST_FILE);
		if(FileUtil.fileExist(cDBFile)){
			readFromDBFile(cDBFile);
			return;
		}
		
		File[] files = cateFolder.listFiles();
		if(CollectionUtil.isEmpty(files))
			return;
		
		for (File file : files) {
			if(!file.isFile()){
				File[] subFiles = file.listFiles();
				for (File subFile : subFiles) {
					connect(subFile);
				}
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void readFromDBFile(File cDBFile){
		List<QuotaDBFileConfig> dbConfs = (List<QuotaDBFileConfig>)ca.readConfig(cDBFile);
		if(CollectionUtil.isEmpty(dbConfs))
			return;
		
		// Ids go only to specialties whose data folder holds a .h2.db file; with three entries
		// where the second has none, the ids are 1 and 2.
		int startid = 1;
		for (QuotaDBFileConfig quotaDBFileConfig : dbConfs) {
			AvailableQuotaSpecialty speialty = quotaDBFileConfig.getSpeialty();
			String qSpec = speialty.getSpec();
			
			File dataParent = new File(cDBFile.getParent(),qSpec);
			
			String[] h2dbSuffix = new String[]{H2_DB_POSTFIX};
			List<File> dbFiles = FileUtil.searchFiles(dataParent, "", h2dbSuffix , false);
			if(CollectionUtil.isEmpty(dbFiles))
				continue;
			
			// Only the first matching file in the spec folder is used.
			String path = getH2Path(dbFiles.get(0),H2_DB_POSTFIX);
			quotaDBFileConfig.setPath(path);
			addConfigToMap(quotaDBFileConfig);
			
			speialty.setId(startid++);
		}
	}
	
	public void switchToReadOnlyMode(){
		// Already in this mode: keep the open connections.
		if(isReadOnlyMode())
			return;
		
		// Cached connections were opened with the other template, so they are closed to avoid
		// reuse in the wrong mode.
		closeAll();
		currentTemplate = readOnlyUrlTemplate;
	}
	
	public void switchToWriteMode(){
		if(isWriteMode())
			return;
		
		closeAll();
		currentTemplate = writableUrlTemplate;
	}
	
	private void connect(File dataFile ){
		if(!dataFile.isFile())
			return;
		
		 String fileName = dataFile.getName().trim();
		 String h2dbSuffix = H2_DB_POSTFIX;
		 if(!fileName.endsWith(h2dbSuffix))
			return;
		 
		 int lastIndex = fileName.length() - h2dbSuffix.length();
		 // Pairs "name.h2.db" with "name.conf" in the same folder; without that file, the database
		 // is skipped.
		 File configFile = new File(dataFile.getParentFile(),fileName.substring(0, lastIndex) + ".conf");
		 if(!configFile.exists()||!configFile.isFile())
			return;
		 
		CommonDBFileConfig config = readConfigFrom(configFile);
		
		if(config == null)
			return;
		
		String path = getH2Path(dataFile,h2dbSuffix);
		config.setPath(path);
		addConfigToMap(config);
	}

	private Connection loadConnection(CommonDBFileConfig config) {
		return loadConnection(config,currentTemplate);
	}

	private Connection loadConnection(CommonDBFileConfig config, String template) {
		Connection connection = null;
		
		String connectURL = String.format(template, config.getPath());
		
		try {
			connection = DriverManager.getConnection(connectURL, "root", "<db-password>");
			connectionMapping.put(config.getDBKey(), connection);
		} catch (SQLException e) {
			connectionMapping.put(config.getDBKey(), null);
			e.printStackTrace();
		}
		
		return connection;
	}
	
	/**
	 * Keyed by the file path rather than a DB key, and always read-only, whatever the current
	 * mode.
	 */
	public Connection loadSpecificConnection(String path){
		if(StringUtil.isStringEmptyOrNull(path))
			return null;
		
		File file = new File(path);
		String key = file.getPath();
		if(connectionMapping.containsKey(key))
			return connectionMapping.get(key);
		
		Connection connection = null;
		String connectURL = String.format(readOnlyUrlTemplate, getH2Path(file,H2_DB_POSTFIX));
		try {
			connection = DriverManager.getConnection(connectURL, "root", "<db-password>");
			connectionMapping.put(key, connection);
		} catch (SQLException e) {
			connectionMapping.put(key, null);
			e.printStackTrace();
		}
		
		return connection;
	}

	/**
	 * Cuts the suffix length off the end without checking it, so "data/quota.h2.db" becomes
	 * "data/quota", the form the H2 URL expects.
	 */
	private String getH2Path(File dataFile,String h2dbSuffix) {
		 String path = dataFile.getPath();
		 int lastIndex = path.length() - h2dbSuffix.length();
		 return path.substring(0, lastIndex);
	}
	
	public void addConfigToMap(CommonDBFileConfig config){
		if(config == null)
			return;
		
		String typeKey = config.getType();
		List<CommonDBFileConfig> list = configMaps.get(typeKey);
		if(list == null){
			list = new ArrayList<CommonDBFileConfig>();
			configMaps.put(typeKey, list);
		}
		
		// The type list keeps duplicates, while a later config with the same DB key replaces the
		// earlier one in keyConfigMaps.
		list.add(config);
		keyConfigMaps.put(config.getDBKey(), config);
	}
	
	private  CommonDBFileConfig readConfigFrom(File configFile){
		return (CommonDBFileConfig)ca.readConfig(configFile.getPath());
	}
	
	public void closeAll(){
		if(connectionMapping.isEmpty())
			return;
		
		Set<Map.Entry<String, Connection>> entrySet = connectionMapping.entrySet();
		for (Map.Entry<String, Connection> entry : entrySet) {
			// closeQuietly accepts the null entries left by failed opens.
			DbUtils.closeQuietly(entry.getValue());
		}
		connectionMapping.clear();
	}
	
	public void close(String dbKey){
		if(connectionMapping.isEmpty())
			return;
		
		Connection connection = connectionMapping.get(dbKey);
		// A null entry from a failed open is not removed, so getConnection keeps returning null
		// for that key.
		if(connection != null){
			DbUtils.closeQuietly(connection);
			connectionMapping.remove(dbKey);
		}
	}
	
	/**
	 * Gives null for a type with no discovered config.
	 */
	public List<CommonDBFileConfig> getDBFileConfigByType(String typeKey){
		return configMaps.get(typeKey);
	}
	
	public boolean isReadOnlyMode(){
		return readOnlyUrlTemplate.equals(this.currentTemplate);
	}
	
	public boolean isWriteMode(){
		return writableUrlTemplate.equals(this.currentTemplate);
	}
	
	/**
	 * A cached connection is returned whatever isWriteable asks for. A failed open stores nothing,
	 * so the next call tries again.
	 */
	public Connection getUrlConnection(String dbKey,File db, boolean isWriteable){
		Connection connection = null;
		connection = connectionMapping.get(dbKey);
		if(connection != null)
			return connection;
		
		String template = isWriteable ? writableUrlTemplate : readOnlyUrlTemplate;
		String connectURL = String.format(template, getH2Path(db,H2_DB_POSTFIX));
		
		try {
			connection = DriverManager.getConnection(connectURL, "root", "<db-password>");
			connectionMapping.put(dbKey,connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return connection;
	}
	
}
