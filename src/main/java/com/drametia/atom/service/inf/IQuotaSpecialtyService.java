/*
 * Lists the available specialties, tests a single spec code, and refreshes the usable set from a
 * given list.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

import java.util.List;

/** Quota specialties the installed quota libraries provide. */
public interface IQuotaSpecialtyService {

	List<AvailableQuotaSpecialty> getQuotaSpecList();

	boolean isSupportSpec(String specCode);

	void refreshCanUseSpecs(List<AvailableQuotaSpecialty> specialties);
}
