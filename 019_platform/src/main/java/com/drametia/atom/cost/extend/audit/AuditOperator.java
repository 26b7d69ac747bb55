package com.drametia.atom.cost.extend.audit;

public class AuditOperator {
	public static class AuditType {
	}
}
