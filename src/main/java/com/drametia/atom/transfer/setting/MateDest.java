/*
 * Holds a material destination as a library key plus a one-character source type, with the MateDB
 * enum pairing each library key with a display name. drawDest turns a null or blank destination
 * into one on the XMMATERIAL key, and keeps the caller's source type when there is one. castTypeTo
 * derives a copy with another type and leaves the original unchanged.
 */
package com.drametia.atom.transfer.setting;

/** Where material queries go: a material library (by its key) and the source within it (system, user or both). */
public class MateDest {

	/** Material libraries the program ships. */
	public static enum MateDB {
		XMMATERIAL("XMMATERIAL", "厦门材料库"), FJMATERIAL("FJMATERIAL", "福建材料库"), XMMATERIAL17("XMMATERIAL17", "厦门17材料库"),
		FJMATERIAL17("FJMATERIAL17", "福建17材料库"), MATERIAL("MATERIAL", "行业材料库");

		private String key;
		private String name;

		private MateDB(String key, String name) {
			this.key = key;
			this.name = name;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		/**
		 * Linear search over the constants; an unknown key gives null, and so does a null key,
		 * because equals is called on the constant's key.
		 */
		public static MateDB fromKey(String key) {
			for (MateDB db : values()) {
				if (db.key.equals(key)) {
					return db;
				}
			}
			return null;
		}

		/**
		 * Same search as fromKey, matched on the display name instead; no match gives null.
		 */
		public static MateDB fromName(String name) {
			for (MateDB db : values()) {
				if (db.name.equals(name)) {
					return db;
				}
			}
			return null;
		}
	}

	public static final char SYSTEM_SOURCE = 'S';
	public static final char USER_SOURCE = 'C';
	public static final char ALL_SOURCE = 'A';

	private String sourceKey;
	private char sourceType;

	/**
	 * The source type defaults to ALL_SOURCE, so both system and user sources are queried.
	 */
	public MateDest(String sourceKey) {
		this(sourceKey, ALL_SOURCE);
	}

	public MateDest(String sourceKey, char sourceType) {
		this.sourceKey = sourceKey;
		this.sourceType = sourceType;
	}

	public static MateDest defaultDest() {
		return new MateDest(MateDB.XMMATERIAL.getKey(), ALL_SOURCE);
	}

	public static MateDest drawDest(MateDest dest) {
		if (dest == null) {
			return defaultDest();
		}
		// Example: a dest with key "  " and type 'S' becomes new MateDest("XMMATERIAL", 'S'); a
		// non-blank dest is returned as the same instance, not a copy.
		if (dest.getSourceKey() == null || dest.getSourceKey().trim().length() == 0) {
			return new MateDest(MateDB.XMMATERIAL.getKey(), dest.getSourceType());
		}
		return dest;
	}

	public MateDest castTypeTo(char type) {
		return new MateDest(sourceKey, type);
	}

	public String getName() {
		MateDB db = MateDB.fromKey(sourceKey);
		// A key outside MateDB is shown as the raw key, and a null key gives null.
		return db == null ? sourceKey : db.getName();
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public char getSourceType() {
		return sourceType;
	}

	public void setSourceType(char sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public String toString() {
		// Produces text such as "FJMATERIAL:A".
		return sourceKey + ":" + sourceType;
	}
}
