package com.drametia.atom.cost.business.query.service;

public class QueryServiceManager {
}
