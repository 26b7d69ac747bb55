package com.drametia.atom.transfer.listing.model;

public class GJQuotaDataModel {
}
