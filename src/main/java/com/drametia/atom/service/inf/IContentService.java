/*
 * Two read-only lookups that return lists of content rows, one keyed by a quota code and one by a
 * component group code, each within a specialty.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;

import java.util.List;

/** Contents (含量) of quotas and of component groups in a quota library. */
public interface IContentService {

	List<ContentDataModel> queryContents(String spec, String quotaCode);

	List<GJContentDataModel> queryGJContents(String spce, String gjGrpCode);
}
