/*
 * Lc reads it at runtime by reflection, hence RUNTIME retention; it applies only to methods of a
 * message interface.
 */
package com.seltetec.util.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The English text of a message method; also used for every language without a text of its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface En {
	String value();
}
