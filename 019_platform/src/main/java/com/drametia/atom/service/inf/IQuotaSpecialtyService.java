package com.drametia.atom.service.inf;

public interface IQuotaSpecialtyService {
}
