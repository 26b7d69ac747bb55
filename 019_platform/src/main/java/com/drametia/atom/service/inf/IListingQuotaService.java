package com.drametia.atom.service.inf;

public interface IListingQuotaService {
}
