/*
 * Copies a library listing model into a project listing and then sets the listing's feature names
 * through the listing service. The model's fields are set first. Features are requested only when
 * the service exists and the model has both a listing definition and a number.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

/** Takes a library listing's data into a project listing: code, name, unit, library, work contents and feature names. */
public class ListingInsertAndReplaceUtil {

	public static void updateListing(Listing listing, ListingDataModel model, Project project) {
		if (listing == null || model == null) {
			return;
		}
		// A null number keeps the existing code, but name, units and definition are overwritten
		// even with null.
		if (model.getNumber() != null) {
			listing.setCode(model.getNumber());
		}
		listing.setName(model.getName());
		// The calculation unit and the system unit both take the model's unit.
		listing.setCalcUnit(model.getUnit());
		listing.setSysUnit(model.getUnit());
		listing.setListingDef(model.getListingDef());
		if (model.getListingWorkContentTuples() != null) {
			List<String> contents = new ArrayList<String>();
			// Only the text of each work-content tuple is kept; the integer is dropped.
			for (Tuple<String, Integer> tuple : model.getListingWorkContentTuples()) {
				contents.add(tuple.left());
			}
			listing.setWorkContents(contents);
		}
		IListingService service = ServiceFactory.createService(IListingService.class);
		// Returning here, or when no characters come back, leaves the features as they were.
		if (service == null || model.getListingDef() == null || model.getNumber() == null) {
			return;
		}
		List<CharacterDataModel> characters = service.getCharacterData(model.getListingDef(), model.getNumber());
		if (characters == null || characters.isEmpty()) {
			return;
		}
		List<String> features = new ArrayList<String>();
		for (CharacterDataModel character : characters) {
			// Each feature is the character's name followed by a full-width colon, so "X" becomes
			// "X：".
			features.add(character.getName() + "：");
		}
		listing.setFeatures(features);
	}
}
