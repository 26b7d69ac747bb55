package com.drametia.atom.cost.business.handler;

public interface IAdjustQuotaHandler {
}
