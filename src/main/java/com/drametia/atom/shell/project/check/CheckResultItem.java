/*
 * Adds an ID path string to the basic result. setValues fills code, name, result and path
 * together, taking the path as its third argument.
 */
package com.drametia.atom.shell.project.check;

/** A check result that also keeps the ID path of the checked item, so the item can be located. */
public class CheckResultItem extends BidCheckResultItem {

	private String idPath;

	public void setValues(String code, String name, String idPath, String result) {
		setCode(code);
		setName(name);
		setResult(result);
		this.idPath = idPath;
	}

	public String getIdPath() {
		return idPath;
	}

	public void setIdPath(String idPath) {
		this.idPath = idPath;
	}
}
