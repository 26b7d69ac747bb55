/*
 * Holds the choices for creating a project from a template, filled by the wizard's performFinish
 * and read afterwards through getTemplateSettingModel; it performs no checks of its own.
 */
package com.drametia.atom.shell.project.template;

import com.drametia.atom.cost.business.project.extend.Survey;

import java.io.File;

/** What the user chose for a project created from a template: the template, where to save, the new code and name and what to clear. */
public class TemplateSettingModel {

	private File template;

	/**
	 * Not set by CreateProjectByTemplateWizard, so it stays null unless another caller sets it.
	 */
	private Survey survey;

	/**
	 * The workspace folder joined with the project name plus FileExtension.FILE_EXTENSION, as
	 * built in performFinish.
	 */
	private String saveURL;

	private String code;

	private String projectName;

	/**
	 * This and the next two flags mirror the wizard's check boxes and are false until
	 * performFinish copies them.
	 */
	private boolean clearListing;

	private boolean clearQTY;

	private boolean toNewVersion;

	public File getTemplate() {
		return template;
	}

	public void setTemplate(File template) {
		this.template = template;
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public String getSaveURL() {
		return saveURL;
	}

	public void setSaveURL(String saveURL) {
		this.saveURL = saveURL;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public boolean isClearListing() {
		return clearListing;
	}

	public void setClearListing(boolean clearListing) {
		this.clearListing = clearListing;
	}

	public boolean isClearQTY() {
		return clearQTY;
	}

	public void setClearQTY(boolean clearQTY) {
		this.clearQTY = clearQTY;
	}

	public boolean isToNewVersion() {
		return toNewVersion;
	}

	public void setToNewVersion(boolean toNewVersion) {
		this.toNewVersion = toNewVersion;
	}
}
