/*
 * Checks how ServiceFactory picks a service. With no registration it asks the installed
 * IServiceStrategy. Among registrations it picks by priority, and a new registration at the same
 * priority replaces the earlier one.
 */
package com.drametia.atom.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {

	/** A service interface of the test. */
	interface IGreeting {
		String greet();
	}

	/** Another one, served only by the strategy. */
	interface IClock extends Callable<String> {
	}

	@Test
	void servicesComeFromRegistrationsByPriorityThenFromTheStrategy() throws Exception {
		final IClock clock = new IClock() {
			public String call() {
				return "12:00";
			}
		};
		ServiceFactory.setServiceStrategy(new IServiceStrategy() {
			public Object createService(Class<?> serviceClass) {
				return serviceClass == IClock.class ? clock : null;
			}
		});
		assertSame(clock, ServiceFactory.createService(IClock.class));
		assertEquals("12:00", ServiceFactory.createService(IClock.class).call());
		// The strategy returns null for Runnable, and the factory is expected to pass that null on
		// rather than fail.
		assertNull(ServiceFactory.createService(Runnable.class));

		ServiceFactory.registerService(IGreeting.class, greeting("default"));
		ServiceFactory.registerService(IGreeting.class, greeting("expand"), 20);
		ServiceFactory.registerService(IGreeting.class, greeting("late default"));
		// The service registered with priority 20 is expected to beat both services registered
		// without a priority, including the later one.
		assertEquals("expand", ServiceFactory.createService(IGreeting.class).greet());
		// A second registration at the same priority of 20 is expected to replace the first.
		ServiceFactory.registerService(IGreeting.class, greeting("expand again"), 20);
		assertEquals("expand again", ServiceFactory.createService(IGreeting.class).greet());
	}

	private static IGreeting greeting(final String text) {
		return new IGreeting() {
			public String greet() {
				return text;
			}
		};
	}
}
