package com.drametia.atom.transfer.gjmb.model;

public class GJMBQuotaGSModel {
}
