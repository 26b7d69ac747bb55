/*
 * Contract for paged queries and edits of characteristics, their allowed content strings, and the
 * links tying a characteristic code to a listing number.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/** Edits of the characteristics (项目特征) of the listing library and their values. */
public interface ICharacterService {

	IResponseDataNPage queryCharaterList(IRequestPage requestPage);

	/**
	 * Paged like queryCharaterList, with keyTxt narrowing the rows returned.
	 */
	IResponseDataNPage quickQueryCharaterList(IRequestPage requestPage, String keyTxt);

	int createCharacter(CharacterDataModel model);

	void saveCharacter(CharacterDataModel model);

	void removeCharacter(int code);

	void createCharacterContent(int code, String content);

	/**
	 * A content has no code of its own here, so it is named by its characteristic code plus its
	 * text, and renaming passes both the old and the new string.
	 */
	void saveCharacterContent(int characterCode, String oldContent, String newContent);

	void removeCharacterContent(int characterCode, String content);

	void createListCharacter(String listingNo, int characterCode);

	void removeListCharacter(String listingNo, int characterCode);
}
