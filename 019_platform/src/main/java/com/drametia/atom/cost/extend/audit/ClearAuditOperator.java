package com.drametia.atom.cost.extend.audit;

public class ClearAuditOperator {
}
