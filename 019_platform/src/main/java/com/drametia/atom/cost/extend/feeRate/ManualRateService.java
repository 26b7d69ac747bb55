package com.drametia.atom.cost.extend.feeRate;

public class ManualRateService {
}
