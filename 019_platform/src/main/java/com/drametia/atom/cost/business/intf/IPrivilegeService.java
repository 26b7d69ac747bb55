package com.drametia.atom.cost.business.intf;

public interface IPrivilegeService {
}
