/*
 * Lets a component be given the JDBC Connection to use.
 */
package com.drametia.mole.query.comm;

import java.sql.Connection;

public interface IConnectionOperator {

	public void setConnection(Connection connection);
}
