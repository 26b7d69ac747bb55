/*
 * Helpers for listings, whether taken from the library or typed in. isMultiUnit detects units that
 * offer a choice. setListingCode splits a typed number into code and sub-code and keeps the
 * project's sub-code creator in step with it. setListingFeature gives a listing feature lines of
 * its own.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.ListingDataModel;

import java.util.ArrayList;
import java.util.List;

/** Listing helpers: multi-unit library items, numbering (nine-digit code plus sub-code) and feature lines. */
public class ListingUtil {

	/**
	 * Both ASCII and full-width separators count, so "m3/t", "m3、t" and "m3；t" are multi-unit
	 * while "m3" is not.
	 */
	private static final String UNIT_SEPARATORS = "/、,，;；";

	/** A library listing whose unit offers several units (m3/t), so the unit chosen has to be kept. */
	public static boolean isMultiUnit(ListingDataModel model) {
		if (model == null || model.getUnit() == null) {
			return false;
		}
		String unit = model.getUnit();
		for (int i = 0; i < unit.length(); i++) {
			if (UNIT_SEPARATORS.indexOf(unit.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMultiUnit(Object element) {
		if (element instanceof ListingDataModel) {
			return isMultiUnit((ListingDataModel) element);
		}
		if (element instanceof Listing) {
			String sysUnit = ((Listing) element).getSysUnit();
			// For a listing already in the project, a non-empty sysUnit marks it as multi-unit;
			// any other object never is.
			return sysUnit != null && sysUnit.length() > 0;
		}
		return false;
	}

	/**
	 * Sets a listing's number: the first nine characters are the code, the rest the sub-code. A
	 * missing sub-code, or any sub-code when autoSubCode is set, is given out by the creator;
	 * a kept sub-code is registered with it.
	 */
	public static void setListingCode(ListingSubCodeCreator creator, Listing listing, String no, boolean autoSubCode) {
		if (no == null) {
			return;
		}
		// Trimmed first. "010101001002" gives code "010101001" and sub-code "002"; a number no
		// longer than the code length is all code, with no sub-code.
		String number = no.trim();
		String code = number;
		String subCode = null;
		if (number.length() > Listing.CODE_LENGTH) {
			code = number.substring(0, Listing.CODE_LENGTH);
			subCode = number.substring(Listing.CODE_LENGTH);
		}
		listing.setCode(code);
		if (creator == null) {
			// Without a creator, the sub-code is stored as found (possibly null) and nothing is
			// registered.
			listing.setSubCode(subCode);
			return;
		}
		// With autoSubCode set, a typed sub-code is dropped for a generated one; a sub-code that
		// is kept is registered with the creator under its code.
		if (autoSubCode || subCode == null || subCode.length() == 0) {
			listing.setSubCode(creator.getListingSubCode(code));
		} else {
			creator.registerNumber(code, subCode);
			listing.setSubCode(subCode);
		}
	}

	/** Sets the number with the sub-code numbering of the listing's project. */
	public static void setListingCode(Listing listing, String no, boolean autoSubCode) {
		IBaseItem root = listing.getRoot();
		// A listing whose root is not a Project has no creator, so its sub-code is stored as
		// typed.
		ListingSubCodeCreator creator = root instanceof Project ? ((Project) root).getListingSubCodeCreator() : null;
		setListingCode(creator, listing, no, autoSubCode);
	}

	/** Gives the listing its own copies of the feature lines. */
	public static void setListingFeature(Listing listing, List<ListingFeature> features) {
		// A null list keeps the listing's current features, while an empty list replaces them with
		// an empty one.
		if (features == null) {
			return;
		}
		List<ListingFeature> copies = new ArrayList<ListingFeature>();
		for (ListingFeature feature : features) {
			// Only code, name and value are copied, so later edits to the listing's lines leave
			// the source lines unchanged.
			ListingFeature copy = new ListingFeature();
			copy.setCode(feature.getCode());
			copy.setName(feature.getName());
			copy.setValue(feature.getValue());
			copies.add(copy);
		}
		listing.setFeatureList(copies);
	}
}
