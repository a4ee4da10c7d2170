/*
 * Lc reads it at runtime and uses it only when the locale's language is ru; otherwise @En applies.
 */
package com.seltetec.util.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Russian text of a message method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Ru {
	String value();
}
