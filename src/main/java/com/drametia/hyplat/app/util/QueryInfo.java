/*
 * Plain holder of one query condition, with no checks on any value.
 */
package com.drametia.hyplat.app.util;

/** One condition of a query: a property, an operation ("=", "!=", "like") and a value. */
public class QueryInfo {

	private String propertyName;

	/**
	 * Only the no-argument constructor leaves this default; the three-argument one stores whatever
	 * operation it gets, null included.
	 */
	private String operation = "=";

	private String propertyValue;

	public QueryInfo() {
	}

	public QueryInfo(String propertyName, String operation, String propertyValue) {
		this.propertyName = propertyName;
		this.operation = operation;
		this.propertyValue = propertyValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
