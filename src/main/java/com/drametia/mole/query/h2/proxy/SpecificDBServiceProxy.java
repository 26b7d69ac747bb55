/*
 * Invocation handler that runs every call on one IConnectionOperator against the database at a
 * path fixed when the proxy is built, unlike CommonServiceProxy, which picks the database from the
 * arguments. Each call loads that connection, sets it on the operator and invokes the method
 * reflectively, falling back to a type default when no connection is available.
 */
package com.drametia.mole.query.h2.proxy;

import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.comm.IConnectionOperator;
import com.drametia.mole.query.comm.IConnectionService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

public class SpecificDBServiceProxy extends AbstractServiceProxy implements
		IConnectionService, InvocationHandler{
	
	private ConnectionManager manager;
	private IConnectionOperator operator;
	/**
	 * The path stays fixed for the life of the proxy, so the call arguments never influence which
	 * database is used.
	 */
	private String dbPath;

	
	public SpecificDBServiceProxy(ConnectionManager manager,IConnectionOperator operator,String dbPath){
		super();
		this.manager=manager;
		this.operator=operator;
		this.dbPath=dbPath;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// The connection is loaded anew on each invocation rather than kept by the proxy.
		Connection connection = this.manager.loadSpecificConnection(this.dbPath);

		if (connection == null)
			return this.getDefaultValue(method);

		// The operator is shared between calls, so the connection is set just before the
		// reflective call that needs it.
		this.operator.setConnection(connection);

		Object result = null;

		try {
			result = method.invoke(this.operator, args);
		} catch (InvocationTargetException e) {
			this.rethrowException(e);
		}

		return result;
	}

	/**
	 * Affects only invocations made after the change.
	 */
	public void setConnectionManager(ConnectionManager manager) {
		this.manager = manager;
	}

}
