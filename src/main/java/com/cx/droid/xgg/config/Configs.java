/*
 * Holds one compile-time switch, fixed to false, for debug behaviour.
 */
package com.cx.droid.xgg.config;

public class Configs {
	public static final boolean isDebug = false;
}
