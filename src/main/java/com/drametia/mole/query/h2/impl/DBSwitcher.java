/*
 * Maps call arguments to a database key string, one strategy per constant; QUOTA and LISTING read
 * only args[0], so they need at least one argument.
 */
package com.drametia.mole.query.h2.impl;

public enum DBSwitcher {
	
	NONE{
		@Override
		public String getDBKey(Object[] args) {
			return "";
		}
		
	},
	
	/**
	 * 定额库
	 */
	QUOTA{

		@Override
		public String getDBKey(Object[] args) {
			Object obj = args[0];
			if(!(obj instanceof String))
				return null;
			
			String dbKey = (String)obj;
			
			// 当定额库为User时，指向USERQUOTA
			if("User".equalsIgnoreCase(dbKey))
				dbKey = "USERQUOTA";

			return dbKey;
		}
		
	},
	
	/**
	 * 清单库
	 */
	LISTING{

		@Override
		public String getDBKey(Object[] args) {
			Object obj = args[0];
			// A non-String first argument, null included, falls back to LISTING08, whereas QUOTA
			// returns null in the same case.
			if(!(obj instanceof String))
				return "LISTING08";
			
			return (String)obj;
		}
		
	}
	;
	
	public abstract String getDBKey(Object[] args);
}
