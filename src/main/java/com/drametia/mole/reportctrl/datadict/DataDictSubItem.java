/*
 * A plain bean for one mapping: an alias paired with a field name, or with a method name and its
 * argument list. Nothing here checks which of the two is set.
 */
package com.drametia.mole.reportctrl.datadict;

import java.util.List;

/**
 * One entry of a report data dictionary: the alias a report uses, and the field or method (with
 * its arguments) that gives the value.
 */
public class DataDictSubItem {
	private String fieldAlias;
	private String fieldName;
	private String methodName;
	/**
	 * The setter stores the caller's list without copying it, so later changes to that list show
	 * through.
	 */
	private List<Object> methodArgs;

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public List<Object> getMethodArgs() {
		return methodArgs;
	}

	public void setMethodArgs(List<Object> methodArgs) {
		this.methodArgs = methodArgs;
	}
}
