/*
 * Invocation handler that forwards each call on a proxied service to one CommonOperator. Before
 * each call it asks the operator's DBSwitcher for a key derived from the call arguments, gets a
 * connection for that key from the ConnectionManager and sets it on the operator, then invokes the
 * same method reflectively.
 */
package com.drametia.mole.query.h2.proxy;

import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.comm.IConnectionService;
import com.drametia.mole.query.h2.impl.CommonOperator;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

public class CommonServiceProxy extends AbstractServiceProxy implements
		InvocationHandler, IConnectionService {
	private ConnectionManager manager;
	private CommonOperator operator;

	public CommonServiceProxy(ConnectionManager manager, CommonOperator operator) {
		super();
		this.manager = manager;
		this.operator = operator;
	}

	/**
	 * The new manager is used from the next invocation on.
	 */
	public void setConnectionManager(ConnectionManager manager) {
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// The key is worked out from each call's arguments, so the same operator can reach
		// different databases from call to call.
		Connection connection = this.manager.getConnection(this.operator.getSwithcer().getDBKey(args));

		if (connection == null) {
			// Without a connection the operator is not called, and a zero, false or null default
			// is returned instead.
			return this.getDefaultValue(method);
		}

		// The connection is stored on the shared operator, so it must be set before the reflective
		// call that uses it.
		this.operator.setConnection(connection);

		Object result = null;
		try {
			result = method.invoke(this.operator, args);
		} catch (InvocationTargetException e) {
			// Business exceptions reach the caller unwrapped, and other failures leave still
			// wrapped.
			this.rethrowException(e);
			String strArgs = "No Args";
			if (!CollectionUtil.isEmpty(args)) {
				strArgs = "";
				for (Object object : args)
					strArgs += String.valueOf(object);
			}

			System.out.println(String.format("invoke Method:%s args:%s fail,Message:%s", method.getName(), strArgs, e.getLocalizedMessage()));
		}

		return result;
	}

}
