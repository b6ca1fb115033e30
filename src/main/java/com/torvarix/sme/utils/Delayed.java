/*
 * Marks an object that reports one long time value through getTime.
 */
package com.torvarix.sme.utils;

public interface Delayed {

	long getTime();
}
