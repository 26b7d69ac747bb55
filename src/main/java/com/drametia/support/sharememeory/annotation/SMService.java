/*
 * Read at run time by SMServiceFactory.init, which registers each marked class under name;
 * isDefault makes it the fallback for requests naming no known service.
 */
package com.drametia.support.sharememeory.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an ISMCallback that answers requests arriving on the channel, under a name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SMService {

	String name();

	boolean isDefault() default false;
}
