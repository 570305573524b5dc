package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the slf4j logger of the library's components by name.
 */
public class EllipsLoggerFactory {

	public static Logger getLogger(String name) {
		// A plain slf4j lookup, so the binding on the classpath decides where output goes.
		return LoggerFactory.getLogger(name);
	}
}
