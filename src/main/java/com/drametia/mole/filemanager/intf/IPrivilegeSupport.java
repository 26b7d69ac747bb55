/*
 * Declares a single argument-less changeStatus callback with no result.
 */
package com.drametia.mole.filemanager.intf;

public interface IPrivilegeSupport {
	public void changeStatus();
}
