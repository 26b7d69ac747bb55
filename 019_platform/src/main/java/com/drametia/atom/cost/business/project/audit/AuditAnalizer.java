package com.drametia.atom.cost.business.project.audit;

public class AuditAnalizer {
}
