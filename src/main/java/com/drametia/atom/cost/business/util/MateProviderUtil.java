/*
 * Turns material supplier constants into display names and back. A name comes first from the
 * project setting NAME_PARAM_PREFIX plus the constant's name, then from the constant's own name.
 * Materials reach their project's settings through paramOf, which gives null when the material's
 * root is not a Project, so the standard names apply then.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;

/**
 * Names of material suppliers. A project may rename them (setting "MateProviderName_PARTY_A" ...);
 * otherwise the standard names 甲供, 乙供 ... apply. Simple names are the letters A B C D.
 */
public class MateProviderUtil {

	public static final String NAME_PARAM_PREFIX = "MateProviderName_";

	public static String getMateProviderName(IProjectParam projectParam, MateProvider provider) {
		if (provider == null) {
			return "";
		}
		if (projectParam != null) {
			// For PARTY_A the key is "MateProviderName_PARTY_A"; an empty value counts as unset.
			String name = projectParam.getStringParam(NAME_PARAM_PREFIX + provider.name());
			if (name != null && name.length() > 0) {
				return name;
			}
		}
		return provider.getName();
	}

	/** The supplier name in the project of the material. */
	public static String getMateProviderName(Material material, MateProvider provider) {
		return getMateProviderName(paramOf(material), provider);
	}

	public static String getMateSimpleProviderName(IProjectParam projectParam, MateProvider provider) {
		return provider == null ? "" : provider.getSimpleName();
	}

	public static String getMateSimpleProviderName(Material material) {
		// material must be non-null here, since its supplier is read directly.
		return getMateSimpleProviderName(paramOf(material), material.getMateProv());
	}

	/** The supplier with that simple name or name (as the project calls it); 乙供 when none matches. */
	public static MateProvider getMateProviderBySimpleName(IProjectParam projectParam, String name) {
		if (name != null) {
			String text = name.trim();
			// Constants are tried in declaration order and the first match wins, all against the
			// trimmed text. Simple names match ignoring case, the other names exactly. Null text
			// or no match gives PARTY_B.
			for (MateProvider provider : MateProvider.values()) {
				if (provider.getSimpleName().equalsIgnoreCase(text) || provider.getName().equals(text)
						|| getMateProviderName(projectParam, provider).equals(text)) {
					return provider;
				}
			}
		}
		return MateProvider.PARTY_B;
	}

	private static IProjectParam paramOf(Material material) {
		IBaseItem root = material == null ? null : material.getRoot();
		return root instanceof Project ? ((Project) root).getProjectParam() : null;
	}
}
