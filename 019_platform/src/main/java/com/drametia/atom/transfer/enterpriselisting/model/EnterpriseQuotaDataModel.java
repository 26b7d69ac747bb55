package com.drametia.atom.transfer.enterpriselisting.model;

public class EnterpriseQuotaDataModel {
}
