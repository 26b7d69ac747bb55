/*
 * One paged query: pass a material code and a page request, and get back that material's price
 * rows.
 */
package com.drametia.atom.service.inf;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/** Market prices of a material across the price period files. */
public interface IMatePriceService {

	IResponseDataNPage queryMatePrices(String mateCode, IRequestPage requestPage);
}
