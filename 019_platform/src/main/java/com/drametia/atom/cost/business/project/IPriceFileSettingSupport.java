package com.drametia.atom.cost.business.project;

public interface IPriceFileSettingSupport {
}
