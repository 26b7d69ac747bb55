package com.drametia.atom.cost.extend.costquota;

public class CostQuotaUtil {
}
