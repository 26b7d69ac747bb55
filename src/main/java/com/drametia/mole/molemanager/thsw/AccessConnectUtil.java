package com.drametia.mole.molemanager.thsw;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Builds JDBC-ODBC URLs for Access .mdb files and opens connections from them.
 */
public class AccessConnectUtil {
	private static final String JDBC_CON_STRING_WITHOUT_WORKGROUP = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=%s;Uid=%s;Pwd=%s;}";
	private static final String JDBC_CON_STRING_WITH_WORKGROUP = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=%s;SystemDB=%s;Uid=%s;Pwd=%s;}";
	
	private static final String DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	/*
	 * 默认管理员用户	
	 */
	private static final String DEFAULT_USER = "admin";
	/*
	 * 默认无密码
	 */
	private static final String DEFAULT_PWD = "";
	/**
	 * 
	 * @param mdbFile Access文件(*.mdb)
	 * @param workgroupFile Workgroup文件(*.mdw)
	 * @param user Access用户名
	 * @param pwd Access密码
	 * @return 连接数据库的字符串
	 */
	public static String getConnectURLWithWorkGroup(File mdbFile,File workgroupFile,String user,String pwd){
		// Arguments fill the placeholders in order: mdb path, workgroup path, user, password.
		return String.format(JDBC_CON_STRING_WITH_WORKGROUP, mdbFile.getPath(),workgroupFile.getPath(),user,pwd);
	}
	/**
	 * 
	 * @param mdbFile Access文件(*.mdb)
	 * @param user Access用户名
	 * @param pwd Access密码
	 * @return 连接数据库的字符串
	 */
	public static String getConnectURLWithoutWorkGroup(File mdbFile,String user,String pwd){
		return String.format(JDBC_CON_STRING_WITHOUT_WORKGROUP, mdbFile.getPath(),user,pwd);
	}
	/**
	 * 
	 * @param mdbFile Access文件(*.mdb)
	 * @return 连接数据库的字符串
	 */
	public static String getConnectURLWithoutEncrypt(File mdbFile){
		// Same template as the variant without a workgroup, using DEFAULT_USER and DEFAULT_PWD.
		return String.format(JDBC_CON_STRING_WITHOUT_WORKGROUP, mdbFile.getPath(),DEFAULT_USER,DEFAULT_PWD);
	}
	/**
	 * 获取Access Connection
	 * @param connectURL {@link #getConnectURLWithWorkGroup(File, File, String, String)},{@link #getConnectURLWithoutWorkGroup(File, String, String)}获取
	 * @return Access Connection
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static Connection getAccessConnection(String connectURL) throws ClassNotFoundException, SQLException{
		Properties props = new java.util.Properties();
        // GBK is passed as the driver's charSet property so text columns are read in that
        // encoding.
        props.put("charSet", "GBK");
        Connection connection  = null;
		// Loading the bridge driver class registers it with DriverManager. If it is absent,
		// ClassNotFoundException is thrown before any connection attempt.
		Class.forName(DRIVER);
		connection = DriverManager.getConnection(connectURL, props);
        return connection;
	}	
}
