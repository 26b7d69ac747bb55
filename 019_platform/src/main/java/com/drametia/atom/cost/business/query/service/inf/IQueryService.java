package com.drametia.atom.cost.business.query.service.inf;

public interface IQueryService {
}
