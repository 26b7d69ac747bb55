/*
 * Every call takes dbCode to pick the library. Work contents are found by int code, and a listing
 * is linked to one by its listingNo and that code.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.WorkContentDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/** Work contents (工作内容) of a listing library and their links to listings. */
public interface IWorkContentService {

	List<String> getListingWContents(String dbCode, String listingNo);

	void createListingWContent(String dbCode, String listingNo, int workContentCode);

	void removeListingWContent(String dbCode, String listingNo, int workContentCode);

	IResponseDataNPage queryWorkContents(String dbCode, IRequestPage requestPage);

	IResponseDataNPage selectWorkContents(String dbCode, String name, IRequestPage requestPage);

	void saveWorkContent(String dbCode, WorkContentDataModel model);

	void removeWorkContent(String dbCode, int code);

	/**
	 * Returns an int, the type that removeWorkContent and the link methods take as a code.
	 */
	int createWorkContent(String dbCode, WorkContentDataModel model);
}
