/*
 * Groups the listings that follow one title row. FXBHelper creates one per title row, and one
 * named "分部分项工程" when listings come first. All readers of one import share the same caption flag.
 */
package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/**
 * A title row of an analysis sheet with the listings below it. A reader without listings is a
 * heading (sub project or unit project); path places it in the project structure once known.
 */
public class SpecListingReader {

	private String name;

	/**
	 * Not set by FXBHelper; it stays null unless the setter is called.
	 */
	private String path;

	private boolean caption;

	/**
	 * Never null unless replaced through the setter; FXBHelper and applyQty both reach into it
	 * directly.
	 */
	private List<ListingReader> listings = new ArrayList<ListingReader>();

	/**
	 * Leaves the name null, unlike the named constructor that FXBHelper uses.
	 */
	public SpecListingReader() {
	}

	public SpecListingReader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isCaption() {
		return caption;
	}

	public void setCaption(boolean caption) {
		this.caption = caption;
	}

	public List<ListingReader> getListings() {
		return listings;
	}

	public void setListings(List<ListingReader> listings) {
		this.listings = listings;
	}
}
