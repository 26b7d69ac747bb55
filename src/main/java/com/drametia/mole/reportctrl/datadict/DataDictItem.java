package com.drametia.mole.reportctrl.datadict;

import java.util.List;

/**
 * Serialized under the alias "DataDictItem" by DataDictPersistent. The getter returns the stored
 * list itself, so callers share it.
 */
public class DataDictItem{
	
	private String typeAlias;
	private Class<?> type;
	private List<DataDictSubItem> subItems;
	
	/**
	 * @return the typeAlias
	 */
	public String getTypeAlias() {
		return typeAlias;
	}
	/**
	 * @param typeAlias the typeAlias to set
	 */
	public void setTypeAlias(String typeAlias) {
		this.typeAlias = typeAlias;
	}
	/**
	 * @return the type
	 */
	public Class<?> getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(Class<?> type) {
		this.type = type;
	}
	/**
	 * @return the subItems
	 */
	public List<DataDictSubItem> getSubItems() {
		return subItems;
	}
	/**
	 * @param subItems the subItems to set
	 */
	public void setSubItems(List<DataDictSubItem> subItems) {
		this.subItems = subItems;
	}
	
}
