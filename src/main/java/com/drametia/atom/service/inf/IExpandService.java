/*
 * Remote client contract: set the server address, optionally check that it answers, then run paged
 * queries filtered by QueryInfo conditions.
 */
package com.drametia.atom.service.inf;

import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/** Client of the Expand server: brand prices (品牌价), user materials and projects. */
public interface IExpandService {

	void setServiceHostURL(String url);

	boolean testConnection();

	/**
	 * All three queries share the same shape, a filter array plus a page request.
	 */
	IResponseDataNPage queryPPJ(QueryInfo[] infos, IRequestPage requestPage);

	IResponseDataNPage queryUserMaterialInfo(QueryInfo[] infos, IRequestPage requestPage);

	IResponseDataNPage queryProjectInfo(QueryInfo[] infos, IRequestPage requestPage);
}
