package com.drametia.atom.cost.business.ps.service.impl;

public class PSConstantUtil {
}
