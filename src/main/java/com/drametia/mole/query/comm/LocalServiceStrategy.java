/*
 * Answers createService with one cached instance per requested interface. Material queries get
 * their own proxy. The library query interfaces get an operator wrapped in a CommonServiceProxy,
 * which as a dynamic proxy handler receives every call on the interface. A few other services are
 * built directly, some of them with the connection manager. Setting a new connection manager
 * empties the cache, so every service is rebuilt with that manager on its next request.
 */
package com.drametia.mole.query.comm;

import com.drametia.atom.comm.IServiceStrategy;
import com.drametia.atom.service.inf.ICharacterService;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IDBSettingService;
import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IMeasureRuleService;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.mole.query.db4o.impl.MatePriceServiceImpl;
import com.drametia.mole.query.db4o.impl.ReportPeriodServiceImpl;
import com.drametia.mole.query.h2.impl.CharacterOperator;
import com.drametia.mole.query.h2.impl.CommonOperator;
import com.drametia.mole.query.h2.impl.ContentOperator;
import com.drametia.mole.query.h2.impl.DBSettingServiceImpl;
import com.drametia.mole.query.h2.impl.GJMBOperator;
import com.drametia.mole.query.h2.impl.JJZBOperator;
import com.drametia.mole.query.h2.impl.ListingOperator;
import com.drametia.mole.query.h2.impl.ListingQuotaOperator;
import com.drametia.mole.query.h2.impl.MeasureRuleOperator;
import com.drametia.mole.query.h2.impl.QuotaMatchService;
import com.drametia.mole.query.h2.impl.QuotaOperator;
import com.drametia.mole.query.h2.impl.QuotaReplaceServiceImpl;
import com.drametia.mole.query.h2.impl.QuotaSpecialtyServiceImpl;
import com.drametia.mole.query.h2.impl.WorkContentOperator;
import com.drametia.mole.query.h2.proxy.CommonServiceProxy;
import com.drametia.mole.query.h2.proxy.MaterialServiceProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the local query services: the library operators behind a proxy that picks the H2
 * connection of each call from the connection manager, and the file-based services. Each service
 * is made once.
 */
public class LocalServiceStrategy implements IServiceStrategy, IConnectionService {
	/**
	 * The manager is handed to each service as the service is built, and is null until
	 * setConnectionManager is called.
	 */
	private ConnectionManager manager;
	/**
	 * The cache is keyed by the requested interface and is only touched inside the synchronized
	 * methods.
	 */
	private Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	@Override
	public synchronized void setConnectionManager(ConnectionManager cm) {
		this.manager = cm;
		// Cached services were built with the old manager, so they are dropped and rebuilt with
		// the new one on demand.
		services.clear();
	}

	@Override
	public synchronized Object createService(Class<?> serviceClass) {
		Object service = services.get(serviceClass);
		if (service == null) {
			service = buildService(serviceClass);
			// An interface that no branch knows gives null, which is not cached, so it is looked
			// up again on every request.
			if (service != null) {
				services.put(serviceClass, service);
			}
		}
		return service;
	}

	private Object buildService(Class<?> serviceClass) {
		// The material check comes before the operators because material queries go through their
		// own proxy rather than CommonServiceProxy.
		if (IMaterialService.class.equals(serviceClass)) {
			return proxy(serviceClass, new MaterialServiceProxy(manager));
		}
		CommonOperator operator = createOperator(serviceClass);
		// Any interface with an operator is served by a proxy whose calls all go to a
		// CommonServiceProxy holding that operator and the manager.
		if (operator != null) {
			return proxy(serviceClass, new CommonServiceProxy(manager, operator));
		}
		if (IQuotaSpecialtyService.class.equals(serviceClass)) {
			return new QuotaSpecialtyServiceImpl(manager);
		}
		if (IDBSettingService.class.equals(serviceClass)) {
			DBSettingServiceImpl service = new DBSettingServiceImpl();
			service.setConnectionManager(manager);
			return service;
		}
		if (IQuotaReplaceService.class.equals(serviceClass)) {
			return new QuotaReplaceServiceImpl();
		}
		// These two services are built without the connection manager.
		if (IMatePriceService.class.equals(serviceClass)) {
			return new MatePriceServiceImpl();
		}
		if (IReportPeriodService.class.equals(serviceClass)) {
			return new ReportPeriodServiceImpl();
		}
		return null;
	}

	/** The operator that answers the service from a library, or null. */
	private CommonOperator createOperator(Class<?> serviceClass) {
		if (IListingService.class.equals(serviceClass)) {
			return new ListingOperator();
		}
		if (IQuotaService.class.equals(serviceClass)) {
			return new QuotaOperator();
		}
		if (IContentService.class.equals(serviceClass)) {
			return new ContentOperator();
		}
		if (ICharacterService.class.equals(serviceClass)) {
			return new CharacterOperator();
		}
		if (IWorkContentService.class.equals(serviceClass)) {
			return new WorkContentOperator();
		}
		if (IMeasureRuleService.class.equals(serviceClass)) {
			return new MeasureRuleOperator();
		}
		if (IListingQuotaService.class.equals(serviceClass)) {
			return new ListingQuotaOperator();
		}
		if (IJJZBService.class.equals(serviceClass)) {
			return new JJZBOperator();
		}
		if (IGJMBService.class.equals(serviceClass)) {
			return new GJMBOperator();
		}
		if (IQuotaMatchService.class.equals(serviceClass)) {
			return new QuotaMatchService();
		}
		return null;
	}

	private Object proxy(Class<?> serviceClass, InvocationHandler handler) {
		// The proxy implements only the requested interface and is defined in that interface's
		// class loader, so it can be cast only to that interface.
		return Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass }, handler);
	}
}
