package com.drametia.mole.query.conf;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

/** The configuration of a quota library file (type QUOTA) and the quota specialty it holds. */
public class QuotaDBFileConfig extends CommonDBFileConfig {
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
