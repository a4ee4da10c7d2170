/*
 * NORMAL is declared first and has ordinal 0, so compareTo orders NORMAL before LOWER and LOWEST.
 */
package com.seltetec.util;

/**
 * Order of precedence, from the highest to the lowest.
 */
public enum Priority {
	NORMAL, LOWER, LOWEST
}
