package com.drametia.atom.core.costlib.audit;

public interface IAudit {
}
