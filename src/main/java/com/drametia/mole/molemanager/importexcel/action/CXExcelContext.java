/*
 * Mutable holder for the state of one sheet's import. It carries the target project, string-keyed
 * lookup maps to unit projects and sub-projects, the sheet and its SheetType, an error list and a
 * two-string project-structure tuple. Nothing is set by construction; callers fill the fields
 * through setters. Every object field starts null, isAutoListingCode starts false and
 * isCaptionType starts true.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tuple.Tuples;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

public class CXExcelContext {
	private Project project;
	/**
	 * Null until setUnitMap is called. A lookup on a key that was never added returns null, so
	 * callers must check the result.
	 */
	private Map<String, UnitProject> unitMap;
	private Map<String, SubProject> subProjectMap;
	private Sheet sheet;
	private SheetType type;
	/**
	 * The getter returns the same list that was given to setErrors, so entries added through
	 * either reference end up in one list. The list stays null until it is set.
	 */
	private List<String> errors;
	private Tuples<String, String> projectStructure;
	private boolean isAutoListingCode = false;
	private boolean isCaptionType = true;

	public Project getProject() {
		return project;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	public Map<String, UnitProject> getUnitMap() {
		return unitMap;
	}
	public void setUnitMap(Map<String, UnitProject> unitMap) {
		this.unitMap = unitMap;
	}
	public Map<String, SubProject> getSubProjectMap() {
		return subProjectMap;
	}
	public void setSubProjectMap(Map<String, SubProject> subProjectMap) {
		this.subProjectMap = subProjectMap;
	}
	public Sheet getSheet() {
		return sheet;
	}
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
	public SheetType getType() {
		return type;
	}
	public void setType(SheetType type) {
		this.type = type;
	}
	public List<String> getErrors() {
		return errors;
	}
	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
	public boolean isAutoListingCode() {
		return isAutoListingCode;
	}
	public void setAutoListingCode(boolean isAutoListingCode) {
		this.isAutoListingCode = isAutoListingCode;
	}
	public boolean isCaptionType() {
		return isCaptionType;
	}
	public void setCaptionType(boolean isCaptionType) {
		this.isCaptionType = isCaptionType;
	}
	public Tuples<String, String> getProjectStructure() {
		return projectStructure;
	}
	public void setProjectStructure(Tuples<String, String> projectStructure) {
		this.projectStructure = projectStructure;
	}
}
