/*
 * Lazily created singleton that loads data-dictionary item lists by name from "<name>.xml" through
 * DataDictPersistent and caches them in a map, so a name that loaded successfully is read only
 * once.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.drametia.mole.reportctrl.datadict.DataDictPersistent;
import com.drametia.mole.reportctrl.datadict.DataDictSubItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class DataDictManager {
	
	private static DataDictManager instance ;
	//字典文件名后缀
	private static String SUFFIX =".xml";
	public static DataDictManager getInstance(){
		if(instance==null){
			instance = new DataDictManager();
		}
		return instance;
	}
	
	private Map<String,List<DataDictSubItem>> dataMap = new HashMap<String,List<DataDictSubItem>>();
	//获取字典数据
	public List<DataDictSubItem> getDataDict(String name){
		List<DataDictSubItem> items = dataMap.get(name);
		// A read that does not yield a List returns null and is not cached, so it is tried again
		// on the next call.
		if(items==null){
			items = readDataDict(name);
			if(items!=null){
				dataMap.put(name, items);
			}
		}
		return items;
	}
	//读字典数据
	@SuppressWarnings("unchecked")
	private List<DataDictSubItem> readDataDict(String name){
		DataDictPersistent dataDictPersistent = new DataDictPersistent();
		Object object = dataDictPersistent.readScheme(name+SUFFIX);
		if(object instanceof List)
		return (List<DataDictSubItem>)object;
		return null;
	}

}
