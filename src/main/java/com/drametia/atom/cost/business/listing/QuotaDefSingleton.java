/*
 * Static lookups over the installed quota libraries, fetched from IQuotaSpecialtyService through
 * ServiceFactory on every call, with nothing cached. Name-to-code lookups compare descriptions
 * exactly and short names ignoring case. guessSpec picks a library by the longest prefix of the
 * quota number, with one group of libraries preferred over the other. A missing service or list is
 * read as no libraries, so lookups then return null or "".
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

import java.util.ArrayList;
import java.util.List;

/**
 * The quota libraries (定额专业) installed: names (安装2002) to codes (AZ02) and back, and which
 * library a quota number belongs to by the number prefixes each library declares.
 */
public class QuotaDefSingleton {

	/**
	 * Looked for inside a library's short name to split the libraries into two groups in
	 * guessSpec.
	 */
	public static final String SPEC_17_MARK = "17";

	public static List<AvailableQuotaSpecialty> getAllQuotaSpecs() {
		IQuotaSpecialtyService service = ServiceFactory.createService(IQuotaSpecialtyService.class);
		List<AvailableQuotaSpecialty> result = service == null ? null : service.getQuotaSpecList();
		// Never null, so callers can loop over the result without a check.
		return result == null ? new ArrayList<AvailableQuotaSpecialty>() : result;
	}

	/** The code of a library given by its name, or the code itself when a code is given; null when unknown. */
	public static String getQuotaDBCode(String name) {
		if (name == null) {
			return null;
		}
		for (AvailableQuotaSpecialty spec : getAllQuotaSpecs()) {
			// The first library in service order wins, and the returned code is spelled as stored;
			// if the stored short name is "AZ02", the input "az02" gives "AZ02".
			if (name.equals(spec.getDescription()) || name.equalsIgnoreCase(spec.getShortName())) {
				return spec.getShortName();
			}
		}
		return null;
	}

	/** The name of a library given by its code; null when unknown. */
	public static String getQuotaDBName(String code) {
		if (code == null) {
			return null;
		}
		for (AvailableQuotaSpecialty spec : getAllQuotaSpecs()) {
			if (code.equalsIgnoreCase(spec.getShortName())) {
				return spec.getDescription();
			}
		}
		return null;
	}

	/** The name of a library, or the code itself when the library is not installed. */
	public static String searchQuotaName(String code) {
		String name = getQuotaDBName(code);
		// An unknown "XX" gives back "XX", and null gives "".
		return name == null ? (code == null ? "" : code) : name;
	}

	public static AvailableQuotaSpecialty guessSpec(String quotaCode) {
		return guessSpec(quotaCode, false);
	}

	/**
	 * The library whose number prefixes the quota number starts with (the longest prefix wins);
	 * libraries of the 2017 rules (code containing 17) are preferred unless before17 is set.
	 */
	public static AvailableQuotaSpecialty guessSpec(String quotaCode, boolean before17) {
		if (quotaCode == null) {
			return null;
		}
		// Prefixes are upper-cased too, so prefix matching ignores case.
		String code = quotaCode.toUpperCase();
		AvailableQuotaSpecialty best = null;
		int bestLen = 0;
		boolean bestEra = false;
		for (AvailableQuotaSpecialty spec : getAllQuotaSpecs()) {
			String shortName = spec.getShortName() == null ? "" : spec.getShortName();
			// True for libraries in the preferred group: those whose short name contains "17" when
			// before17 is false, or those without it when before17 is true.
			boolean era = shortName.contains(SPEC_17_MARK) != before17;
			for (String prefix : spec.getCodePrefixs()) {
				// Empty prefixes are skipped, so they never match every number.
				if (prefix.length() == 0 || !code.startsWith(prefix.toUpperCase())) {
					continue;
				}
				// A match in the preferred group beats any other match whatever the prefix length.
				// Within the same group the longer prefix wins, and on equal length the first one
				// found stays. For "A1-5", a preferred library with prefix "A" beats another
				// library with prefix "A1".
				if (best == null || (era && !bestEra) || (era == bestEra && prefix.length() > bestLen)) {
					best = spec;
					bestLen = prefix.length();
					bestEra = era;
				}
			}
		}
		return best;
	}

	public static String guessSpecByCode(String quotaCode, boolean before17) {
		AvailableQuotaSpecialty spec = guessSpec(quotaCode, before17);
		return spec == null ? null : spec.getShortName();
	}

	/** The code of the first installed library, or "" without any. */
	public static String getDefaultQuotaDefCodeInstance() {
		List<AvailableQuotaSpecialty> specs = getAllQuotaSpecs();
		// "First" means first in the order the service returns.
		return specs.isEmpty() ? "" : specs.get(0).getShortName();
	}
}
