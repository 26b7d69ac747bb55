/*
 * Looks up replacement rows for a quota number and specialty within a scheme, where isSys picks
 * the system or the user scheme set. It also reads scheme descriptions and the falleffect and
 * section rows, saves rows and descriptions with a boolean success result, and closes database
 * connections one by one or all at once.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.FalleffectReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.SectionReplaceModel;

import java.util.List;

/** Quota replacement schemes (定额替换方案), system or user. */
public interface IQuotaReplaceService {

	List<QuotaReplaceModel> findReplaceModel(String qno, String spec, String scheme, boolean isSys);

	List<QuotaReplaceModel> findDeprecatedlQuotaReplaceModel(String qno, String spec);

	String getSchemeDesc(String scheme, boolean isSys);

	List<FalleffectReplaceModel> findFalleffectReplaceModel(String scheme, boolean isSys);

	List<SectionReplaceModel> findSectionReplaceModel(String scheme, boolean isSys);

	void closeAllConnect();

	void close(String dbKey);

	boolean saveQuotaReplaceModels(String scheme, List<QuotaReplaceModel> quotaReplaceModels);

	boolean saveDesc(String scheme, String desc);
}
