/*
 * Invocation handler for the material service that treats the last call argument as the
 * destination. It normalises that MateDest through MateDest.drawDest, asks MaterialServiceImpl for
 * the operators serving that destination, sets them on the service and then invokes the method on
 * it.
 */
package com.drametia.mole.query.h2.proxy;

import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.h2.impl.CommonOperator;
import com.drametia.mole.query.h2.impl.MaterialServiceImpl;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MaterialServiceProxy extends AbstractServiceProxy implements InvocationHandler {
	/**
	 * One service instance per proxy, reused by every call, with its operators replaced before
	 * each invocation.
	 */
	private MaterialServiceImpl materialService=new MaterialServiceImpl();
	
	
	public MaterialServiceProxy(ConnectionManager manager) {
		this.materialService.setConnectionManager(manager);
	}

	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Proxied methods take their destination as the last parameter, and a last argument that
		// is not a MateDest is overwritten with null.
		Object obj=args[args.length-1];
	
		MateDest dest=null;
		
		if(obj instanceof MateDest){
			dest=(MateDest)obj;
			
			dest=MateDest.drawDest(dest);
		}
		
		args[args.length-1]=dest;
		
		
		List<CommonOperator> operators=this.materialService.getOperators(dest);
		
		// When no operators serve this destination, the method is not invoked and a type default
		// is returned.
		if(CollectionUtil.isEmpty(operators))
			return this.getDefaultValue(method);

		this.materialService.setOperators(operators);
		Object result = null;
		try {
			result = method.invoke(this.materialService, args);
		} catch (InvocationTargetException e) {
			// Business exceptions pass through unwrapped, and other failures stay wrapped.
			this.rethrowException(e);
		}
		return result;
	}

}
