/*
 * Two argument-less calls that flip the access mode; neither returns a result.
 */
package com.drametia.atom.service.inf;

/** Switches the library databases between read-only and writable access. */
public interface IDBSettingService {

	void switchToReadOnlyModel();

	void switchToWriteModel();
}
