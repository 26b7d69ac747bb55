package com.drametia.atom.cost.business.util;

public interface ISyncQuotaNameProc {
}
