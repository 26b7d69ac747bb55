/*
 * Holds ListingDBDef, the enum naming each listing library, and the operations on a listing
 * library. The enum also keeps a process-wide map from project UUID to the library that project
 * uses, and it locks that map for every access so that registration and lookup can run from
 * several threads. The service methods take the library code as dbCode and cover chapter
 * navigation, paged and keyword queries, detail reads, edits and characteristic lookups.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Queries and edits of a listing library (清单库); dbCode is the library's ListingDBDef code. */
public interface IListingService {

	/** Listing libraries: the code stored on listings, the display name and the ltype of its quota links. */
	public enum ListingDBDef {
		GBLISTING13("GBLISTING13", "国标13清单库", "GB13"), LISTING08("LISTING08", "08清单库", "08"), LISTING13("LISTING13", "13清单库", "13"), SLLISTING20("SLLISTING20", "水利20清单库", "SL20");

		/**
		 * Shared by all projects; every read and every write locks this map itself.
		 */
		private static final Map<String, ListingDBDef> PROJECT_DBS = new HashMap<String, ListingDBDef>();

		private String listingDBDef;
		private String name;
		private String listType;

		private ListingDBDef(String listingDBDef, String name, String listType) {
			this.listingDBDef = listingDBDef;
			this.name = name;
			this.listType = listType;
		}

		public String getListingDBDef() {
			return listingDBDef;
		}

		public String getName() {
			return name;
		}

		public String getListType() {
			return listType;
		}

		public static ListingDBDef getListingDBByDef(String def) {
			for (ListingDBDef db : values()) {
				// Matching ignores case, so "listing13" finds LISTING13; a null def matches
				// nothing, and the lookup then returns null.
				if (db.listingDBDef.equalsIgnoreCase(def)) {
					return db;
				}
			}
			return null;
		}

		public static String getListTypeByDef(String def) {
			ListingDBDef db = getListingDBByDef(def);
			// An unknown or null def falls back to LISTING08's type, so an unrecognised code
			// yields "08" rather than null.
			return db == null ? LISTING08.listType : db.listType;
		}

		public static String getListingDBNameByDef(String def) {
			ListingDBDef db = getListingDBByDef(def);
			// An unknown def is echoed as its own display name, so "XYZ" gives "XYZ".
			return db == null ? def : db.name;
		}

		/**
		 * Passing null as db unregisters the project; a later registration for the same UUID
		 * replaces the earlier one.
		 */
		public static void registListingDB(String prjUUID, ListingDBDef db) {
			synchronized (PROJECT_DBS) {
				if (db == null) {
					PROJECT_DBS.remove(prjUUID);
				} else {
					PROJECT_DBS.put(prjUUID, db);
				}
			}
		}

		public static ListingDBDef getListingDB(String prjUUID) {
			// Checked before locking: the map itself would accept a null key, but this lookup
			// treats null as no project.
			if (prjUUID == null) {
				return null;
			}
			synchronized (PROJECT_DBS) {
				return PROJECT_DBS.get(prjUUID);
			}
		}
	}

	List<Chapter> queryChapters(String dbCode, String parentCode);

	Chapter queryChapter(String dbCode, String chapterCode);

	IResponseDataNPage queryList(String dbCode, String chapterCode, IRequestPage requestPage);

	ListingDataModel queryListingDetail(String dbCode, String code);

	IResponseDataNPage quickQuery(String dbCode, String key, IRequestPage requestPage);

	void removeListing(String dbCode, String code);

	void saveListing(String dbCode, ListingDataModel model, boolean isEdit);

	String getMeasureRuleName(String dbCode, String code);

	List<CharacterDataModel> getCharacterData(String dbCode, String code);

	List<ListCharacterDataModel> getCharacterData(String dbCode);

	List<String> getCharaterOptions(String dbCode, int code);

	int queryLocation(String dbCode, String chapterCode, String code);

	Chapter getChapterByCode(String dbCode, String code);

	IResponseDataNPage queryByAllField(String dbCode, String key, int matchType, IRequestPage requestPage);

	IResponseDataNPage queryBySingleField(String dbCode, String key, String fieldName, int matchType, IRequestPage requestPage);
}
