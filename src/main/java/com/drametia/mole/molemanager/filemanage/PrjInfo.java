/*
 * Pairs a template folder with a template name. toString gives just the name, so any list or combo
 * that shows these objects shows the names, or null when the no-argument constructor was used and
 * nothing was set.
 */
package com.drametia.mole.molemanager.filemanage;

/** A project structure template: the template folder it was read from and its name without extension. */
public class PrjInfo {
	private String folder;
	private String template;

	public PrjInfo() {
	}

	public PrjInfo(String folder, String template) {
		this.folder = folder;
		this.template = template;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	@Override
	public String toString() {
		return template;
	}
}
