/*
 * Declares the lookup by number used for the base library; it may throw BusinessException, which
 * callers handle.
 */
package com.drametia.atom.cost.business.query.service.inf;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

import java.util.List;

/** Looks materials up in the base (first-level) material library by number. */
public interface IQueryService {

	public List<MaterialDataModel> getMaterial(String code) throws BusinessException;
}
