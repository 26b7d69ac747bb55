package com.drametia.atom.cost.business.handler;

public class AdjustQuotaAddHandler {
}
