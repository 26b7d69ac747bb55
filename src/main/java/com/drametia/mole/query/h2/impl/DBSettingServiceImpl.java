/*
 * Forwards read-only and write mode switches to a ConnectionManager; setConnectionManager must run
 * before either switch method, because both dereference the stored manager.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IDBSettingService;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.comm.IConnectionService;

public class DBSettingServiceImpl implements IConnectionService, IDBSettingService {
	
	private ConnectionManager manager;

	@Override
	public void setConnectionManager(ConnectionManager manager) {
		this.manager = manager;
	}

	@Override
	public void switchToReadOnlyModel() {
		manager.switchToReadOnlyMode();
	}

	@Override
	public void switchToWriteModel() {
		manager.switchToWriteMode();
	}

}
