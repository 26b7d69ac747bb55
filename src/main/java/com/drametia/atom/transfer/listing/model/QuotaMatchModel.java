/*
 * Bean of four strings used in matching: code, name, key and spec. All start null, and nothing
 * here derives key from name or code.
 */
package com.drametia.atom.transfer.listing.model;

/** Quota used by automatic quota matching. */
public class QuotaMatchModel {
	private String code;
	private String name;
	private String key;
	private String spec;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

}
