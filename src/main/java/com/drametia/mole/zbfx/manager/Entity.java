/*
 * Holds an entity's code and name plus a map from key to formula text; the map starts empty and
 * can be replaced, even by null.
 */
package com.drametia.mole.zbfx.manager;

import java.util.HashMap;
import java.util.Map;

/** An entity of the index mapping file: its code, its name and a formula per key. */
public class Entity {
	private String code;
	private String name;
	private Map<String, String> formulas = new HashMap<String, String>();

	public Entity() {
	}

	public Entity(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getFormulas() {
		return formulas;
	}

	public void setFormulas(Map<String, String> formulas) {
		this.formulas = formulas;
	}

	/** The formula of the key, or null when the entity has none. */
	public String getFormulas(String key) {
		// Covers setFormulas(null); a key without an entry also gives null, so callers cannot tell
		// the two cases apart.
		if (formulas == null) {
			return null;
		}
		return formulas.get(key);
	}
}
