/*
 * Lets a component be given the ConnectionManager it draws connections from.
 */
package com.drametia.mole.query.comm;

public interface IConnectionService {

	public void setConnectionManager(ConnectionManager cm);
}
