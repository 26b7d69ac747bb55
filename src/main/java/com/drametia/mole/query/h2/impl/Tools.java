/*
 * Trims LIKE-pattern text, then prefixes backslash, percent and underscore with a backslash; null
 * or empty input is returned unchanged.
 */
package com.drametia.mole.query.h2.impl;

public class Tools {

	
	 public static String escapeSqlStr(String src) {
	        String rs = src;
	        if (src != null && !"".equals(src)) {
	            rs = rs.trim();
	            rs = rs.replaceAll("\\\\", "\\\\\\\\");
	            rs = rs.replaceAll("%", "\\\\%");
	            rs = rs.replaceAll("_", "\\\\_");
	        }
	        return rs;
	 }
}
