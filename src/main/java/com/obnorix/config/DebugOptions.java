package com.obnorix.config;

import com.obnorix.BuildConfig;

/**
 * Every flag is ANDed with false, so all stay false even in debug builds.
 */
public class DebugOptions {
	/**
	 * Enable CUSTOM LOG
	 */
	public static final boolean ENABLE_LOG = BuildConfig.DEBUG && false;

	/**
	 * Enable DEBUG
	 */
	public static final boolean ENABLE_DEBUG = BuildConfig.DEBUG && false;

	/**
	 * Enable add text for debug
	 */
	public static final boolean ENABLE_DEBUG_ADD_TEXT = BuildConfig.DEBUG && false;


	/**
	 * Enable checking if out 80% of Heap Size
	 */
	public static final boolean ENABLE_CHECK_OUT_OF_80_PERCENT_OF_HEAP_SIZE = BuildConfig.DEBUG && false;
}
