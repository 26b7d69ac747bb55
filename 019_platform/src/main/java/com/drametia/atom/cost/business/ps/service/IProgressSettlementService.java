package com.drametia.atom.cost.business.ps.service;

public interface IProgressSettlementService {
}
