/*
 * Reads and writes data-dictionary schemes as XML files under report/datadict/. Aliases are
 * registered so the stored element names map onto DataDictItem and DataDictSubItem.
 */
package com.drametia.mole.reportctrl.datadict;

import com.drametia.mole.reportctrl.util.persistent.AbstractPersistent;

public class DataDictPersistent extends AbstractPersistent {

	static final String DIR = "report/datadict/";
	
	@Override
	public void initXStream() {
		getStream().alias("DataDictItem", DataDictItem.class);
		getStream().alias("DataDictSubItem", DataDictSubItem.class);
	}

	public Object readScheme(String schemeName){
		if(schemeName==null||"".equals(schemeName))
			return null;
		// For example, the scheme name main.xml resolves to report/datadict/main.xml. A failed
		// read prints the stack trace and yields null.
		String path = DIR + schemeName;
		Object project = null;
		try {
			project = read(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return project;
	}
	
	
	public boolean writeScheme(Object scheme,String schemeName){
		boolean result = true;
		String path = DIR + schemeName;
		try {
			write(scheme, path);
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
}
