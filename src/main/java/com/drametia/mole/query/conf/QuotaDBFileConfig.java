/*
 * Adds one quota specialty to the inherited type, key and path, with the type fixed to QUOTA and
 * the XStream alias quotadb.
 */
package com.drametia.mole.query.conf;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** The configuration of a quota library file (type QUOTA) and the quota specialty it holds. */
@XStreamAlias("quotadb")
public class QuotaDBFileConfig extends CommonDBFileConfig {
	/**
	 * The XML element is named specialty while the field and its accessors are spelled speialty,
	 * so the two names differ.
	 */
	@XStreamAlias("specialty")
	private AvailableQuotaSpecialty speialty;

	public QuotaDBFileConfig() {
		super("QUOTA");
	}

	public AvailableQuotaSpecialty getSpeialty() {
		return speialty;
	}

	public void setSpeialty(AvailableQuotaSpecialty speialty) {
		this.speialty = speialty;
	}
}
